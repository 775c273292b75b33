/*
 * Drives IcCard against the simulated reader in pos.ic, where a card with a fixed ATR and a
 * scripted APDU reply sits in a numbered slot. The first test walks through the calls in their
 * required order: detect, power up with Icc_Init, exchange a command, then close. Once Icc_Close
 * has run, the same command fails. The second test shows that every call picks its slot by number,
 * so a card in the PSAM slot is invisible to calls made on the IC slot.
 */
package com.zalmevik.pos.ic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.apdutrans.ApduResp;
import com.zalmevik.pos.apdutrans.ApduSend;

import cn.com.android.pos.IcUnit;

public class IcCardTest extends TerminalTest {
	private static final byte[] ATR = hex("3B6E00000031C071D66438D003009000");
	/**
	 * The card's scripted command is this header, the Lc byte 0E (14) and the data, written as one
	 * hex string. IcCard must send exactly those bytes for the scripted reply to match.
	 */
	private static final ApduSend SELECT = new ApduSend(hex("00A40400"), (short) 14,
			hex("315041592E5359532E4444463031"), (short) 256);

	private static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	@Test
	public void aCardInTheSlotIsPoweredUpAndAnswersApdus() {
		pos.ic.insert(IcUnit.IC_SLOT, new IcUnit.Card(ATR)).answer("00A404000E315041592E5359532E4444463031",
				"6FC6A084C0AF87CC6E06CB54CC06");
		IcCard ic = new IcCard();
		assertEquals(IcCard.ICC_OK, ic.Icc_Detect((byte) 1, (byte) 0));
		// The buffer is larger than the ATR, so only the first ATR.length bytes are compared.
		byte[] atr = new byte[64];
		assertEquals(IcCard.ICC_OK, ic.Icc_Init((byte) 1, (byte) 0, atr));
		assertArrayEquals(ATR, Arrays.copyOf(atr, ATR.length));
		ApduResp resp = new ApduResp();
		assertEquals(IcCard.ICC_OK, ic.Icc_IsoCommand((byte) 0, SELECT, resp));
		// The trailing 9000 of the scripted reply is split off into SWA and SWB, so getDataOut
		// holds only the bytes before it.
		assertArrayEquals(hex("6F0A8408A000000333010101"), resp.getDataOut());
		assertEquals((byte) 0x90, resp.getSWA());
		assertEquals(0x00, resp.getSWB());
		assertEquals(IcCard.ICC_OK, ic.Icc_Close((byte) 0));
		// After Icc_Close the slot no longer answers commands, even though the card is still
		// inserted.
		assertEquals(IcCard.ICC_FAIL_RESP, ic.Icc_IsoCommand((byte) 0, SELECT, resp));
	}

	@Test
	public void eachSlotIsAddressedByItsNumber() {
		pos.ic.insert(IcUnit.PSAM_SLOT, new IcUnit.Card(ATR)).answer("00840000", "1122334455667788" + "9000");
		IcCard ic = new IcCard();
		assertEquals(IcCard.ICC_FAIL_REMOVE, ic.Icc_Detect((byte) 1, (byte) IcUnit.IC_SLOT));
		assertEquals(IcCard.ICC_OK, ic.Icc_Detect((byte) 1, (byte) IcUnit.PSAM_SLOT));
		assertEquals(IcCard.ICC_OK, ic.Icc_Init((byte) 1, (byte) IcUnit.PSAM_SLOT, new byte[64]));
		ApduResp resp = new ApduResp();
		// This command has no data, and its header alone matches the card's scripted 00840000. The
		// 8 asks for the eight challenge bytes the card returns.
		ApduSend challenge = new ApduSend(hex("00840000"), (short) 0, new byte[0], (short) 8);
		// The IC slot is empty, so the same command sent there fails, while the PSAM slot answers.
		assertEquals(IcCard.ICC_FAIL_RESP, ic.Icc_IsoCommand((byte) IcUnit.IC_SLOT, challenge, resp));
		assertEquals(IcCard.ICC_OK, ic.Icc_IsoCommand((byte) IcUnit.PSAM_SLOT, challenge, resp));
		assertArrayEquals(hex("1122334455667788"), resp.getDataOut());

		// Pulling the card makes the next detect report ICC_FAIL_REMOVE for that slot.
		pos.ic.remove(IcUnit.PSAM_SLOT);
		assertEquals(IcCard.ICC_FAIL_REMOVE, ic.Icc_Detect((byte) 1, (byte) IcUnit.PSAM_SLOT));
	}
}
