/*
 * Tests Ped, the key store and crypto interface of the simulated PIN pad, and computes every
 * expected result independently with javax.crypto. Keys go in a fixed order: a clear master key
 * into a master slot, then work keys enciphered under it with a four-byte check value appended, as
 * built by sent. writeWorkKey does both steps for a test. Cipher results, MACs and PIN blocks are
 * then compared with the ecb, crypt, expectedMac and pinBlock helpers. Slots run from 1 to 100,
 * and key type 0 addresses master keys.
 */
package com.zalmevik.pos.ped;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class PedTest extends TerminalTest {
	public static final byte[] MASTER = hex("0123456789ABCDEFFEDCBA9876543210");
	public static final byte[] WORK = hex("4A2C13E58B9D0F7661B3D5E7092C4E8A");
	static final byte MAC = 1, TDK = 2, PIN = 3; // Ped_WriteWKey's destKeyType
	static final String PAN = "6222021234567890123";
	private final byte[] data = hex("31323334353637383930414243444546");
	private Ped ped;

	@Before
	public void makePed() { // after the terminal is registered: SPManager keeps the first service it sees
		ped = new Ped();
	}

	static byte[] hex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** ECB by javax.crypto: DES for an 8-byte key, 3DES (K1 K2 K1) for a 16-byte one. */
	public static byte[] ecb(byte[] key, int mode, byte[] data) throws Exception {
		return crypt(key, "ECB", null, mode, data);
	}

	static byte[] crypt(byte[] key, String chaining, byte[] iv, int mode, byte[] data) throws Exception {
		// An 8-byte key selects single DES. DESede needs 24 bytes, so a 16-byte key is copied into
		// 24 and its first eight bytes are repeated at 16..23, giving K1 K2 K1.
		String algorithm = key.length == 8 ? "DES" : "DESede";
		byte[] k = key.length == 8 ? key : Arrays.copyOf(key, 24);
		if (key.length == 16)
			System.arraycopy(key, 0, k, 16, 8);
		// NoPadding means data must be a whole number of 8-byte blocks, so callers pad first.
		Cipher cipher = Cipher.getInstance(algorithm + "/" + chaining + "/NoPadding");
		if (iv == null)
			cipher.init(mode, new SecretKeySpec(k, algorithm));
		else
			cipher.init(mode, new SecretKeySpec(k, algorithm), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	/** A key as a host sends it: enciphered under the key `under`, then its 4-byte check value. */
	static byte[] sent(byte[] key, byte[] under) throws Exception {
		// The copy keeps the enciphered key and leaves four spare bytes for the check value. A
		// 16-byte key gives 20 bytes, the length 20 the tests pass.
		byte[] out = Arrays.copyOf(ecb(under, Cipher.ENCRYPT_MODE, key), key.length + 4);
		// The check value is the first four bytes of a zero block enciphered under the clear key
		// itself.
		System.arraycopy(ecb(key, Cipher.ENCRYPT_MODE, new byte[8]), 0, out, key.length, 4);
		return out;
	}

	/** Writes MASTER into master key slot 1 and key, sent under it, as a work key of the type into slot. */
	public static void writeWorkKey(byte type, byte slot, byte[] key) throws Exception {
		Ped ped = new Ped();
		assertEquals(Ped.PED_OK, ped.Ped_WriteMKey((byte) 1, MASTER, 16));
		// The work key is deciphered under master slot 1 and checked against its check value
		// before it is stored.
		assertEquals(Ped.PED_OK, ped.Ped_WriteWKey((byte) 1, slot, sent(key, MASTER), key.length + 4, type, (byte) 1));
	}

	private static byte[] xor(byte[] a, byte[] b, int from) {
		// a is cloned so the caller's array is untouched. Only eight bytes are XORed, taken from b
		// starting at from, so a must be eight bytes long.
		byte[] out = a.clone();
		for (int i = 0; i < 8; i++)
			out[i] ^= b[from + i];
		return out;
	}

	/** ISO 9564 format 0: PIN field XOR PAN field, enciphered under key. */
	static byte[] pinBlock(String pin, String pan, byte[] key) throws Exception {
		// For PIN 123456 this gives 06123456FFFFFFFF: the digit 0, the length, the PIN, then F
		// fill cut to 16 hex digits.
		byte[] pinField = hex(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16));
		// The field is four zeros and the twelve PAN digits before the last one. For
		// 6222021234567890123 that gives 0000123456789012.
		byte[] panField = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		return ecb(key, Cipher.ENCRYPT_MODE, xor(pinField, panField, 0));
	}

	@Test
	public void initAndVersionComeFromTheSpHandshake() {
		// The simulated system reports this version through the SP handshake that Ped_GetVer
		// reads.
		pos.system.setVersion("PED V2.1");
		assertEquals(Ped.PED_OK, ped.Ped_Init((byte) 0));
		assertEquals(Ped.PED_ERROR, ped.Ped_Init((byte) 1));
		byte[] version = new byte[20];
		assertEquals(Ped.PED_OK, ped.Ped_GetVer(version));
		// The 20-byte buffer is longer than the version, so trim removes the fill after it.
		assertEquals("PED V2.1", new String(version).trim());
	}

	@Test
	public void aWorkKeySentUnderTheMasterKeyIsStoredAndEnciphersByDesAnd3Des() throws Exception {
		writeWorkKey(TDK, (byte) 5, WORK);
		assertEquals(Ped.PED_OK, ped.Ped_CheckKeyStatus(TDK, (byte) 5));
		byte[] block = Arrays.copyOf(data, 8);
		byte[] out = new byte[8];
		// The fourth argument is 0 to encipher and 1 to decipher. A last argument of 2 uses the
		// whole 16-byte key as 3DES, and 1 uses its first eight bytes as single DES, as the next
		// lines show.
		assertEquals(Ped.PED_OK, ped.Ped_desEncByKey(TDK, (byte) 5, (byte) 0, (byte) 2, block, out));
		assertArrayEquals(ecb(WORK, Cipher.ENCRYPT_MODE, block), out);
		byte[] back = new byte[8];
		assertEquals(Ped.PED_OK, ped.Ped_desEncByKey(TDK, (byte) 5, (byte) 1, (byte) 2, out, back));
		assertArrayEquals(block, back);
		assertEquals(Ped.PED_OK, ped.Ped_desEncByKey(TDK, (byte) 5, (byte) 0, (byte) 1, block, out));
		assertArrayEquals(ecb(Arrays.copyOf(WORK, 8), Cipher.ENCRYPT_MODE, block), out);
	}

	@Test
	public void anEncryptedMasterKeyIsDecipheredUnderItsSourceKey() throws Exception {
		byte[] desKey = hex("1CA32E2FFFE4D42B");
		assertEquals(Ped.PED_OK, ped.Ped_WriteMKey((byte) 1, MASTER, 16));
		// Length 12 is an 8-byte key plus its check value. The key is deciphered under master slot
		// 1 and stored as master key 7, which type 0 then addresses.
		assertEquals(Ped.PED_OK, ped.Ped_WriteEncryptMKey((byte) 7, sent(desKey, MASTER), 12, (byte) 1));
		byte[] out = new byte[8];
		assertEquals(Ped.PED_OK, ped.Ped_desEncByKey((byte) 0, (byte) 7, (byte) 0, (byte) 1, data, out));
		assertArrayEquals(ecb(desKey, Cipher.ENCRYPT_MODE, Arrays.copyOf(data, 8)), out);
	}

	@Test
	public void keysAreCheckedDeletedOneByOneAndFormattedAway() throws Exception {
		writeWorkKey(PIN, (byte) 2, WORK);
		assertEquals(Ped.PED_OK, ped.Ped_CheckKeyStatus(PIN, (byte) 2));
		// The same slot number under another key type is a separate, empty key.
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_CheckKeyStatus(MAC, (byte) 2));
		assertEquals(Ped.PED_OK, ped.Ped_DeleteAppointKey(PIN, (byte) 2));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_CheckKeyStatus(PIN, (byte) 2));
		// Deleting the work key leaves writeWorkKey's master key in slot 1. Only Ped_formatKeyArea
		// removes it.
		assertEquals(Ped.PED_OK, ped.Ped_CheckKeyStatus((byte) 0, (byte) 1));
		assertEquals(Ped.PED_OK, ped.Ped_formatKeyArea());
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_CheckKeyStatus((byte) 0, (byte) 1));
	}

	@Test
	public void slotsOutsideOneToHundredAreRefused() throws Exception {
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_WriteMKey((byte) 0, MASTER, 16));
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_WriteMKey((byte) 101, MASTER, 16));
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_WriteWKey((byte) 1, (byte) 101, sent(WORK, MASTER), 20, PIN, (byte) 1));
		// the master key slot of a work key is checked by the SP, not by Ped
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_WriteWKey((byte) 0, (byte) 1, sent(WORK, MASTER), 20, PIN, (byte) 1));
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_CheckKeyStatus(PIN, (byte) 0));
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_desEncByKey(TDK, (byte) 101, (byte) 0, (byte) 2, data, new byte[8]));
	}

	@Test
	public void missingKeysAreRefused() throws Exception {
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_WriteWKey((byte) 1, (byte) 1, sent(WORK, MASTER), 20, PIN, (byte) 1));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_WriteEncryptMKey((byte) 2, sent(WORK, MASTER), 20, (byte) 1));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_desEncByKey(TDK, (byte) 1, (byte) 0, (byte) 2, data, new byte[8]));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_GetMac((byte) 0, new byte[8], data, 16, (byte) 1, (byte) 2, new byte[8]));
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.getPin("1234", (byte) 1, ped.getPanDataFromAccount(PAN), (byte) 1, (byte) 1, new PINDATA()));
	}

	@Test
	public void wrongCheckValuesAndKeyLengthsAreRefused() throws Exception {
		byte[] badCheck = sent(WORK, MASTER);
		// Flipping one bit of the last check-value byte (index 19 of 20) makes the check fail.
		badCheck[19] ^= 1;
		// A length of 20 carries a check value, and the four zero bytes appended here do not match
		// the key.
		assertEquals(Ped.PED_MAINKEYCHECK_ERROR, ped.Ped_WriteMKey((byte) 1, Arrays.copyOf(MASTER, 20), 20));
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_WriteMKey((byte) 1, MASTER, 10));
		assertEquals(Ped.PED_OK, ped.Ped_WriteMKey((byte) 1, MASTER, 16));
		assertEquals(Ped.PED_MAINKEYCHECK_ERROR, ped.Ped_WriteWKey((byte) 1, (byte) 1, badCheck, 20, PIN, (byte) 1));
		assertEquals(Ped.PED_MAINKEYCHECK_ERROR, ped.Ped_WriteEncryptMKey((byte) 2, badCheck, 20, (byte) 1));
		// Length 10 is neither 8 nor 16 key bytes plus four check bytes, so the length is rejected
		// before the check.
		assertEquals(Ped.PED_KEYLENMISMATCH_ERROR, ped.Ped_WriteWKey((byte) 1, (byte) 1, badCheck, 10, PIN, (byte) 1));
		// None of the failed writes stored a key.
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, ped.Ped_CheckKeyStatus(PIN, (byte) 1));
		assertEquals(Ped.PED_OK, ped.Ped_WriteMKey((byte) 3, WORK, 8));
		// Master key 3 has only eight bytes, so asking for 16-byte 3DES with it is a length
		// mismatch.
		assertEquals(Ped.PED_KEYLENMISMATCH_ERROR, ped.Ped_desEncByKey((byte) 0, (byte) 3, (byte) 0, (byte) 2, data, new byte[8]));
	}

	/** The MAC of Ped_GetMac's mode, computed here with javax.crypto: 0 X9.9, 1 X9.19, 2 XOR then 3DES, 3 UnionPay ECB. */
	private static byte[] expectedMac(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
		// The message is zero-padded to whole blocks, so 13 bytes become 16 and the final block
		// starts at 8.
		byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
		int last = padded.length - 8;
		if (mode == 0)
			return Arrays.copyOfRange(crypt(key, "CBC", iv, Cipher.ENCRYPT_MODE, padded), last, last + 8);
		if (mode == 1) {
			byte[] left = Arrays.copyOf(key, 8), right = Arrays.copyOfRange(key, 8, 16);
			// Mode 1 runs single-DES CBC under the left half, then deciphers the last block under
			// the right half and enciphers it again under the left.
			byte[] h = Arrays.copyOfRange(crypt(left, "CBC", iv, Cipher.ENCRYPT_MODE, padded), last, last + 8);
			return ecb(left, Cipher.ENCRYPT_MODE, ecb(right, Cipher.DECRYPT_MODE, h));
		}
		// Modes 2 and 3 both start by XORing the IV with every block in turn.
		byte[] x = iv;
		for (int i = 0; i < padded.length; i += 8)
			x = xor(x, padded, i);
		if (mode == 2)
			return ecb(key, Cipher.ENCRYPT_MODE, x);
		// Mode 3 writes the XOR result as 16 uppercase hex characters. It enciphers the first
		// eight, XORs them with the last eight and enciphers again, and the MAC is the first eight
		// hex characters of that as ASCII.
		byte[] hex = HexFormat.of().withUpperCase().formatHex(x).getBytes();
		byte[] y = ecb(key, Cipher.ENCRYPT_MODE, xor(ecb(key, Cipher.ENCRYPT_MODE, Arrays.copyOf(hex, 8)), hex, 8));
		return Arrays.copyOf(HexFormat.of().withUpperCase().formatHex(y).getBytes(), 8);
	}

	@Test
	public void macsAreComputedInEachModeUnderTheMacKey() throws Exception {
		writeWorkKey(MAC, (byte) 3, WORK);
		byte[] iv = hex("0102030405060708");
		byte[] message = Arrays.copyOf(data, 13);
		byte[] mac = new byte[8];
		for (byte mode = 0; mode <= 3; mode++) {
			assertEquals(Ped.PED_OK, ped.Ped_GetMac(mode, mac, message, 13, (byte) 3, (byte) 2, iv));
			assertArrayEquals("mode " + mode, expectedMac(mode, WORK, iv, message), mac);
		}
		// Key length flag 1 makes the MAC use only the first eight bytes of the key.
		assertEquals(Ped.PED_OK, ped.Ped_GetMac((byte) 0, mac, message, 13, (byte) 3, (byte) 1, iv));
		assertArrayEquals(expectedMac(0, Arrays.copyOf(WORK, 8), iv, message), mac);
	}

	@Test
	public void macsOverMoreThan1024BytesAreOnlyTheUnionPayEcbMac() throws Exception {
		writeWorkKey(MAC, (byte) 3, WORK);
		byte[] iv = hex("0102030405060708");
		byte[] message = new byte[1100];
		for (int i = 0; i < message.length; i++)
			message[i] = (byte) (i * 7);
		byte[] mac = new byte[8];
		byte[] sent = message.clone();
		assertEquals(Ped.PED_OK, ped.Ped_GetMac((byte) 3, mac, sent, 1100, (byte) 3, (byte) 2, iv));
		// The call must not change the caller's 1100-byte message.
		assertArrayEquals(message, sent);
		assertArrayEquals(expectedMac(3, WORK, iv, message), mac);
		// Over 1024 bytes, mode 0 is refused while mode 3 above is accepted.
		assertEquals(Ped.PED_PARAM_ERROR, ped.Ped_GetMac((byte) 0, mac, message, 1100, (byte) 3, (byte) 2, iv));
	}

	@Test
	public void dataIsEncipheredUnderTheTdkAKeySentUnderAMasterKeyOrAnyStoredKey() throws Exception {
		writeWorkKey(TDK, (byte) 4, WORK);
		byte[] block = Arrays.copyOf(data, 8);
		byte[] out = new byte[8];
		assertEquals(Ped.PED_OK, ped.Ped_EncryptByTDK((byte) 4, block, out, (byte) 2));
		assertArrayEquals(ecb(WORK, Cipher.ENCRYPT_MODE, block), out);
		// Ped_EncryptByKey takes a key enciphered under master slot 1 with no check value,
		// deciphers it and enciphers the block under it.
		assertEquals(Ped.PED_OK, ped.Ped_EncryptByKey(block, out, (byte) 1, ecb(MASTER, Cipher.ENCRYPT_MODE, WORK), (byte) 2));
		assertArrayEquals(ecb(WORK, Cipher.ENCRYPT_MODE, block), out);
		byte[] iv = hex("1122334455667788");
		byte[] cbc = new byte[16];
		// With these arguments and an 8-byte IV, the 16 bytes are enciphered in CBC under the TDK
		// in slot 4.
		assertEquals(Ped.PED_OK, ped.Ped_EncByKey((byte) 3, (byte) 4, (byte) 1, (byte) 3, (byte) 0, 8, iv, 16, data, cbc));
		assertArrayEquals(crypt(WORK, "CBC", iv, Cipher.ENCRYPT_MODE, data), cbc);
		byte[] plain = new byte[16];
		// With a null IV and IV length 0, the call deciphers the ECB input back into the original
		// data.
		assertEquals(Ped.PED_OK, ped.Ped_EncByKey((byte) 3, (byte) 4, (byte) 1, (byte) 2, (byte) 0, 0, null, 16,
				ecb(WORK, Cipher.ENCRYPT_MODE, data), plain));
		assertArrayEquals(data, plain);
	}

	@Test
	public void theServicePinPadGivesTheIso0PinBlockUnderThePinKey() throws Exception {
		writeWorkKey(PIN, (byte) 6, WORK);
		// The simulated pad hands these digits over when Ped_GetPin prompts for entry.
		pos.pinPad.type("123456");
		PINDATA pin = new PINDATA();
		assertEquals(Ped.PED_OK, ped.Ped_GetPin("*", PAN, (byte) 1, new byte[8], (byte) 4, (byte) 12, 10000, (byte) 6,
				(byte) 1, false, "PIN", pin));
		assertArrayEquals(pinBlock("123456", PAN, WORK), pin.GetPindata());
	}

	private int getPinOnThePad(int timeOutMs, byte keyIndex) {
		return ped.Ped_GetPin("*", PAN, (byte) 1, new byte[8], (byte) 4, (byte) 12, timeOutMs, keyIndex, (byte) 1, false,
				"PIN", new PINDATA());
	}

	@Test
	public void aPinEntryCancelledTimedOutOrWithoutItsKeyEndsWithPedsCode() throws Exception {
		writeWorkKey(PIN, (byte) 6, WORK);
		FutureTask<Integer> entry = new FutureTask<>(() -> getPinOnThePad(10000, (byte) 6));
		new Thread(entry).start();
		// The test waits until the pad shows its prompt before cancelling, so the cancel cannot
		// arrive before entry has started.
		assertTrue(pos.pinPad.awaitPrompt(5000));
		ped.Ped_CancelPedPin();
		assertEquals(Ped.PED_CANCEL_ERROR, (int) entry.get(5, TimeUnit.SECONDS));
		// With no digits typed, a 100 ms limit ends in a timeout.
		assertEquals(Ped.PED_TIMEOUT_ERROR, getPinOnThePad(100, (byte) 6));
		pos.pinPad.type("1234");
		// Digits are ready, but PIN key slot 9 is empty, so entry ends with PED_KEYNOTEXIST_ERROR.
		assertEquals(Ped.PED_KEYNOTEXIST_ERROR, getPinOnThePad(10000, (byte) 9));
	}

	@Test
	public void getPinMapsTheTypedPositionsThroughTheShuffledKeys() throws Exception {
		writeWorkKey(PIN, (byte) 6, WORK);
		byte[] panField = ped.getPanDataFromAccount(PAN);
		PINDATA pin = new PINDATA();
		assertEquals(Ped.PED_OK, ped.getPin("1984", (byte) 1, panField, (byte) 6, (byte) 1, pin));
		assertArrayEquals(pinBlock("1984", PAN, WORK), pin.GetPindata());

		Bitmap[][] images = new Bitmap[1][];
		// The callback receives one image per key of the shuffled keyboard, ten in all.
		ped.loadSafeKeyboard(keys -> images[0] = keys);
		assertEquals(10, images[0].length);
		// every key pressed once, sent in plain (encFlag 2), shows the SP the digit on each key
		assertEquals(Ped.PED_OK, ped.getPin("0123456789", (byte) 2, panField, (byte) 6, (byte) 1, new PINDATA()));
		String shown = pos.ped.enteredPin();
		char[] digits = shown.toCharArray();
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));
		String positions = "";
		// Each PIN digit is replaced by the index of the key that shows it. Sending those
		// positions must give the same block as the real PIN.
		for (char digit : "1984".toCharArray())
			positions += shown.indexOf(digit);
		assertEquals(Ped.PED_OK, ped.getPin(positions, (byte) 1, panField, (byte) 6, (byte) 1, pin));
		assertArrayEquals(pinBlock("1984", PAN, WORK), pin.GetPindata());
	}
}
