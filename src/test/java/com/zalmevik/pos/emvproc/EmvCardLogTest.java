/*
 * Runs EmvProc's EC balance and log reads against an emulated card that is inserted or tapped
 * through the test terminal, then checks what reaches the Bundle passed to onTransFinish. Before
 * each test the stored AID is added so that the card's application can be selected. The App helper
 * from EmvSaleTest answers the callbacks and gathers the trace that end() waits for. Log records
 * are appended to the emulated card's lists before the read, and getTransLog's second argument
 * picks the transaction log (0) or the load log (1).
 */
package com.zalmevik.pos.emvproc;

import static com.zalmevik.pos.emv.EmvL2Test.AID_TLV;
import static com.zalmevik.pos.emv.EmvL2Test.hex;
import static com.zalmevik.pos.emvproc.EmvSaleTest.CARD_DATA;
import static com.zalmevik.pos.emvproc.EmvSaleTest.CARD_KEY;
import static com.zalmevik.pos.emvproc.EmvSaleTest.CONTACT;
import static com.zalmevik.pos.emvproc.EmvSaleTest.CONTACTLESS;
import static com.zalmevik.pos.emvproc.EmvSaleTest.DEBIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import cn.com.android.pos.EmvStore;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.emvproc.EmvSaleTest.App;

/** The card's EC balance and logs, read through the application the stored AID selects. */
public class EmvCardLogTest extends TerminalTest {
	/**
	 * App calls EmvProc.getInstance() as well, so the test and the listener drive the same
	 * instance.
	 */
	private final EmvProc proc = EmvProc.getInstance();

	@Before
	public void storeAid() {
		// Without this AID the card's application is not selected; EmvSaleTest shows that such a
		// sale ends with -8003.
		assertEquals(0, proc.addAIDTLV(hex(AID_TLV)));
	}

	@Test
	public void theEcBalanceIsTheCards() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		proc.getECBalance(CONTACT, app);
		assertEquals("finish:0", app.end());
		assertEquals(EmvProc.STATUS_EC_BALANCE, app.info.getString(EmvProc.KEY_STATUS));
		// CARD_DATA holds the balance in tag 9F79 as 000000020000, and it is reported with two
		// decimals as 200.00.
		assertEquals("200.00", app.info.getString(EmvProc.KEY_EC_BALANCE));
	}

	@Test
	public void theContactlessEcBalanceIsReadOnAFreshTerminal() throws Exception {
		pos.emv.tapCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		proc.getECBalance(CONTACTLESS, app);
		assertEquals("finish:0", app.end());
		assertEquals("200.00", app.info.getString(EmvProc.KEY_EC_BALANCE));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void theCardsTransactionAndLoadLogsAreReadRecordByRecord() throws Exception {
		// log formats: amount and ATC; after the load header (P1 P2, balance before and after), ATC
		EmvStore.Card card = pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		// Records are read back in the order they are appended, so this record becomes recNo 1 and
		// the next becomes recNo 2.
		card.transLog.add(hex("000000012345" + "0011"));
		card.transLog.add(hex("000000005000" + "0010"));
		card.loadLog.add(hex("9F79" + "000000010000" + "000000015000" + "0009"));
		App app = new App();
		proc.getTransLog(CONTACT, 0, app);
		assertEquals("finish:0", app.end());
		assertEquals(EmvProc.STATUS_TRANS_LOG, app.info.getString(EmvProc.KEY_STATUS));
		// the log entry (9F4D) says ten records; the card holds two
		List<HashMap<String, String>> rows;
		rows = (List<HashMap<String, String>>) app.info.getSerializable(EmvProc.KEY_EMV_TRANSLOG);
		assertEquals(2, rows.size());
		// recNo counts from 1, so the second record read is "2".
		assertEquals("2", rows.get(1).get("recNo"));
		// the fields' keys are blank in the source: of each record only its last field is left
		assertTrue(rows.get(1).containsValue("0010"));

		app = new App();
		// A second argument of 1 reads the load log. Its format DF4F lists only the ATC after the
		// fixed header.
		proc.getTransLog(CONTACT, 1, app);
		assertEquals("finish:0", app.end());
		rows = (List<HashMap<String, String>>) app.info.getSerializable(EmvProc.KEY_EMV_TRANSLOG);
		assertEquals(1, rows.size());
		// The header's balances before and after, 000000010000 and 000000015000, are in minor
		// units and come back as 100.00 and 150.00.
		assertEquals("100.00", rows.get(0).get("AMT_BEFORE"));
		assertEquals("150.00", rows.get(0).get("AMT_AFTER"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aLogDateThatDoesNotParseIsKeptAsTheCardHoldsIt() throws Exception {
		EmvStore.Card card = pos.emv.insertCard(CARD_KEY,
				hex(DEBIT + CARD_DATA.replace("DF4F039F3602", "DF763D4AD6C74246")));
		card.loadLog.add(hex("9F79" + "000000010000" + "000000015000" + "0009" + "261213"));
		App app = new App();
		proc.getTransLog(CONTACT, 1, app);
		assertEquals("finish:0", app.end());
		List<HashMap<String, String>> rows;
		rows = (List<HashMap<String, String>>) app.info.getSerializable(EmvProc.KEY_EMV_TRANSLOG);
		// The six date digits come back as read, under the blank key that the record's fields
		// share.
		assertEquals("261213", rows.get(0).get(""));
	}

	@Test
	public void aCardWithoutALogHasNoTransactionLog() throws Exception {
		// Removing the transaction log format 9F4F leaves the card with no log to read. The call
		// then ends through onErrorCode instead of onTransFinish.
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA.replace("9F4F069F02069F3602", "")));
		App app = new App();
		proc.getTransLog(CONTACT, 0, app);
		assertEquals("error:-8016", app.end());
	}
}
