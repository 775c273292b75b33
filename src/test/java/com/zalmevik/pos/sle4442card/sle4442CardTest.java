/*
 * Tests the SLE4442 memory-card driver against a simulated card in the IC slot. Each test inserts
 * a card, initialises it for its ATR, presents the PSC and then reads or writes the main,
 * protection and security memory. Reading the security memory gives the error counter followed by
 * the PSC, which shows only after a correct PSC, so it serves as the check on authentication.
 */
package com.zalmevik.pos.sle4442card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.util.BytesArray;

import cn.com.android.pos.IcUnit;

public class sle4442CardTest extends TerminalTest {
	private static final byte[] PSC = hex("123456"), WRONG = hex("654321"), ATR = hex("A2131091");
	private final sle4442Card sle = new sle4442Card();
	private final BytesArray out = new BytesArray();

	private static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** Inserts a card whose memory starts with its ATR, byte i holding i elsewhere. */
	private void insert(byte[] protection) {
		// Because byte i holds i, every read checks itself: address 0x49 reads back 0x49, the
		// letter I.
		byte[] memory = new byte[256];
		for (int i = 0; i < 256; i++)
			memory[i] = (byte) i;
		System.arraycopy(ATR, 0, memory, 0, 4);
		pos.ic.insert(IcUnit.IC_SLOT, new IcUnit.Sle4442(memory, protection, PSC));
	}

	private byte[] securityMemory() {
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_read_safeStorageArea(out));
		return out.getData();
	}

	@Test
	public void aCardIsReadAndWrittenAfterItsPscIsChecked() {
		insert(hex("FFFFFFFF"));
		assertEquals(sle4442Card.SLE_OK, sle.Sle_Detect((byte) 1, (byte) 0));
		byte[] atr = new byte[4];
		assertEquals(sle4442Card.SLE_OK, sle.Sle_Init((byte) 1, (byte) 0, atr));
		assertArrayEquals(ATR, atr);
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_pwd_Auth(PSC));
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_write_mainStorageArea((byte) 0x40, 9, "LI SI 001".getBytes()));
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_read_mainStorageArea((byte) 0x3F, 11, out));
		// 0x3F reads as '?' and 0x49 as 'I', the bytes on each side of the nine written at 0x40 to
		// 0x48, so the write touched no neighbour.
		assertEquals("?LI SI 001I", new String(out.getData()));
		assertArrayEquals(hex("07123456"), securityMemory());

		assertEquals(sle4442Card.SLE_OK, sle.sle4442_write_protectStorageArea((byte) 10, (byte) 10));
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_read_protectStorageArea(out));
		// Protecting byte 10 clears bit 10 % 8 = 2 of protection byte 10 / 8 = 1, turning FF into
		// FB; bits count from the low bit and 0 means protected. The value given, 10, matches what
		// the byte holds.
		assertArrayEquals(hex("FFFBFFFF"), out.getData());
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_write_safeStorageArea(hex("ABCDEF")));
		assertArrayEquals(hex("07ABCDEF"), securityMemory());
		assertEquals(sle4442Card.SLE_OK, sle.Sle_Close((byte) 1, (byte) 0));
	}

	@Test
	public void eachWrongPscTakesOneOfThreeTries() {
		insert(hex("FFFFFFFF"));
		sle.Sle_Init((byte) 1, (byte) 0, new byte[4]);
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_pwd_Auth(WRONG));
		// One wrong PSC drops the counter from 07 to 03 and hides the PSC as zeros, and writes are
		// refused until the correct PSC restores 07.
		assertArrayEquals(hex("03000000"), securityMemory());
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_write_mainStorageArea((byte) 0x40, 1, new byte[1]));
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_pwd_Auth(PSC));
		assertArrayEquals(hex("07123456"), securityMemory());

		sle.sle4442_pwd_Auth(WRONG);
		sle.sle4442_pwd_Auth(WRONG);
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_pwd_Auth(WRONG));
		// Three wrong PSCs clear the counter, after which even the correct PSC fails.
		assertArrayEquals(hex("00000000"), securityMemory());
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_pwd_Auth(PSC));
	}

	@Test
	public void aProtectedByteKeepsItsValue() {
		// F0 clears bits 0 to 3 of the first protection byte, protecting addresses 0 to 3, where
		// the ATR sits.
		insert(hex("F0FFFFFF"));
		sle.Sle_Init((byte) 1, (byte) 0, new byte[4]);
		sle.sle4442_pwd_Auth(PSC);
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_write_mainStorageArea((byte) 2, 4, hex("00000000")));
		// This is refused because byte 8 holds 8, not the 0 given.
		assertEquals(sle4442Card.SLE_FAIL_RESP, sle.sle4442_write_protectStorageArea((byte) 8, (byte) 0));
		sle.sle4442_read_mainStorageArea((byte) 0, 8, out);
		// A refused write changes nothing: bytes 4 and 5 lie inside the refused range 2 to 5 and
		// are unprotected, yet they keep their values.
		assertArrayEquals(hex("A213109104050607"), out.getData());
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_write_mainStorageArea((byte) 4, 4, hex("00000000")));
	}

	@Test
	public void addressesUpTo255AreValidAndTheAreaEndsThere() {
		insert(hex("FFFFFFFF"));
		sle.Sle_Init((byte) 1, (byte) 0, new byte[4]);
		sle.sle4442_pwd_Auth(PSC);
		// (byte) 0xC8 is negative in Java yet names address 200, and the three-byte read ends with
		// byte 202, 0xCA.
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_write_mainStorageArea((byte) 0xC8, 2, hex("ABCD")));
		assertEquals(sle4442Card.SLE_OK, sle.sle4442_read_mainStorageArea((byte) 0xC8, 3, out));
		assertArrayEquals(hex("ABCDCA"), out.getData());
		// 0xFC is 252, and 252 + 8 passes the end of the 256-byte area, so both the read and the
		// write fail on their parameters.
		assertEquals(sle4442Card.SLE_FAIL_PARAMETER, sle.sle4442_read_mainStorageArea((byte) 0xFC, 8, out));
		assertEquals(sle4442Card.SLE_FAIL_PARAMETER, sle.sle4442_write_mainStorageArea((byte) 0xFC, 8, new byte[8]));
	}
}
