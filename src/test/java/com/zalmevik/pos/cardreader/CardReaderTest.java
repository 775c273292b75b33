/*
 * Runs CardReader.searchCard against the PosService for each slot kind and checks the callback
 * lines it produces, written as "ic code", "rf code type" or "mag code". All three callbacks are
 * set for every search, so a call through the wrong one shows up. searchCard must return success
 * at once, while the result comes later on the search thread.
 */
package com.zalmevik.pos.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

import cn.com.android.pos.IcUnit;
import cn.com.android.pos.PiccUnit;

public class CardReaderTest extends TerminalTest {
	private static final String PAN = "6222021234567890123";
	/** Track 3: "99", the PAN, '=', 35 digits, the expiry at 36 past the '=' and the card SN at 40. */
	private static final String TRACK3 = "99" + PAN + "=" + "156".repeat(11) + "00" + "2712" + "3" + "0000";

	private final CardReader reader = CardReader.getInstance();
	/**
	 * Written by the search thread and read by the test, hence a thread-safe list.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();
	private volatile MagCardResult swiped;
	private CountDownLatch done;

	/** Starts a search with all three callbacks set; each callback is recorded as "kind result [type]". */
	private void search(int cardType, int timeoutMs) {
		results.clear();
		done = new CountDownLatch(1);
		reader.setIcCardSearchCallback(result -> report("ic " + result));
		reader.setRfCardSearchCallback((result, type) -> report("rf " + result + " " + type));
		reader.setMagCardSearchCallback((result, magResult) -> {
			swiped = magResult;
			report("mag " + result);
		});
		assertEquals(CardReader.CARD_READER_SUCESS, reader.searchCard(cardType, timeoutMs));
	}

	private void report(String result) {
		results.add(result);
		done.countDown();
	}

	/** Waits for the search thread's callbacks. */
	private List<String> results() throws InterruptedException {
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The latch opens on the first callback; the pause lets later ones, such as the three of
		// an ALLSLOT timeout, land too.
		Thread.sleep(50);
		return results;
	}

	@Test
	public void aCardInTheIcSlotIsFound() throws InterruptedException {
		pos.ic.insert(IcUnit.IC_SLOT, new IcUnit.Card(new byte[] { 0x3B, 0x00 }));
		search(CardReader.ICCSLOT, 3000);
		assertEquals(List.of("ic 0"), results());
	}

	@Test
	public void aCardInThePsamSlotIsFound() throws InterruptedException {
		pos.ic.insert(IcUnit.PSAM_SLOT, new IcUnit.Card(new byte[] { 0x3B, 0x00 }));
		search(CardReader.PSAMSLOT, 3000);
		assertEquals(List.of("ic 0"), results());
	}

	@Test
	public void aContactlessCardIsFoundWithItsType() throws InterruptedException {
		pos.picc.put(new PiccUnit.Card(PiccUnit.TYPE_M1, new byte[] { 1, 2, 3, 4 }));
		search(CardReader.PICCSLOT, 3000);
		// Type M1 is reported as 2, and type B further down as 1.
		assertEquals(List.of("rf 0 2"), results());
	}

	@Test
	public void aSwipeGivesThePanExpiryServiceCodeAndCardSn() throws InterruptedException {
		pos.mag.swipe("B" + PAN + "^LI/SI^2512101", PAN + "=25121010000012345", TRACK3);
		search(CardReader.MAGSLOT, 3000);
		assertEquals(List.of("mag 0"), results());
		assertEquals(PAN, swiped.getPAN());
		// From track 2 come the expiry 2512 and the service code 101 after the '='; the card SN 3
		// comes from track 3.
		assertEquals("2512", swiped.getExpiredDate());
		assertEquals("101", swiped.getSvr());
		assertEquals("3", swiped.getCardSN());
		assertEquals("B" + PAN + "^LI/SI^2512101", new String(swiped.getTrack1()));
	}

	@Test
	public void aTrack2WithoutSeparatorLeavesPanAndExpiryToTrack3() throws InterruptedException {
		pos.mag.swipe(null, PAN, TRACK3);
		search(CardReader.MAGSLOT, 3000);
		assertEquals(List.of("mag 0"), results());
		assertEquals(PAN, swiped.getPAN());
		// With no '=' in track 2, the expiry 2712 is read from track 3, and the service code stays
		// null.
		assertEquals("2712", swiped.getExpiredDate());
		assertNull(swiped.getSvr());
		// Track 1 was not swiped, so it is null here, unlike TripleCarder's "".
		assertNull(swiped.getTrack1());
	}

	@Test
	public void searchingAllReportsThroughTheCallbackOfTheKindFound() throws InterruptedException {
		pos.picc.put(new PiccUnit.Card(PiccUnit.TYPE_B, new byte[] { 1, 2, 3, 4 }));
		search(CardReader.ALLSLOT, 3000);
		assertEquals(List.of("rf 0 1"), results());

		pos.ic.insert(IcUnit.IC_SLOT, new IcUnit.Card(new byte[] { 0x3B, 0x00 }));
		pos.mag.swipe(null, PAN + "=2512101", null);
		search(CardReader.ALLSLOT, 3000);
		// With an IC card and a swipe both ready, only the IC callback fires.
		assertEquals(List.of("ic 0"), results());
	}

	@Test
	public void aSearchWithNoCardReadTimesOut() throws InterruptedException {
		search(CardReader.ICCSLOT, 100);
		// -1 is the timeout code of each kind; a failed swipe also times out, leaving track 2
		// null.
		assertEquals(List.of("ic -1"), results());

		pos.mag.swipeFailed();
		search(CardReader.MAGSLOT, 100);
		assertEquals(List.of("mag -1"), results());
		assertNull(swiped.getTrack2());

		search(CardReader.ALLSLOT, 100);
		// ALLSLOT reports a timeout through all three callbacks, rf with type 0.
		assertEquals(List.of("ic -1", "rf -1 0", "mag -1"), results());
	}

	@Test
	public void aStoppedSearchEndsWithoutACard() throws InterruptedException {
		search(CardReader.PICCSLOT, 10000);
		reader.stopSearch();
		// A stop reports -100 with type 0 rather than a timeout.
		assertEquals(List.of("rf -100 0"), results());
		// Card type 5 is refused with CARD_READER_PARAM.
		assertEquals(CardReader.CARD_READER_PARAM, reader.searchCard(5, 1000));
	}
}
