/*
 * Exercises MagCard against the simulated reader pos.mag. A swipe is queued with three track
 * strings, where null means a missing track. Mag_Swiped reports whether a swipe is waiting, and a
 * read consumes it into a TrackResult. The reader must be opened first: without Mag_Open, reads
 * return MAG_NOT_OPEN. Each failing call leaves an error code, which getErrorString maps to a
 * message.
 */
package com.zalmevik.pos.magic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

import cn.com.android.pos.MagUnit;

public class MagCardTest extends TerminalTest {
	private static final String TRACK1 = "B6222021234567890123^ZHANG/SAN^2512101";
	/**
	 * The read-by-kind test splits this track at '='. The 19 digits before it are the PAN, then
	 * come four digits of expiry (2512) and three of service code (101).
	 */
	private static final String TRACK2 = "6222021234567890123=25121010000012345";
	private static final String TRACK3 = "996222021234567890123=1560000000000000000000000000000000000251230000";

	@Test
	public void aSwipeIsReadTrackByTrack() {
		MagCard mag = new MagCard();
		assertEquals(MagCard.MAG_OK, mag.Mag_Open());
		assertEquals(MagCard.CARD_ERR_NO_CARD, mag.Mag_Swiped());
		pos.mag.swipe(TRACK1, TRACK2, TRACK3);
		assertEquals(MagCard.MAG_OK, mag.Mag_Swiped());
		TrackResult result = new TrackResult();
		assertEquals(MagCard.MAG_OK, mag.Mag_Read(result));
		assertArrayEquals(TRACK1.getBytes(), result.getTrackData(1));
		assertArrayEquals(TRACK2.getBytes(), result.getTrackData(2));
		assertArrayEquals(TRACK3.getBytes(), result.getTrackData(3));
		assertTrue(result.isTrackValid(1) && result.isTrackValid(2) && result.isTrackValid(3));
		// The read consumed the swipe, so nothing is waiting any more.
		assertEquals(MagCard.CARD_ERR_NO_CARD, mag.Mag_Swiped());

		pos.mag.swipe(TRACK1, TRACK2, null);
		// Mag_Reset throws away the pending swipe without reading it.
		assertEquals(MagCard.MAG_OK, mag.Mag_Reset());
		assertEquals(MagCard.CARD_ERR_NO_CARD, mag.Mag_Swiped());
		assertEquals(MagCard.MAG_OK, mag.Mag_Close());
	}

	@Test
	public void theReadByKindSplitsTrack2AndGivesEachTracksStatus() {
		MagCard mag = new MagCard();
		mag.Mag_Open();
		pos.mag.swipe(null, TRACK2, TRACK3);
		TrackResult result = new TrackResult();
		assertEquals(MagCard.MAG_OK, mag.Mag_Read((byte) 1, (byte) 0, result));
		assertEquals("6222021234567890123", new String(result.getPAN()));
		assertEquals("2512", new String(result.getExpiredDate()));
		assertEquals("101", new String(result.getSvr()));
		// Track 1 was passed as null, so it is invalid and its status is TRACK_BLANK.
		assertFalse(result.isTrackValid(1));
		assertArrayEquals(TRACK2.getBytes(), result.getTrackData(2));
		assertArrayEquals(TRACK3.getBytes(), result.getTrackData(3));
		assertEquals(MagUnit.TRACK_BLANK, result.getTrackStatus(1));
		assertEquals(MagUnit.TRACK_OK, result.getTrackStatus(2));
		// This swipe, with tracks 2 and 3 but no track 1, yields magType 2.
		assertEquals(2, result.getMagType());
		mag.Mag_Close();
	}

	@Test
	public void failedOrMissingSwipesAndAClosedReaderAreErrors() {
		MagCard mag = new MagCard();
		// The reader was never opened, so closing it first leaves it closed.
		mag.Mag_Close();
		pos.mag.swipe(TRACK1, TRACK2, TRACK3);
		assertEquals(MagCard.MAG_NOT_OPEN, mag.Mag_Read(new TrackResult()));
		// Mag_GetErrCode keeps the code of the last failing call, and getErrorString maps it to
		// this message.
		assertEquals("\u6ca1\u6709\u6253\u5f00\u78c1\u5361\u9605\u8bfb\u5668",
				mag.getErrorString(mag.Mag_GetErrCode()));

		mag.Mag_Open();
		pos.mag.swipeFailed();
		// A failed swipe still counts as a swipe, but reading it fails and leaves track 2 invalid.
		assertEquals(MagCard.MAG_OK, mag.Mag_Swiped());
		TrackResult result = new TrackResult();
		assertEquals(MagCard.MAG_FAIL_READ, mag.Mag_Read(result));
		assertFalse(result.isTrackValid(2));
		// The failed read consumed the swipe, so the next read finds no card.
		assertEquals(MagCard.CARD_ERR_NO_CARD, mag.Mag_Read((byte) 1, (byte) 0, result));
		assertEquals("\u6ca1\u6709\u5237\u78c1\u5361", mag.getErrorString(MagCard.CARD_ERR_NO_CARD));
		mag.Mag_Close();
	}
}
