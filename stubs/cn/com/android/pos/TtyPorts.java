/*
 * Stand-in (terminal, not the device's code): the service's USB tty ports.
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class TtyPorts {
	int open(int port) {
		return -1;
	}

	void close(int port) {
	}

	int setParams(int port, byte[] params, int len) {
		return -1;
	}

	int read(int port, byte[] buf, int len) {
		return -1;
	}

	int write(int port, byte[] buf, int len) {
		return -1;
	}

	int flush(int port) {
		return -1;
	}

	int drain(int port) {
		return -1;
	}
}
