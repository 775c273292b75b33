/*
 * Checks QPSCheckProc's decision on whether a QuickPass sale needs a PIN and a signature. The
 * decision draws on what qpsCheck_ParamUpdate stored, the BIN list, the sale amount, and the AID
 * and 9F6C held in the kernel store. startSale runs an EmvProc sale that stops early, so that the
 * amount is in place before the check is asked. pinAndSign turns the answer into two characters,
 * PIN first and signature second: '1' where the sale may skip that step and '0' where it needs it.
 */
package com.zalmevik.pos.emvproc;

import static com.zalmevik.pos.emv.EmvL2Test.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.zalmevik.pos.TerminalTest;

/**
 * QPSCheckProc and CardBinData are singletons that keep the first test's context, so each test
 * stores every parameter and the BIN list it relies on before it asks.
 */
public class QPSCheckProcTest extends TerminalTest {
	/**
	 * With PIN_CHECK both characters are answered. With SIGN_CHECK only the signature is answered,
	 * and the PIN character stays '0'.
	 */
	private static final byte PIN_CHECK = 4, SIGN_CHECK = 2;
	private static final String PAN = "6212340000000001";
	/**
	 * One entry in CardBinData's length-then-prefix form: 16-digit numbers that start 621234.
	 */
	private static final byte[][] LIST = { "16621234".getBytes() };
	private QPSCheckProc qps;

	@Before
	public void getCheck() {
		qps = QPSCheckProc.getInstance(RuntimeEnvironment.getApplication());
		// the application the card selected, as the kernel holds it
		pos.emv.store.setTlv(0x4F, hex("A000000333010101"));
	}

	/**
	 * Starts a sale of this amount, as the app has done when it asks the check. With neither contact
	 * nor contactless input EmvProc stops after loading the terminal data and reports -8020.
	 */
	private static void startSale(long amount) throws InterruptedException {
		CountDownLatch stopped = new CountDownLatch(1);
		TransData trans = new TransData();
		trans.setAmount(amount);
		trans.setInputType(2);
		EmvProc.getInstance().emvNormalProcess(trans, (EmvListener) Proxy.newProxyInstance(
				EmvListener.class.getClassLoader(), new Class<?>[] { EmvListener.class }, (proxy, method, args) -> {
					// Every other callback is ignored and answered with null; only the -8020 error
					// releases the latch.
					if (method.getName().equals("onErrorCode") && (int) args[0] == -8020)
						stopped.countDown();
					return null;
				}));
		assertTrue(stopped.await(5, TimeUnit.SECONDS));
	}

	private String pinAndSign(byte check, String pan, long amount) {
		QPSNeedPINSignResult result = qps.qpsCheck_IfNeedPINSign(check, pan, amount);
		assertEquals(0, result.getQPSNeedPINSignResult());
		// Each byte is cast to a char, so a PIN that may be skipped with a signature needed reads
		// "10".
		return (char) result.getIsQPSNeedPIn() + "" + (char) result.getIsQPSNeedSign();
	}

	@Test
	public void aSaleUpToTheLimitsGoesWithoutPinAndWithoutSignature() throws InterruptedException {
		// Here 30000 is the PIN-free limit and 20000 the signature-free limit, as the answers
		// below show.
		assertEquals(0, qps.qpsCheck_ParamUpdate(false, true, 30000, false, true, 20000, LIST));
		startSale(20000);
		// At 20000 the sale is within both limits, giving "11". At 30000 it is within the PIN
		// limit only, giving "10". At 30001 it is over both, giving "00".
		assertEquals("11", pinAndSign(PIN_CHECK, "6229990000000001", 0));
		startSale(30000);
		assertEquals("10", pinAndSign(PIN_CHECK, "6229990000000001", 0));
		startSale(30001);
		assertEquals("00", pinAndSign(PIN_CHECK, "6229990000000001", 0));
		// the signature check alone takes the amount it is given
		assertEquals("01", pinAndSign(SIGN_CHECK, "6229990000000001", 20000));
		assertEquals("00", pinAndSign(SIGN_CHECK, "6229990000000001", 20001));
		// Every captured log line is scanned to confirm the check never writes the full card
		// number.
		for (ShadowLog.LogItem log : ShadowLog.getLogs())
			assertFalse(log.msg, log.msg.contains("6229990000000001"));
	}

	@Test
	public void withListBOnlyItsCardsOrAQuickPassAidGoWithoutPin() throws InterruptedException {
		// With list B on, within 30000 only list B cards, or a sale whose selected AID is
		// A000000333010102, skip the PIN.
		assertEquals(0, qps.qpsCheck_ParamUpdate(false, true, 30000, true, false, 0, LIST));
		startSale(30000);
		assertEquals("10", pinAndSign(PIN_CHECK, PAN, 0));
		// This number is 17 digits, so the list entry's length no longer matches.
		assertEquals("00", pinAndSign(PIN_CHECK, PAN + "2", 0));
		assertEquals("00", pinAndSign(PIN_CHECK, "6229990000000001", 0));
		// Changing only the selected AID lets a card that is not on the list skip the PIN.
		pos.emv.store.setTlv(0x4F, hex("A000000333010102"));
		assertEquals("10", pinAndSign(PIN_CHECK, "6229990000000001", 0));
		startSale(30001);
		// Over the limit even a list B card needs a PIN.
		assertEquals("00", pinAndSign(PIN_CHECK, PAN, 0));
	}

	@Test
	public void withListCItsCardsNeedAPinUnderTheLimit() throws InterruptedException {
		// With the fourth argument false, LIST is treated as list C. Its cards need a PIN even at
		// 1.00, while other cards skip it.
		assertEquals(0, qps.qpsCheck_ParamUpdate(false, true, 30000, false, false, 0, LIST));
		startSale(100);
		assertEquals("00", pinAndSign(PIN_CHECK, PAN, 0));
		assertEquals("10", pinAndSign(PIN_CHECK, "6229990000000001", 0));
	}

	@Test
	public void aCardThatVerifiedItsHolderNeedsNoPin() {
		// No limits and no list are stored here, so the answer depends on the 9F6C value written
		// to the kernel store.
		assertEquals(0, qps.qpsCheck_ParamUpdate(true, false, 30000, false, false, 0, null));
		pos.emv.store.setTlv(0x9F6C, hex("0080"));
		// 9F6C 0080 lets the sale skip the PIN ("10"); 8080, below, makes it need one ("00").
		assertEquals("10", pinAndSign(PIN_CHECK, PAN, 0));
		// the card asks for an online PIN
		pos.emv.store.setTlv(0x9F6C, hex("8080"));
		assertEquals("00", pinAndSign(PIN_CHECK, PAN, 0));
	}
}
