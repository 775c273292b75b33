/*
 * Tests CommPort against the simulated serial ports pos.tty, where bytes sent on a port loop back
 * into that port's receive buffer. Whatever Port_Send writes, Port_Recv on the same port reads.
 * PortConnect takes a port number, a baud rate and optional format bytes (data bits, parity
 * letter, stop bits), and pos.tty.params reports what was applied. Each call also sets the code
 * that Port_GetErrCode returns.
 */
package com.zalmevik.pos.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class CommPortTest extends TerminalTest {
	private final byte[] data = { 0x10, 0x20, 0x30, 0x40 };

	@Test
	public void aPortOpensSendsReadsBackAndCloses() {
		CommPort port = new CommPort();
		// The format bytes ask for 7 data bits, even parity and 2 stop bits.
		assertEquals(CommPort.PORT_OK, port.PortConnect(1, 9600, new byte[] { 7, 'E', 2 }));
		assertArrayEquals(new int[] { 9600, 7, 'E', 2 }, pos.tty.params(1));
		assertEquals(4, port.Port_Send(1, data, 4));
		byte[] got = new byte[4];
		// The last argument is a timeout in seconds. The four looped-back bytes are already there,
		// so the read returns at once.
		assertEquals(4, port.Port_Recv(1, got, 4, 1));
		assertArrayEquals(data, got);
		assertEquals(CommPort.PORT_OK, port.Port_ClrBuf(1));
		assertEquals(CommPort.PORT_OK, port.Port_Close(1));
		assertFalse(pos.tty.isOpen(1));
		assertEquals(CommPort.PORT_OK, port.Port_GetErrCode());
	}

	@Test
	public void aFormatLeftOutIsEightNoneOne() {
		CommPort port = new CommPort();
		assertEquals(CommPort.PORT_OK, port.PortConnect(2, 115200, null));
		assertArrayEquals(new int[] { 115200, 8, 'N', 1 }, pos.tty.params(2));
		// Only data bits are given, so parity and stop bits keep their defaults, N and 1.
		assertEquals(CommPort.PORT_OK, port.PortConnect(2, 4800, new byte[] { 5 }));
		assertArrayEquals(new int[] { 4800, 5, 'N', 1 }, pos.tty.params(2));
	}

	@Test
	public void receiveTimeouts() throws Exception {
		CommPort port = new CommPort();
		port.PortConnect(0, 9600, null);
		byte[] got = new byte[4];
		// 0: one read, whatever it gives
		port.Port_Send(0, data, 2);
		// A timeout of 0 returns what is buffered, here 2 of the 4 bytes asked for, and the next
		// read gets 0.
		assertEquals(2, port.Port_Recv(0, got, 4, 0));
		assertEquals(0, port.Port_Recv(0, got, 4, 0));
		// seconds: too few bytes within the time is an error
		port.Port_Send(0, data, 3);
		long start = System.nanoTime();
		// Three bytes are buffered but four are asked for, so the read waits the whole second and
		// then fails.
		assertEquals(CommPort.ERROR_PORT_RDTIMEOUT, port.Port_Recv(0, got, 4, 1));
		assertEquals(1, (System.nanoTime() - start) / 1_000_000_000);
		assertEquals(CommPort.ERROR_PORT_RDTIMEOUT, port.Port_GetErrCode());
		// < 0: waits for all of them
		Thread sender = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			new CommPort().Port_Send(0, data, 4);
		});
		sender.start();
		got = new byte[4];
		assertEquals(4, port.Port_Recv(0, got, 4, -1));
		assertArrayEquals(data, got);
		sender.join(1000);
	}

	@Test
	public void flushThrowsAwayWhatWasNotRead() {
		CommPort port = new CommPort();
		port.PortConnect(3, 9600, null);
		port.Port_Send(3, data, 4);
		assertEquals(CommPort.PORT_OK, port.Port_Flush(3));
		// After the flush, the four unread bytes are gone.
		assertEquals(0, port.Port_Recv(3, new byte[4], 4, 0));
	}

	@Test
	public void aPortThatIsNotThereOrNotOpenIsAnError() {
		CommPort port = new CommPort();
		assertEquals(CommPort.ERROR_PORT_OPEN, port.PortConnect(9, 9600, null));
		// A port that does not exist leaves -1 as the error code.
		assertEquals(-1, port.Port_GetErrCode());
		// Nine data bits and parity letter X are both rejected when the settings are applied.
		assertEquals(CommPort.ERROR_PORT_SETPARA, port.PortConnect(1, 9600, new byte[] { 9 }));
		assertEquals(CommPort.ERROR_PORT_SETPARA, port.PortConnect(1, 9600, new byte[] { 8, 'X' }));
		port.Port_Close(1);
		// On a closed port, every operation fails with its own error code.
		assertEquals(CommPort.ERROR_PORT_READ, port.Port_Recv(1, new byte[4], 4, 0));
		assertEquals(CommPort.ERROR_PORT_WRITE, port.Port_Send(1, data, 4));
		assertEquals(CommPort.ERROR_PORT_FLUSH, port.Port_Flush(1));
		assertEquals(CommPort.ERROR_PORT_CLRBUF, port.Port_ClrBuf(1));
		assertEquals(-1, port.Port_GetErrCode());
	}
}
