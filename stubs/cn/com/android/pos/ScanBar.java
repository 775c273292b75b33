/*
 * Stand-in (terminal, not the device's code): the barcode scanner of the service.
 * Part of PosService; see its header.
 * Commands are AA CC DD then 01 set up, 02 stop, 03 start, 04 reset. Once started, one read gives
 * the barcode a test handed it with scan(), or 0 bytes if there is none, and stops the scanner;
 * a read while stopped gives 0 bytes and leaves the barcode for the next start.
 */
package cn.com.android.pos;

public class ScanBar {
	private boolean open;
	private boolean started;
	private byte[] barcode;

	/** The barcode in front of the scanner; it is read once the scanner is started. */
	public synchronized void scan(String code) {
		barcode = code.getBytes();
	}

	synchronized boolean open() {
		open = true;
		return true;
	}

	synchronized boolean close() {
		if (!open)
			return false;
		open = false;
		started = false;
		return true;
	}

	synchronized int read(byte[] buf, int len) {
		if (!open)
			return -1;
		boolean scanning = started;
		started = false; // a read ends the scan, with a barcode or without
		if (!scanning || barcode == null)
			return 0;
		int n = Math.min(Math.min(len, buf.length), barcode.length);
		System.arraycopy(barcode, 0, buf, 0, n);
		barcode = null;
		return n;
	}

	synchronized int setParams(byte[] params, int len) {
		if (!open || len < 4 || params[0] != (byte) 0xAA || params[1] != (byte) 0xCC || params[2] != (byte) 0xDD)
			return -1;
		switch (params[3]) {
		case 0x01: // set up
			break;
		case 0x03: // start
			started = true;
			break;
		case 0x02: // stop
		case 0x04: // reset
			started = false;
			break;
		default:
			return -1;
		}
		return len;
	}
}
