package com.zalmevik.pos.spcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class SPCommTest extends TerminalTest {
	private final byte[] data = { 0x11, 0x22, 0x33 };

	@Test
	public void framesMadeByMakePacketAreOpenedAndVerified() {
		SPComm comm = SPComm.getInstance();
		byte[] frame = new byte[64];
		int len = comm.makePacket((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 7, data, 3, frame);
		assertEquals(15, len);
		byte[] out = new byte[3];
		assertEquals(3, comm.verifyPakcet((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 7, frame, len, out));
		assertArrayEquals(data, out);
		assertEquals(SPComm.ERROR_SPCOMM_SEQ,
				comm.verifyPakcet((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REPONSE, (byte) 8, frame, len, out));

		len = comm.makePacket((byte) 0xA2, (byte) 0x13, SPComm.INDCATOR_REQUEST, (byte) 7, data, 3, frame);
		assertArrayEquals(new byte[] { (byte) 0xA2, 0x13, 3, 0x11, 0x22, 0x33 }, comm.openPacket(frame, len));
	}

	@Test
	public void aFrameWithABadCrcIsRefused() {
		SPComm comm = SPComm.getInstance();
		byte[] frame = new byte[64];
		int len = comm.makePacket((byte) 0x00, (byte) 0x0b, SPComm.INDCATOR_REPONSE, (byte) 1, data, 3, frame);
		frame[len - 1] ^= 0x01;
		assertEquals(SPComm.ERROR_SPCOMM_CRC,
				comm.verifyPakcet((byte) 0x00, (byte) 0x0b, SPComm.INDCATOR_REPONSE, (byte) 1, frame, len, null));
		frame[5] = SPComm.INDCATOR_REQUEST;
		assertEquals(0, comm.openPacket(frame, len).length);
	}
}
