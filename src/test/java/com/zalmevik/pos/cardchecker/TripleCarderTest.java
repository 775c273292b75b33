/*
 * Drives TripleCarder.checkCard with IC, contactless and swipe all enabled, after loading the
 * PosService with one card or none, and checks which single listener call arrives and what it
 * carries. The listener runs on another thread, so it stores into volatile fields and counts down
 * a latch that the test waits on for up to 5 s.
 */
package com.zalmevik.pos.cardchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import android.os.Bundle;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.apdutrans.ApduResp;
import com.zalmevik.pos.apdutrans.ApduSend;
import com.zalmevik.pos.ic.IcCard;

import cn.com.android.pos.IcUnit;
import cn.com.android.pos.PiccUnit;

public class TripleCarderTest extends TerminalTest {
	private static final String TRACK2 = "6222021234567890123=25121010000012345";

	/**
	 * One per test, since JUnit makes a new instance for each; only the first report releases it.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile String event;
	private volatile Bundle swiped;

	/** Starts a check of all three readers; the listener's call is recorded in event. */
	private void check(int timeoutSeconds) {
		Bundle param = new Bundle();
		param.putBoolean("supportICCard", true);
		param.putBoolean("supportRFCard", true);
		param.putBoolean("supportMagCard", true);
		// Seconds here, unlike CardReader.searchCard, which takes milliseconds.
		param.putInt("timeout", timeoutSeconds);
		TripleCarder.getInstance().checkCard(param, new TripleCarderListener() {
			public void onCardSwiped(Bundle trackData) {
				swiped = trackData;
				report("swiped");
			}

			public void onCardPowerUp() {
				report("power-up");
			}

			public void onCardActivate() {
				report("activate");
			}

			public void onTimeout() {
				report("timeout");
			}

			public void onError(int error) {
				report("error " + error);
			}
		});
	}

	private void report(String what) {
		event = what;
		done.countDown();
	}

	private String event() throws InterruptedException {
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return event;
	}

	@Test
	public void aSwipeGivesItsTracksPanExpiryAndServiceCode() throws InterruptedException {
		pos.mag.swipe("B6222021234567890123^LI/SI^2512101", TRACK2, null);
		check(3);
		assertEquals("swiped", event());
		assertEquals("6222021234567890123", swiped.getString("PAN"));
		// Expiry and service code are the 4 and then the 3 digits after '=' in track 2: 2512, then
		// 101.
		assertEquals("2512", swiped.getString("EXPIRED_DATE"));
		assertEquals("101", swiped.getString("SERVICE_CODE"));
		assertEquals(TRACK2, swiped.getString("TRACK2"));
		assertEquals("B6222021234567890123^LI/SI^2512101", swiped.getString("TRACK1"));
		// A track that was not swiped comes back as "", not null.
		assertEquals("", swiped.getString("TRACK3"));
	}

	@Test
	public void aTrack2WithoutSeparatorIsAllPan() throws InterruptedException {
		pos.mag.swipe(null, "6222021234567890123", null);
		check(3);
		assertEquals("swiped", event());
		assertEquals("6222021234567890123", swiped.getString("PAN"));
		// With no '=' the whole track is the PAN, and the other two fields are "".
		assertEquals("", swiped.getString("EXPIRED_DATE"));
		assertEquals("", swiped.getString("SERVICE_CODE"));
	}

	@Test
	public void anIcCardIsPoweredUpAndLeftPowered() throws InterruptedException {
		pos.ic.insert(IcUnit.IC_SLOT, new IcUnit.Card(new byte[] { 0x3B, 0x00 }))
				.answer("00840000", "0102030405060708" + "9000");
		check(3);
		assertEquals("power-up", event());
		ApduResp resp = new ApduResp();
		assertEquals(IcCard.ICC_OK, new IcCard().Icc_IsoCommand((byte) 0,
				new ApduSend(new byte[] { 0x00, (byte) 0x84, 0x00, 0x00 }, (short) 0, new byte[0], (short) 8), resp));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, resp.getDataOut());
	}

	@Test
	public void aContactlessCardIsActivated() throws InterruptedException {
		pos.picc.put(new PiccUnit.Card(PiccUnit.TYPE_A, new byte[] { 1, 2, 3, 4 }));
		check(3);
		assertEquals("activate", event());
	}

	@Test
	public void aSwipeThatCannotBeReadIsAnError() throws InterruptedException {
		pos.mag.swipeFailed();
		check(3);
		// A failed read ends the check through onError with the mag failure code, not through
		// onTimeout.
		assertEquals("error " + TripleCarder.CARD_READER_MAG_FAILED, event());
	}

	@Test
	public void aCheckWithNoCardTimesOut() throws InterruptedException {
		check(1);
		assertEquals("timeout", event());
	}

	@Test
	public void aStoppedCheckReportsNothing() throws InterruptedException {
		check(1);
		// a new check stops the one before, which reports nothing either
		check(1);
		TripleCarder.getInstance().stopCheck();
		// Waiting 1.5 s, past the 1 s timeout, shows that neither check reported anything after
		// the stop.
		assertFalse(done.await(1500, TimeUnit.MILLISECONDS));
	}
}
