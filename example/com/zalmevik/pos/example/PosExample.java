/*
 * Runs one pass over the SDK under Robolectric. The PosService is loaded with a swipe, an IC card
 * and a typed PIN before any SDK call, and each step then prints what it got. The card search and
 * the EMV sale finish on other threads, so each is joined through a CountDownLatch with a bounded
 * wait. The PIN block made by the PED is passed back into the EMV kernel when it asks for a PIN.
 */
package com.zalmevik.pos.example;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import android.os.Bundle;

import com.zalmevik.pos.cardreader.CardReader;
import com.zalmevik.pos.cardreader.MagCardResult;
import com.zalmevik.pos.emvproc.EmvListener;
import com.zalmevik.pos.emvproc.EmvProc;
import com.zalmevik.pos.emvproc.TransData;
import com.zalmevik.pos.ped.PINDATA;
import com.zalmevik.pos.ped.Ped;
import com.zalmevik.pos.spiprinter.SpiPrinter;
import com.zalmevik.pos.system.Sys;
import com.zalmevik.pos.util.BytesArray;

import cn.com.android.pos.IPosManager;
import cn.com.android.pos.PosService;

/**
 * The SDK as an app uses it, on the terminal stand-in of stubs/: system info, a card search that
 * finds a swipe, PED keys and a PIN block, an EMV sale on an IC card, and a printed receipt.
 * Run: mvn -B test -Dtest=PosExample
 */
@RunWith(RobolectricTestRunner.class)
public class PosExample {
	static final HexFormat HEX = HexFormat.of().withUpperCase();
	static final String PAN = "6212345678901234";

	@Test
	public void run() throws Exception {
		// The terminal: registered as the "pos" service, then handed a swipe, an IC card and a PIN.
		PosService pos = new PosService();
		// The SDK looks the terminal up by the name "pos", so this must come before Sys,
		// CardReader and the other SDK objects are made.
		ShadowServiceManager.addBinderService("pos", IPosManager.class, pos);
		pos.system.setSerialNumber("N98S0001");
		// Track 2 only: the four digits after '=' are the expiry, so the search below reports
		// expiry 3012.
		pos.mag.swipe(null, PAN + "=30122011234567890", null);
		pos.emv.insertCard(HEX.parseHex("00112233445566778899AABBCCDDEEFF"), HEX.parseHex(
				"61144F08A000000333010101500544454249548701015A0862123456789012345711" + PAN + "D30122011234567890"
						+ "5F24033012315F25032001015F3401018C159F02069F03069F1A0295055F2A029A039C019F3704"
						+ "8D078A029F370495058E0C00000000000000004206420082023800940408010100"));
		// Typed ahead, so Ped_GetPin below finds the digits waiting.
		pos.pinPad.type("1234");

		Sys sys = new Sys(RuntimeEnvironment.getApplication());
		byte[] sn = new byte[32];
		System.out.println("serial number: " + new String(sn, 0, sys.Sys_ReadSN(sn)));

		// A one-element array lets the lambda hand the card back, since locals it captures must be
		// effectively final.
		MagCardResult[] swiped = new MagCardResult[1];
		CountDownLatch found = new CountDownLatch(1);
		CardReader reader = CardReader.getInstance();
		reader.setMagCardSearchCallback((result, card) -> {
			swiped[0] = card;
			found.countDown();
		});
		reader.searchCard(CardReader.MAGSLOT, 3000);
		// Waits up to 5 s for a search given 3000 ms, leaving time for the thread's own timeout to
		// report.
		found.await(5, TimeUnit.SECONDS);
		System.out.println("swiped: PAN " + swiped[0].getPAN() + ", expiry " + swiped[0].getExpiredDate());

		// A PIN key as a host sends it: under the master key, then its check value.
		byte[] master = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210");
		byte[] pinKey = HEX.parseHex("4A2C13E58B9D0F7661B3D5E7092C4E8A");
		byte[] sent = new byte[20];
		// The 20 bytes sent: the PIN key enciphered under the master (16 bytes), then as check
		// value the first 4 bytes of eight zero bytes enciphered under the PIN key.
		System.arraycopy(des(master, pinKey), 0, sent, 0, 16);
		System.arraycopy(des(pinKey, new byte[8]), 0, sent, 16, 4);
		Ped ped = new Ped();
		System.out.println("master key written: " + ped.Ped_WriteMKey((byte) 1, master, 16));
		System.out.println("PIN key written: " + ped.Ped_WriteWKey((byte) 1, (byte) 2, sent, 20, (byte) 3, (byte) 1));
		PINDATA pin = new PINDATA();
		ped.Ped_GetPin("*", PAN, (byte) 1, new byte[8], (byte) 4, (byte) 12, 10000, (byte) 2, (byte) 1, false, "PIN", pin);
		System.out.println("PIN block: " + HEX.formatHex(pin.GetPindata()));

		EmvProc emv = EmvProc.getInstance();
		// The AID parameters go in before the sale; the TLV is the same one EmvL2Test reads back
		// field by field.
		emv.addAIDTLV(HEX.parseHex("9F0608A000000333010101DF0101009F08020030DF1105D84000A800DF1205D84004F800"
				+ "DF13050010000000" + "9F1B0400002710DF150400000000DF160199DF170120DF14039F3704DF180101"
				+ "9F7B06000000100000DF1906000000010000DF2006000000100000DF2106000000030000"));
		TransData sale = new TransData();
		sale.setInputType(0);
		sale.setTransFlow(EmvProc.PROC_NORMAL);
		// Minor units: 12345 is printed on the receipt as 123.45.
		sale.setAmount(12345);
		sale.setTradeDate("261212");
		sale.setTradeTime("101500");
		CountDownLatch finished = new CountDownLatch(1);
		// Every callback answers at once with its matching Resp call, e.g. choosing app 0 and
		// passing the PIN block from Ped_GetPin; both onTransFinish and onErrorCode release the
		// latch.
		emv.emvNormalProcess(sale, new EmvListener() {
			public void onSelApp(ArrayList<String> apps, boolean firstSelect) {
				emv.onSelAppResp(0);
			}

			public void onSetTLV() {
				emv.onSetTLVResp();
			}

			public void onConfirmCardNo(String cardNo) {
				System.out.println("EMV card: " + cardNo);
				emv.onConfirmCardNoResp(true);
			}

			public void onInputPin(boolean onlinePin, int remainCnt) {
				emv.onInputPinResp(1, pin.GetPindata());
			}

			public void onCertVerify(String certType, String certNo) {
				emv.onCertVerifyResp(1);
			}

			public void onRiskManage(String pan, String panSeqNo) {
				emv.onRiskManageResp(false);
			}

			public void onlineProc() {
				BytesArray field55 = new BytesArray();
				emv.getIc55Data(field55);
				System.out.println("online request, field 55: " + field55.toHexString());
				Bundle answer = new Bundle();
				// The response code goes in as the two ASCII bytes of "00".
				answer.putByteArray(EmvProc.KEY_RESP_CODE, "00".getBytes());
				emv.onlineProcResp(0, answer);
			}

			public void onTransFinish(int ret, Bundle info) {
				System.out.println("EMV sale of 123.45 finished: " + ret + ", " + info.getString(EmvProc.KEY_STATUS));
				finished.countDown();
			}

			public void onErrorCode(int errorCode) {
				System.out.println("EMV sale failed: " + errorCode);
				finished.countDown();
			}
		});
		finished.await(10, TimeUnit.SECONDS);

		SpiPrinter printer = new SpiPrinter();
		// Text is queued after Printer_init and sent by Printer_Start; lines() then shows what the
		// PosService received.
		printer.Printer_init();
		printer.Printer_TextStr("SALE 123.45", 0, 0, 0);
		printer.Printer_TextStr("CARD " + PAN, 0, 0, 0);
		printer.Printer_Start();
		System.out.println("receipt printed: " + pos.printer.lines());
	}

	/** 3DES ECB, as the host enciphers keys for the PED. */
	static byte[] des(byte[] key, byte[] data) throws Exception {
		// A 16-byte key becomes K1 K2 K1 for DESede: bytes 16 to 23 repeat the first 8.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, 0, k, 16, 8);
		// NoPadding needs data in multiples of 8 bytes: the 16-byte key gives 16 out, the 8 zero
		// bytes give 8.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return cipher.doFinal(data);
	}
}
