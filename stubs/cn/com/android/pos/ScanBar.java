/*
 * Stand-in (terminal, not the device's code): the barcode scanner of the service.
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class ScanBar {
	boolean open() {
		return false;
	}

	boolean close() {
		return false;
	}

	int read(byte[] buf, int len) {
		return -1;
	}

	int setParams(byte[] params, int len) {
		return -1;
	}
}
