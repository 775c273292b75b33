/*
 * Exercises PiccCard against the simulated contactless field pos.picc. A card is placed with a
 * type and UID, plus either scripted APDU replies or MIFARE sectors with keys A and B and preset
 * blocks. piccOpen must come before detection, and detection fills uid. After that, ISO commands
 * or MIFARE block operations act on the detected card. MIFARE reads, writes and value operations
 * first need mfAuthBlock on the block's sector with the matching key.
 */
package com.zalmevik.pos.picc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.apdutrans.ApduResp;
import com.zalmevik.pos.apdutrans.ApduSend;
import com.zalmevik.pos.util.BytesArray;

import cn.com.android.pos.PiccUnit;

public class PiccCardTest extends TerminalTest {
	private static final byte[] KEY_A = hex("A0A1A2A3A4A5"), KEY_B = hex("B0B1B2B3B4B5");
	/**
	 * uid receives a length byte followed by the UID, so 16 bytes is enough for a 7-byte UID.
	 */
	private final byte[] uid = new byte[16], other = new byte[64];

	private static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	private int detect(PiccCard picc) {
		// Only uid is checked; the other output buffers are thrown away.
		return picc.piccDetect((byte) 0, new byte[1], uid, new byte[1], other);
	}

	private PiccCard mifareCard() {
		// Sector 1 covers blocks 4 to 7, which is why blocks 4, 5 and 6 are used under KEY_A and
		// KEY_B below.
		pos.picc.put(new PiccUnit.Card(PiccUnit.TYPE_M1, hex("11223344")).sector(1, KEY_A, KEY_B)
				.block(5, "holder: LI SI   ".getBytes()));
		PiccCard picc = new PiccCard();
		picc.piccOpen();
		assertEquals(PiccCard.PICC_OK, detect(picc));
		return picc;
	}

	@Test
	public void aCardInTheFieldIsDetectedAndAnswersApdus() {
		pos.picc.put(new PiccUnit.Card(PiccUnit.TYPE_B, hex("04A1B2C3D4E5F6")))
				.answer("00A404000E325041592E5359532E4444463031", "6F6D7BFCBB4EB97A4687D0");
		PiccCard picc = new PiccCard();
		assertEquals(PiccCard.PICC_OK, picc.piccOpen());
		assertEquals(PiccCard.PICC_OK, detect(picc));
		assertEquals(PiccUnit.TYPE_B, picc.getCardType());
		// The first byte is the UID length, 07, followed by the seven UID bytes.
		assertArrayEquals(hex("0704A1B2C3D4E5F6"), Arrays.copyOf(uid, 8));
		ApduResp resp = new ApduResp();
		assertEquals(PiccCard.PICC_OK, picc.piccIsoCommand((byte) 0,
				new ApduSend(hex("00A40400"), (short) 14, hex("325041592E5359532E4444463031"), (short) 256), resp));
		assertArrayEquals(hex("6F0C840E325041592E"), resp.getDataOut());
		assertEquals((byte) 0x90, resp.getSWA());

		// A card still in the field makes piccRemove return PICC_FAIL_PRESENT, and once it is gone
		// the result is PICC_FAIL_REMOVE.
		assertEquals(PiccCard.PICC_FAIL_PRESENT, picc.piccRemove((byte) 10, (byte) 0));
		pos.picc.remove();
		assertEquals(PiccCard.PICC_FAIL_REMOVE, picc.piccRemove((byte) 10, (byte) 0));
		assertEquals(PiccCard.PICC_FAIL_FOUNDCARD, detect(picc));
		picc.piccClose();
		// After piccClose, detection fails with PICC_FAIL_RESP rather than reporting no card.
		assertEquals(PiccCard.PICC_FAIL_RESP, detect(picc));
	}

	@Test
	public void mifareBlocksAreReadWrittenAndCountedUnderTheirSectorsKeys() {
		PiccCard picc = mifareCard();
		// Key type 0 authenticates with key A; type 1 with key B is used below.
		assertEquals(PiccCard.PICC_OK, picc.mfAuthBlock((byte) 0, (byte) 5, KEY_A, null));
		BytesArray block = new BytesArray();
		assertEquals(PiccCard.PICC_OK, picc.mfReadBlock((byte) 5, block));
		assertEquals("holder: LI SI   ", new String(block.getData()));
		assertEquals(PiccCard.PICC_OK, picc.mfWriteBlock((byte) 6, "since 2024".getBytes()));
		picc.mfReadBlock((byte) 6, block);
		// The 10-byte write is padded with zeros to a full 16-byte block.
		assertArrayEquals(Arrays.copyOf("since 2024".getBytes(), 16), block.getData());

		assertEquals(PiccCard.PICC_OK, picc.mfAuthBlock((byte) 1, (byte) 4, KEY_B, null));
		assertEquals(PiccCard.PICC_OK, picc.mfInitValue((byte) 4, 1000));
		assertEquals(PiccCard.PICC_OK, picc.mfAddValue((byte) 4, 250));
		assertEquals(PiccCard.PICC_OK, picc.mfReduceValue((byte) 4, 100));
		picc.mfReadBlock((byte) 4, block);
		// 1000 + 250 − 100 = 1150, read as a little-endian int from the first four bytes of the
		// value block.
		assertEquals(1150, ByteBuffer.wrap(block.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt());
	}

	@Test
	public void mifareBlocksNeedTheRightKeyForTheirSector() {
		PiccCard picc = mifareCard();
		BytesArray block = new BytesArray();
		// No sector has been authenticated yet, so the read fails.
		assertEquals(PiccCard.MF_FAILED_READ, picc.mfReadBlock((byte) 5, block));
		// KEY_B is not sector 1's key A, so authentication fails and the block stays unreadable.
		assertEquals(PiccCard.MF_FAILED_AUTH, picc.mfAuthBlock((byte) 0, (byte) 5, KEY_B, null));
		assertEquals(PiccCard.MF_FAILED_READ, picc.mfReadBlock((byte) 5, block));
		assertEquals(PiccCard.PICC_OK, picc.mfAuthBlock((byte) 0, (byte) 5, KEY_A, null));
		// Block 8 lies in sector 2, which was never authenticated.
		assertEquals(PiccCard.MF_FAILED_WRITE, picc.mfWriteBlock((byte) 8, new byte[16]));
		// Block 5 holds plain data and was never set up by mfInitValue, so adding to it fails.
		assertEquals(PiccCard.MF_FAILED_ADD, picc.mfAddValue((byte) 5, 1));
	}
}
