/*
 * Drives whole sales through EmvProc against an emulated card and checks three things: the order
 * of the callbacks, the final status, and the field 55 data the kernel builds. Each test inserts
 * or taps a card made of one or more application templates (DEBIT, CREDIT or VISA) followed by
 * CARD_DATA, often with one TLV replaced. It then runs a TransData from sale() with an App
 * listener. App answers every callback at once and records it in trace, and onTransFinish or
 * onErrorCode releases its latch so that end() can return. Field 55 is read with getIc55Data, and
 * the ARQC is computed again here to compare with the card's.
 */
package com.zalmevik.pos.emvproc;

import static com.zalmevik.pos.emv.EmvL2Test.AID_TLV;
import static com.zalmevik.pos.emv.EmvL2Test.OTHER_AID_TLV;
import static com.zalmevik.pos.emv.EmvL2Test.capkTlv;
import static com.zalmevik.pos.emv.EmvL2Test.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

import android.os.Bundle;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.ped.PedTest;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

/**
 * Sales through EmvProc against the stored AID (floor limit 100.00, contactless offline limit
 * 100.00) and CAPK 80, with a card whose CVM list asks an online PIN over 100.00 and the
 * cardholder's ID otherwise.
 */
public class EmvSaleTest extends TerminalTest {
	/**
	 * This is the double-length 3DES key the emulated card uses for its cryptograms.
	 * issuerCryptogram turns it into a three-part key by repeating its first eight bytes.
	 */
	static final byte[] CARD_KEY = hex("0123456789ABCDEFFEDCBA9876543210");
	/**
	 * An application template 61 holding the AID (4F), the label (50) and 87. The length byte
	 * after 61 must be changed whenever a field inside changes.
	 */
	static final String DEBIT = "6114" + "4F08A000000333010101" + "5005" + "4445424954" + "870101";
	/** An AID that the stored A000000333010102 starts, matched as its ASI (0) allows. */
	static final String CREDIT = "6116" + "4F09A00000033301010201" + "5006" + "435245444954" + "870102";
	static final String VISA = "6112" + "4F07A0000000031010" + "5004" + "56495341" + "870103";
	/**
	 * AIP (DDA), AFL, PAN, track 2, expiry 2030-12-31, effective date, PAN sequence, CAPK index,
	 * application version, CDOL1 and CDOL2, CVM list, ID number and type, ATC, IAD, PDOL, currencies,
	 * EC balance 200.00, transaction and load log entries and formats.
	 */
	static final String CARD_DATA = "82023C00" + "940408010100" + "5A086212345678901234"
			+ "57116212345678901234D30122011234567890" + "5F2403301231" + "5F2503200101" + "5F340101" + "8F0180"
			+ "9F08020030" + "8C159F02069F03069F1A0295055F2A029A039C019F3704" + "8D078A029F37049505"
			+ "8E0C000027100000000042072000" + "9F6106313233343536" + "9F620100" + "9F36020010"
			+ "9F10080701010300000001" + "9F380C9F66049F02069F37045F2A02" + "9F51020156" + "DF71020344"
			+ "9F7906000000020000" + "9F4D020B0A" + "9F4F069F02069F3602" + "DF4D020C0A" + "DF4F039F3602";
	/**
	 * Input types passed to TransData.setInputType and to the balance and log calls.
	 */
	static final int CONTACT = 0, CONTACTLESS = 1;
	/**
	 * These are the expected trace entries: the PAN confirmation, and risk management with the PAN
	 * and the sequence number 01 from 5F34.
	 */
	static final String CARDHOLDER = "cardNo:6212345678901234 ";
	static final String RISK = "riskManage:6212345678901234/01 ";

	private final EmvProc proc = EmvProc.getInstance();

	@Before
	public void storeParameters() {
		assertEquals(0, proc.addAIDTLV(hex(AID_TLV)));
		assertEquals(0, proc.addCAPKTLV(capkTlv(0x80)));
	}

	/** Plays the app: answers each callback as an app does, and notes it. */
	static class App implements EmvListener {
		/**
		 * App and the tests share this singleton, so every response goes to the sale in progress.
		 */
		final EmvProc proc = EmvProc.getInstance();
		final CountDownLatch done = new CountDownLatch(1);
		final List<String> trace = new ArrayList<>();
		/**
		 * This is the index answered to onSelApp. A value of -1 cancels the selection, and the
		 * sale then ends with -8004.
		 */
		int selection;
		/**
		 * This is handed back under KEY_RESP_CODE. "00" leads to a TC, while "51" leads the card
		 * to decline with 00 in 9F27.
		 */
		String hostAnswer = "00";
		/**
		 * Captured inside onlineProc, so it holds the request and its ARQC before the host's
		 * answer brings the second cryptogram.
		 */
		byte[] requestField55;
		Bundle info;

		@Override
		public void onSelApp(ArrayList<String> apps, boolean firstSelect) {
			trace.add("selApp:" + apps.stream().map(String::trim).collect(Collectors.joining(",")));
			// The answer is given from inside the callback, before onSelApp returns.
			proc.onSelAppResp(selection);
		}

		@Override
		public void onSetTLV() {
			proc.onSetTLVResp();
		}

		@Override
		public void onConfirmCardNo(String cardNo) {
			trace.add("cardNo:" + cardNo);
			proc.onConfirmCardNoResp(true);
		}

		@Override
		public void onInputPin(boolean onlinePin, int remainCnt) {
			trace.add(onlinePin ? "onlinePin" : "offlinePin");
			// The same PIN block is sent whether the kernel asks for an online or an offline PIN.
			proc.onInputPinResp(1, hex("041234FFFFFFFFFF")); // what the PED would give
		}

		@Override
		public void onCertVerify(String certType, String certNo) {
			trace.add("idCheck:" + certNo);
			proc.onCertVerifyResp(1);
		}

		@Override
		public void onRiskManage(String pan, String panSeqNo) {
			trace.add("riskManage:" + pan + "/" + panSeqNo);
			proc.onRiskManageResp(false);
		}

		@Override
		public void onlineProc() {
			trace.add("online");
			requestField55 = field55();
			Bundle answer = new Bundle();
			answer.putByteArray(EmvProc.KEY_RESP_CODE, hostAnswer.getBytes());
			answer.putByteArray(EmvProc.KEY_AUTH_CODE, "123456".getBytes());
			// After this the kernel completes with the card. The card's second cryptogram then
			// replaces the ARQC in what field55() reads.
			proc.onlineProcResp(0, answer);
		}

		@Override
		public void onTransFinish(int ret, Bundle emvTransInfo) {
			trace.add("finish:" + ret);
			info = emvTransInfo;
			// Releasing the latch lets end() return with the full trace.
			done.countDown();
		}

		@Override
		public void onErrorCode(int errorCode) {
			trace.add("error:" + errorCode);
			// An error also releases the latch, so end() returns for failed sales too.
			done.countDown();
		}

		/** The callbacks up to the end, in order. */
		String end() throws InterruptedException {
			// The test fails if no ending callback arrives within five seconds, instead of
			// hanging.
			assertTrue(done.await(5, TimeUnit.SECONDS));
			return String.join(" ", trace);
		}
	}

	/**
	 * The date, time and serial number are fixed, so sales differ only in input type, flow and
	 * amount. An amount of 12345 becomes 000000012345 in 9F02.
	 */
	static TransData sale(int inputType, int transFlow, long amount) {
		TransData trans = new TransData();
		trans.setInputType(inputType);
		trans.setTransFlow(transFlow);
		trans.setAmount(amount);
		trans.setTradeDate("260315");
		trans.setTradeTime("093000");
		trans.setSerialNumber(42);
		return trans;
	}

	static String run(TransData trans, App app) throws InterruptedException {
		// The sale may answer on another thread, which is why the result is taken from end() and
		// not from this call.
		app.proc.emvNormalProcess(trans, app);
		return app.end();
	}

	static byte[] field55() {
		BytesArray field55 = new BytesArray();
		// Reads the kernel's current field 55. A call after the sale therefore sees the final
		// cryptogram, not the request.
		assertEquals(0, EmvProc.getInstance().getIc55Data(field55));
		return field55.getData();
	}

	static String tag(byte[] field55, int tag) {
		// Finds the tag in the given field 55 bytes and returns its value as hex.
		return hex(EmvProc.getInstance().getEmvL2().findTLV(false, tag, field55));
	}

	/** The ARQC as the issuer checks it: 3DES CBC-MAC under the card's key over the CDOL1 data, padded 80 00. */
	static String issuerCryptogram(byte[] field55) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// These tags follow the order of CDOL1 (8C) in CARD_DATA, so the MAC runs over the same
		// bytes the card used: 6+6+2+5+2+3+1+4 = 29 bytes.
		for (int tag : new int[] { 0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37 })
			data.writeBytes(hex(tag(field55, tag)));
		// Padding appends 0x80 and then zeros up to a multiple of eight. The 29 data bytes become
		// 32 (0x80 and two zeros).
		data.write(0x80);
		while (data.size() % 8 != 0)
			data.write(0);
		Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		// Appending the first half gives the K1 K2 K1 key of 24 bytes that the JCE DESede cipher
		// takes.
		byte[] key = BytesUtil.mergeBytes(CARD_KEY, Arrays.copyOf(CARD_KEY, 8));
		// A zero IV with CBC makes the last cipher block a CBC-MAC over all the input.
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(new byte[8]));
		byte[] mac = des.doFinal(data.toByteArray());
		// The last block is the MAC. With 32 bytes of input it is bytes 24 to 31.
		return hex(Arrays.copyOfRange(mac, mac.length - 8, mac.length));
	}

	@Test
	public void aContactSaleOverTheFloorLimitTakesAnOnlinePinAndIsApprovedByTheHost() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		assertEquals(CARDHOLDER + "onlinePin " + RISK + "online finish:0",
				run(sale(CONTACT, EmvProc.PROC_NORMAL, 12345), app));
		assertEquals(EmvProc.STATUS_IC_ONLINE, app.info.getString(EmvProc.KEY_STATUS));
		// the request: an ARQC over this amount; TVR: online PIN entered, floor limit exceeded
		assertEquals("80", tag(app.requestField55, 0x9F27));
		assertEquals("000000012345", tag(app.requestField55, 0x9F02));
		assertEquals("0000048000", tag(app.requestField55, 0x95));
		assertEquals("420700", tag(app.requestField55, 0x9F34));
		assertEquals("0011", tag(app.requestField55, 0x9F36));
		assertEquals("A000000333010101", tag(app.requestField55, 0x84));
		// It is recomputed from the request's own tag values, so it matches only if the card used
		// those exact CDOL1 values and key.
		assertEquals(issuerCryptogram(app.requestField55), tag(app.requestField55, 0x9F26));
		// after the host's "00" the card gave a TC
		assertEquals("40", tag(field55(), 0x9F27));

		ICCardResult card = proc.getICCardResult();
		assertEquals("6212345678901234", card.getPanAsc());
		assertEquals("6212345678901234D30122011234567890", card.getTrack2Asc());
		assertEquals("000000012345", card.getAmtAsc());
		// Entry mode is 05 for this contact sale; the QuickPass sale below gives 07.
		assertEquals("05", card.getEntryModeAsc());
		// track 2 for the host: its eight bytes before the last enciphered under the track key
		PedTest.writeWorkKey((byte) 2, (byte) 3, PedTest.WORK);
		// The expected value is enciphered here with the same work key via PedTest.ecb, so no
		// fixed ciphertext is needed.
		String enciphered = HexFormat.of().withUpperCase()
				.formatHex(PedTest.ecb(PedTest.WORK, Cipher.ENCRYPT_MODE, hex("D301220112345678")));
		// Layout: the track 2 digits before the block in clear, the 16 hex digits of the
		// enciphered block, then the last byte in clear. This track 2 is 17 bytes, so the block is
		// bytes 9 to 16 (D301220112345678), leaving 90.
		assertEquals("6212345678901234" + enciphered + "90", new String(card.getTrack2Encrypt((byte) 3)));
	}

	@Test
	public void underTheFloorLimitTheCardholderShowsHisIdAndTheCardApprovesOffline() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		assertEquals(CARDHOLDER + "idCheck:123456 " + RISK + "finish:0",
				run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), app));
		assertEquals(EmvProc.STATUS_IC_OFFLINE, app.info.getString(EmvProc.KEY_STATUS));
		byte[] field55 = field55();
		assertEquals("40", tag(field55, 0x9F27));
		// Under the floor limit, with DDA passing and the ID checked, no TVR bit is set and the
		// card approves offline with a TC.
		assertEquals("0000000000", tag(field55, 0x95));
		assertEquals("200002", tag(field55, 0x9F34));
	}

	@Test
	public void aTrack2TooShortForThePedToEncryptComesBackAsTheAllFBlock() throws Exception {
		// the PED encrypts the eight bytes before the last; a track 2 of eight bytes has none
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA.replace("57116212345678901234D30122011234567890",
				"57086212345678901234")));
		assertTrue(run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), new App()).endsWith("finish:0"));
		// The all-F block comes back as ASCII hex, in the same form as an enciphered block.
		assertEquals("FFFFFFFFFFFFFFFF", new String(proc.getICCardResult().getTrack2Encrypt((byte) 1)));
	}

	@Test
	public void aSaleTheHostDeclinesIsDeclinedByTheCard() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		app.hostAnswer = "51";
		assertEquals(CARDHOLDER + "onlinePin " + RISK + "online finish:-8008",
				run(sale(CONTACT, EmvProc.PROC_NORMAL, 12345), app));
		assertEquals(EmvProc.STATUS_IC_ONLINE, app.info.getString(EmvProc.KEY_STATUS));
		assertEquals("00", tag(field55(), 0x9F27));
		BytesArray responseCode = new BytesArray();
		assertEquals(0, proc.getTLVData(new byte[] { (byte) 0x8A }, responseCode));
		// The host's response code is kept in the kernel as tag 8A and reads back as the ASCII
		// "51".
		assertEquals("51", new String(responseCode.getData()));
	}

	@Test
	public void withoutAStoredAidForTheCardThereIsNoApplication() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(VISA + CARD_DATA));
		// The card's AID is not among the stored ones, so the sale ends before any cardholder
		// callback.
		assertEquals("error:-8003", run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), new App()));
	}

	@Test
	public void theCardholderChoosesAmongTheStoredApplicationsOfTheCardAndMayCancel() throws Exception {
		assertEquals(0, proc.addAIDTLV(hex(OTHER_AID_TLV)));
		// Only DEBIT and CREDIT match stored AIDs, so VISA is left out of the list shown to the
		// cardholder.
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + VISA + CREDIT + CARD_DATA));
		App app = new App();
		app.selection = -1;
		assertEquals("selApp:DEBIT,CREDIT error:-8004", run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), app));
	}

	@Test
	public void anExpiredCardIsDeclinedOfflineWhereItsIssuerDeniesExpiredCards() throws Exception {
		// expired 2025-12-31; the card's issuer action code (denial) names "expired application"
		String expired = CARD_DATA.replace("5F2403301231", "5F2403251231");
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + expired + "9F0E050040000000"));
		App app = new App();
		assertEquals(CARDHOLDER + "idCheck:123456 " + RISK + "finish:-8008",
				run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), app));
		assertEquals(EmvProc.STATUS_IC_OFFLINE, app.info.getString(EmvProc.KEY_STATUS));
		byte[] field55 = field55();
		assertEquals("00", tag(field55, 0x9F27));
		// Only the expired-application bit is set. It matches the issuer's denial code, so the
		// card declines offline and the sale finishes with -8008.
		assertEquals("0040000000", tag(field55, 0x95));
	}

	@Test
	public void withoutTheCapkTheCardNamesOfflineAuthenticationFailsAndTheSaleGoesOnline() throws Exception {
		// With CAPK 80, the index the card names in 8F, removed, DDA cannot complete. The failure
		// flag in the TVR sends even a 50.00 sale online.
		assertEquals(0, proc.clearAllCAPK());
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		assertEquals(CARDHOLDER + "idCheck:123456 " + RISK + "online finish:0",
				run(sale(CONTACT, EmvProc.PROC_NORMAL, 5000), app));
		assertEquals("0800000000", tag(app.requestField55, 0x95)); // DDA failed
	}

	@Test
	public void emvSimpleProcessAnswersTheCardholderStepsItselfAndLeavesTheHostToTheApp() throws Exception {
		pos.emv.insertCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		// emvSimpleProcess handles the confirmation, PIN and risk steps itself, so only onlineProc
		// and the finish reach the app. The TVR still shows the online PIN.
		proc.emvSimpleProcess(sale(CONTACT, EmvProc.PROC_NORMAL, 12345), app);
		assertEquals("online finish:0", app.end());
		assertEquals("0000048000", tag(app.requestField55, 0x95));
	}

	@Test
	public void aQuickPassSaleUnderTheContactlessLimitIsApprovedByTheCardFromItsBalance() throws Exception {
		pos.emv.tapCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		assertEquals("finish:0", run(sale(CONTACTLESS, EmvProc.PROC_QPBOC, 5000), app));
		assertEquals(EmvProc.STATUS_CL_OFFLINE, app.info.getString(EmvProc.KEY_STATUS));
		// The card's EC balance of 200.00 less the 50.00 sale.
		assertEquals("150.00", app.info.getString(EmvProc.KEY_EC_BALANCE));
		assertEquals("40", tag(field55(), 0x9F27));
		assertEquals("07", proc.getICCardResult().getEntryModeAsc());
		// both currency keys are blank in the source, so the second currency stands alone
		assertTrue(proc.clss_getCurrency().containsValue("0344"));
	}

	@Test
	public void overTheContactlessLimitTheCardAsksForTheHost() throws Exception {
		pos.emv.tapCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		// 120.00 is over the 100.00 contactless offline limit, so the card returns an ARQC.
		// QuickPass still makes no cardholder callbacks.
		assertEquals("online finish:0", run(sale(CONTACTLESS, EmvProc.PROC_QPBOC, 12000), app));
		assertEquals(EmvProc.STATUS_CL_ONLINE, app.info.getString(EmvProc.KEY_STATUS));
		assertEquals("80", tag(app.requestField55, 0x9F27));
		assertEquals("000000012000", tag(app.requestField55, 0x9F02));
	}

	@Test
	public void anExpiredCardIsRefusedInQuickPass() throws Exception {
		pos.emv.tapCard(CARD_KEY, hex(DEBIT + CARD_DATA.replace("5F2403301231", "5F2403251231")));
		// QuickPass refuses the expired card with -8025 before any cryptogram. The contact flow
		// instead declined it through the card with -8008.
		assertEquals("error:-8025", run(sale(CONTACTLESS, EmvProc.PROC_QPBOC, 5000), new App()));
	}

	@Test
	public void aContactlessSaleWithoutQuickPassGoesThroughTheContactSteps() throws Exception {
		pos.emv.tapCard(CARD_KEY, hex(DEBIT + CARD_DATA));
		App app = new App();
		assertEquals(CARDHOLDER + "onlinePin " + RISK + "online finish:0",
				run(sale(CONTACTLESS, EmvProc.PROC_NORMAL, 12345), app));
		assertEquals(EmvProc.STATUS_CL_ONLINE, app.info.getString(EmvProc.KEY_STATUS));
		assertEquals("40", tag(field55(), 0x9F27));
	}
}
