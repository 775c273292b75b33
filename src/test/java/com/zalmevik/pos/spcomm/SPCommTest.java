/*
 * Tests the serial-protocol classes. SPComm builds frames with makePacket, checks or unpacks them
 * with verifyPakcet and openPacket, hands out sequence numbers and runs a whole exchange with
 * packetComm. SPManager opens, configures, reads, writes, flushes, drains and closes the USB tty
 * ports simulated by pos.tty.
 */
package com.zalmevik.pos.spcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class SPCommTest extends TerminalTest {
	private final byte[] data = { 0x11, 0x22, 0x33 };

	@Test
	public void framesMadeByMakePacketAreOpenedAndVerified() {
		SPComm comm = SPComm.getInstance();
		byte[] frame = new byte[64];
		int len = comm.makePacket((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 7, data, 3, frame);
		// Three payload bytes give a 15-byte frame, so a frame adds 12 bytes around its payload.
		assertEquals(15, len);
		byte[] out = new byte[3];
		// The call returns the payload length, 3, and copies the payload into out; changing only
		// the expected sequence number, from 7 to 8, makes the next check fail.
		assertEquals(3, comm.verifyPakcet((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 7, frame, len, out));
		assertArrayEquals(data, out);
		assertEquals(SPComm.ERROR_SPCOMM_SEQ,
				comm.verifyPakcet((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 8, frame, len, out));

		len = comm.makePacket((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REQUEST, (byte) 7, data, 3, frame);
		// Opening a request frame gives command, sub-command, payload length and payload: A2 13 03
		// 11 22 33.
		assertArrayEquals(new byte[] { (byte) 0xA2, 0x13, 3, 0x11, 0x22, 0x33 }, comm.openPacket(frame, len));

		byte[] big = new byte[130];
		Arrays.fill(big, (byte) 0x5A);
		frame = new byte[160];
		len = comm.makePacket((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REQUEST, (byte) 7, big, 130, frame);
		byte[] opened = comm.openPacket(frame, len);
		// The length byte 0x82 is 130, the size of the payload.
		assertArrayEquals(new byte[] { (byte) 0xA2, 0x13, (byte) 0x82 }, Arrays.copyOf(opened, 3));
		assertArrayEquals(big, Arrays.copyOfRange(opened, 3, opened.length));
	}

	@Test
	public void theSequenceNumberWrapsWithoutRepeating() {
		SPComm comm = SPComm.getInstance();
		// The start value is read rather than assumed, because the counter may already have moved
		// in an earlier test.
		int first = comm.getSeqNo() & 0xFF;
		// At i = 256 the expected value is the first one again, so one full turn of 256 numbers
		// comes back to the start with none skipped or repeated.
		for (int i = 1; i <= 256; i++)
			assertEquals((first + i) % 256, comm.getSeqNo() & 0xFF);
	}

	@Test
	public void aFrameWithABadCrcIsRefused() {
		SPComm comm = SPComm.getInstance();
		byte[] frame = new byte[64];
		int len = comm.makePacket((byte) 0x00, (byte) 0x0b, SPComm.INDCATOR_REPONSE, (byte) 1, data, 3, frame);
		// Flipping the low bit of the frame's last byte is enough to break the CRC.
		frame[len - 1] ^= 0x01;
		assertEquals(SPComm.ERROR_SPCOMM_CRC,
				comm.verifyPakcet((byte) 0x00, (byte) 0x0b, SPComm.INDCATOR_REPONSE, (byte) 1, frame, len, null));
		// With offset 5 set to the request indicator, the damaged frame goes to openPacket, which
		// answers with an empty array rather than null.
		frame[5] = SPComm.INDCATOR_REQUEST;
		assertEquals(0, comm.openPacket(frame, len).length);
	}

	@Test
	public void theTtyHelpersOpenSetWriteReadBackFlushDrainAndClose() {
		SPManager manager = SPManager.getInstance();
		assertEquals(SPManager.ERROR_SUCCESS, manager.openUsbTtyPort(2));
		assertEquals(SPManager.ERROR_SUCCESS, manager.setUsbTtyPortParams(2, 115200, 8, 'O', 2));
		assertArrayEquals(new int[] { 115200, 8, 'O', 2 }, pos.tty.params(2));
		assertEquals(3, manager.writeUsbTtyPort(2, data, 3, 1000));
		byte[] got = new byte[3];
		// pos.tty gives back what is written, so the read returns the three bytes just sent.
		assertEquals(3, manager.readUsbTtyPort(2, got, 3, 1000));
		assertArrayEquals(data, got);
		assertEquals(3, manager.writeUsbTtyPort(2, data, 3, 1000));
		assertEquals(SPManager.ERROR_SUCCESS, manager.flushUsbTtyPort(2));
		// The flush dropped the three bytes just written without their being read, so a one-byte
		// read times out.
		assertEquals(SPManager.ERROR_SPCOMM_RDTIMEO, manager.readUsbTtyPort(2, got, 1, 50));
		assertEquals(SPManager.ERROR_SUCCESS, manager.tcdrainUsbTtyPort(2));
		manager.closeUsbTtyPort(2);
		assertFalse(pos.tty.isOpen(2));
	}

	@Test
	public void theTtyHelpersFailOnAPortThatIsNotOpen() {
		SPManager manager = SPManager.getInstance();
		assertEquals(SPManager.ERROR_SPCOMM_OPEN, manager.openUsbTtyPort(-1));
		assertEquals(SPManager.ERROR_SPCOMM_SETPARA, manager.setUsbTtyPortParams(1, 9600, 8, 'N', 1));
		assertEquals(SPManager.ERROR_SPCOMM_WRITE, manager.writeUsbTtyPort(1, data, 3, 1000));
		assertEquals(SPManager.ERROR_SPCOMM_OTHER, manager.flushUsbTtyPort(1));
		assertEquals(SPManager.ERROR_SPCOMM_OTHER, manager.tcdrainUsbTtyPort(1));
		manager.openUsbTtyPort(1);
		// Four data bits are refused even on an open port.
		assertEquals(SPManager.ERROR_SPCOMM_SETPARA, manager.setUsbTtyPortParams(1, 9600, 4, 'N', 1));
	}

	@Test
	public void packetCommAnswersWithTheStatusThenThePayload() {
		SPComm comm = SPComm.getInstance();
		pos.system.setSerialNumber("SN42");
		byte[] out = new byte[36];
		assertEquals(9, comm.packetComm((byte) 0xA2, (byte) 0x02, SPComm.INDCATOR_REQUEST, null, 0, out, 3000));
		// Command A2 02 answers with the serial number: four status bytes, all 0 here, then a
		// length byte of 4, then SN42.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 4, 'S', 'N', '4', '2' }, Arrays.copyOf(out, 9));
	}
}
