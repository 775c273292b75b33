/*
 * Stand-in (terminal, not the device's code): the service's USB tty ports.
 * Part of PosService; see its header.
 * Each port is looped back: what is written to it can be read back from it. A port that is not
 * open (or that the service does not have) answers -1.
 */
package cn.com.android.pos;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class TtyPorts {
	/** The service has the ports ttyUSB0 to ttyUSB3. */
	public static final int PORTS = 4;
	/** The word that starts a parameter block (SPManager and CommPort both write it). */
	private static final int PARAMS_HEADER = 0x12340001;

	private static class Port {
		/** baud, data bits, parity ('N', 'O', 'E', 'M', 'S') and stop bits; null until set. */
		int[] params;
		/** Bytes written and not yet read back. */
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	}

	private final Map<Integer, Port> open = new HashMap<>();

	/** The parameters set on an open port: baud, data bits, parity, stop bits; null if none. */
	public synchronized int[] params(int port) {
		Port p = open.get(port);
		return p == null ? null : p.params;
	}

	public synchronized boolean isOpen(int port) {
		return open.containsKey(port);
	}

	synchronized int open(int port) {
		if (port < 0 || port >= PORTS)
			return -1;
		open.putIfAbsent(port, new Port());
		return 0;
	}

	synchronized void close(int port) {
		open.remove(port);
	}

	/** The 20-byte block: header word, baud, data bits, then parity in byte 14 and stop bits in byte 15. */
	synchronized int setParams(int port, byte[] params, int len) {
		Port p = open.get(port);
		if (p == null || len < 16 || intAt(params, 0) != PARAMS_HEADER)
			return -1;
		int baud = intAt(params, 4), dataBits = intAt(params, 8), parity = params[14], stopBits = params[15];
		if (baud <= 0 || dataBits < 5 || dataBits > 8 || "NOEMS".indexOf(parity) < 0 || stopBits < 1 || stopBits > 2)
			return -1;
		p.params = new int[] { baud, dataBits, parity, stopBits };
		return 0;
	}

	synchronized int read(int port, byte[] buf, int len) {
		Port p = open.get(port);
		if (p == null)
			return -1;
		byte[] all = p.pending.toByteArray();
		int n = Math.min(Math.min(len, buf.length), all.length);
		System.arraycopy(all, 0, buf, 0, n);
		p.pending.reset();
		p.pending.write(all, n, all.length - n);
		return n;
	}

	synchronized int write(int port, byte[] buf, int len) {
		Port p = open.get(port);
		if (p == null || len < 0 || len > buf.length)
			return -1;
		p.pending.write(buf, 0, len);
		return len;
	}

	/** Throws away what was written and not read back. */
	synchronized int flush(int port) {
		Port p = open.get(port);
		if (p == null)
			return -1;
		p.pending.reset();
		return 0;
	}

	/** Waits until what was written has gone out: at once, since the port loops it back. */
	synchronized int drain(int port) {
		return open.containsKey(port) ? 0 : -1;
	}

	private static int intAt(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}
}
