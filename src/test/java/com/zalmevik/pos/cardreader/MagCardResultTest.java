/*
 * Checks MagCardResult's enciphered tracks after PedTest.writeWorkKey(2, 4, WORK). getTrack2(4)
 * and getTrack3(4) must return the track with 16 digits 3DES-enciphered, and the test computes
 * that result independently through PedTest.ecb. getError is checked after each read.
 */
package com.zalmevik.pos.cardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HexFormat;

import javax.crypto.Cipher;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.ped.Ped;
import com.zalmevik.pos.ped.PedTest;

public class MagCardResultTest extends TerminalTest {
	private static final String TRACK2 = "6222021234567890123=25121010000012345678";
	private static final String TRACK3 = "996222021234567890123=1561560000000000000003000000114000025121=000000000000=0000000";

	/** The track with '=' as 'D' and the 16 digits that end 2 (even length) or 1 (odd) before its end 3DES-enciphered. */
	private static String expected(String track) throws Exception {
		String t = track.replace('=', 'D');
		// For TRACK2, 40 characters, end is 38, so characters 22 to 37, "1210100000123456", are
		// enciphered and the last two, "78", are kept.
		int end = t.length() - 2 + t.length() % 2;
		byte[] enciphered = PedTest.ecb(PedTest.WORK, Cipher.ENCRYPT_MODE, HexFormat.of().parseHex(t.substring(end - 16, end)));
		return t.substring(0, end - 16) + HexFormat.of().withUpperCase().formatHex(enciphered) + t.substring(end);
	}

	@Test
	public void tracksTwoAndThreeComeWithSixteenDigitsEncipheredUnderTheTrackKey() throws Exception {
		PedTest.writeWorkKey((byte) 2, (byte) 4, PedTest.WORK);
		MagCardResult card = new MagCardResult();
		card.setTrack2(TRACK2.getBytes());
		card.setTrack3(TRACK3.getBytes());
		assertEquals(expected(TRACK2), new String(card.getTrack2(4)));
		assertEquals(expected(TRACK3), new String(card.getTrack3(4)));
		assertEquals(MagCardResult.MAG_OK, card.getError());
		// The plain track stays unchanged after the enciphered read.
		assertEquals(TRACK2, new String(card.getTrack2()));
	}

	@Test
	public void shortTracksMissingKeysAndMissingTracksAreReported() throws Exception {
		PedTest.writeWorkKey((byte) 2, (byte) 4, PedTest.WORK);
		MagCardResult card = new MagCardResult();
		card.setTrack2("6222021234=2512".getBytes());
		// With 15 characters, fewer than 16 digits fit before end, so eight 0xFF bytes come back
		// with MAG_CARD_MISS.
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 }, card.getTrack2(4));
		assertEquals(MagCardResult.MAG_CARD_MISS, card.getError());
		card.setTrack3(TRACK3.getBytes());
		// Nothing was written for 5, so the result is null and the error is
		// Ped.PED_KEYNOTEXIST_ERROR.
		assertNull(card.getTrack3(5));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, card.getError());
		MagCardResult swipedNothing = new MagCardResult();
		// No track set at all gives null and MAG_CARD_NO_DATA.
		assertNull(swipedNothing.getTrack2(4));
		assertEquals(MagCardResult.MAG_CARD_NO_DATA, swipedNothing.getError());
	}
}
