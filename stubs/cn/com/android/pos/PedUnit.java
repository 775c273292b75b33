/*
 * Stand-in (terminal, not the device's code): the PED key store and its cryptography (cmd 0xA3, 0xA4).
 * Part of PosService; see its header.
 *
 * Keys are kept by type and slot as Ped sends them: type 0 master keys, 1 MAC keys, 2 track data
 * keys (TDK), 3 PIN keys; slots 0-99 (Ped's 1-100). A key written is 8, 16 or 24 bytes, optionally
 * followed by its 4-byte check value (the first 4 bytes of eight zero bytes enciphered under it).
 * Keys wrap and check by DES when 8 bytes long, else by 3DES; work keys and encrypted master keys
 * arrive enciphered (ECB) under a master key. Where a command names DES or 3DES, DES takes the
 * key's first 8 bytes and 3DES needs a 16- or 24-byte key.
 */
package cn.com.android.pos;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PedUnit implements PosService.Unit {
	/** Statuses of a refused command, as Ped maps them. */
	static final int BAD_PARAMETER = 0x03, NO_KEY = 0x10, BAD_CHECK_VALUE = 0x14, BAD_KEY_LENGTH = 0x44;
	static final int MASTER_KEY = 0, MAC_KEY = 1, TRACK_KEY = 2, PIN_KEY = 3;

	/** A command that the SP refuses with a status. */
	static class Refusal extends Exception {
		final int status;

		Refusal(int status) {
			super("status " + status);
			this.status = status;
		}
	}

	private final Map<Integer, byte[]> keys = new HashMap<>();
	private String enteredPin;

	/** The PIN digits last sent to the SP in plain (getPin under the TDK, cmd 0xA4 0x01), or null. */
	public synchronized String enteredPin() {
		return enteredPin;
	}

	@Override
	public synchronized byte[] answer(int cmd, int subCmd, byte[] in) {
		try {
			byte[] payload = run(cmd << 8 | subCmd, in);
			return payload == null ? null : PosService.reply(0, payload);
		} catch (Refusal r) {
			return PosService.reply(r.status);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private byte[] run(int command, byte[] in) throws Refusal, GeneralSecurityException {
		byte[] none = new byte[0];
		switch (command) {
		case 0xA303: // Ped_WriteMKey (in[1] 0), Ped_WriteEncryptMKey (in[1] 1: under master key in[2])
			int slot = slot(in[0]);
			byte[] wrap = in[1] == 0 ? null : key(MASTER_KEY, in[2]);
			keys.put(MASTER_KEY << 8 | slot, receivedKey(in, wrap, BAD_PARAMETER));
			return none;
		case 0xA306: // Ped_WriteWKey: slot, attribute, type - 1, length, 24 bytes, master key slot
			slot = slot(in[0]);
			if (in[2] < 0 || in[2] > 2)
				throw new Refusal(BAD_PARAMETER);
			keys.put(in[2] + 1 << 8 | slot, receivedKey(in, key(MASTER_KEY, in[28]), BAD_KEY_LENGTH));
			return none;
		case 0xA307: // getPin: PIN key slot, PIN length, PIN padded to 16, DES/3DES, PAN field, style
			return pinBlock(in[0], in[18] == 1, new String(in, 2, in[1]), Arrays.copyOfRange(in, 19, 35), in[35]);
		case 0xA308: // Ped_GetMac: slot, mode, DES/3DES, initial data, length, data
			return mac(key(MAC_KEY, in[0]), in[1], in[2], Arrays.copyOfRange(in, 3, 11), data(in, 11));
		case 0xA309: // Ped_EncryptByTDK: slot, DES/3DES, length (2 bytes), data
			return ecb(key(TRACK_KEY, in[0]), in[1] != 0, Cipher.ENCRYPT_MODE, data(in, 2));
		case 0xA310: // Ped_EncryptByKey: master key slot, a 16-byte key under it, 8 bytes of data, DES/3DES
			byte[] master = key(MASTER_KEY, in[0]);
			byte[] key = ecb(master, master.length > 8, Cipher.DECRYPT_MODE, Arrays.copyOfRange(in, 1, 17));
			return ecb(key, in[25] != 0, Cipher.ENCRYPT_MODE, Arrays.copyOfRange(in, 17, 25));
		case 0xA311: // Ped_CheckKeyStatus: type, slot
			key(in[0], in[1]);
			return none;
		case 0xA312: // Ped_DeleteAppointKey: type, slot
			key(in[0], in[1]);
			keys.remove(in[0] << 8 | in[1]);
			return none;
		case 0xA313: // Ped_formatKeyArea
			keys.clear();
			return none;
		case 0xA314: // Ped_desEncByKey: type, slot, encrypt 0 / decrypt 1, DES 0 / 3DES 1, 8 bytes
			return ecb(key(in[0], in[1]), in[3] == 1, in[2] == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
					Arrays.copyOfRange(in, 4, 12));
		case 0xA316: // Ped_EncByKey: type, slot, DES 0 / 3DES 1, ECB/CBC encrypt/decrypt, IV place (unused), IV, data
			int ivLen = in[5];
			byte[] iv = in[3] < 2 ? null : Arrays.copyOf(Arrays.copyOfRange(in, 6, 6 + ivLen), 8);
			byte[] out = crypt(key(in[0], in[1]), in[2] == 1, iv,
					in[3] % 2 == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, data(in, 6 + ivLen));
			return ByteBuffer.allocate(2 + out.length).putShort((short) out.length).put(out).array();
		case 0xA401: // getPin under the TDK: length, the PIN digits in plain
			if (in[0] != in.length - 1)
				throw new Refusal(BAD_PARAMETER);
			enteredPin = new String(in, 1, in[0]);
			return none;
		default:
			return null;
		}
	}

	private static int slot(byte slot) throws Refusal {
		if (slot < 0 || slot > 99)
			throw new Refusal(BAD_PARAMETER);
		return slot;
	}

	private byte[] key(int type, byte slot) throws Refusal {
		if (type < 0 || type > 3)
			throw new Refusal(BAD_PARAMETER);
		byte[] key = keys.get(type << 8 | slot(slot));
		if (key == null)
			throw new Refusal(NO_KEY);
		return key;
	}

	/** The data that follows a 2-byte length at in[at], padded with zeros to whole 8-byte blocks. */
	private static byte[] data(byte[] in, int at) {
		int len = (in[at] & 0xFF) << 8 | in[at + 1] & 0xFF;
		return Arrays.copyOf(Arrays.copyOfRange(in, at + 2, at + 2 + len), (len + 7) / 8 * 8);
	}

	/** The key of a write (length in[3], data from in[4]), deciphered under wrap unless null, its check value checked. */
	private static byte[] receivedKey(byte[] in, byte[] wrap, int badLength) throws Refusal, GeneralSecurityException {
		int len = in[3];
		int keyLen = len == 12 || len == 20 ? len - 4 : len;
		if (keyLen != 8 && keyLen != 16 && keyLen != 24)
			throw new Refusal(badLength);
		byte[] key = Arrays.copyOfRange(in, 4, 4 + keyLen);
		if (wrap != null)
			key = ecb(wrap, wrap.length > 8, Cipher.DECRYPT_MODE, key);
		byte[] check = Arrays.copyOf(ecb(key, key.length > 8, Cipher.ENCRYPT_MODE, new byte[8]), 4);
		if (keyLen < len && !Arrays.equals(check, Arrays.copyOfRange(in, 4 + keyLen, 4 + len)))
			throw new Refusal(BAD_CHECK_VALUE);
		return key;
	}

	/**
	 * Ped_GetMac's modes over the zero-padded data, starting from initData: 0 ANSI X9.9 (CBC), 1 ANSI
	 * X9.19 (CBC by DES, the last block by 3DES), 2 XOR of all blocks enciphered once, 3 the UnionPay
	 * ECB MAC (XOR of all blocks as 16 hex digits, the first 8 enciphered, XORed with the last 8,
	 * enciphered again; the MAC is the first 8 hex digits of that). alg 0 DES, 1 3DES (macAlgAttr 1, 2).
	 */
	private static byte[] mac(byte[] key, int mode, int alg, byte[] initData, byte[] data)
			throws Refusal, GeneralSecurityException {
		if (mode < 0 || mode > 3 || alg < 0 || alg > 1)
			throw new Refusal(BAD_PARAMETER);
		byte[] x = initData;
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8; j++)
				x[j] ^= data[i + j];
			if (mode == 0 || mode == 1)
				x = ecb(key, mode == 0 ? alg == 1 : i + 8 == data.length, Cipher.ENCRYPT_MODE, x);
		}
		if (mode < 2)
			return x;
		if (mode == 2)
			return ecb(key, alg == 1, Cipher.ENCRYPT_MODE, x);
		byte[] hex = HexFormat.of().withUpperCase().formatHex(x).getBytes();
		byte[] y = ecb(key, alg == 1, Cipher.ENCRYPT_MODE, Arrays.copyOf(hex, 8));
		for (int j = 0; j < 8; j++)
			y[j] ^= hex[8 + j];
		y = ecb(key, alg == 1, Cipher.ENCRYPT_MODE, y);
		return Arrays.copyOf(HexFormat.of().withUpperCase().formatHex(y).getBytes(), 8);
	}

	/**
	 * The ISO 9564 format 0 PIN block (style 0, Ped's PinStyle 1; the stand-in knows no other): 0, the PIN length,
	 * the digits, F padding, XOR the PAN field (16 hex digits: 0000 and the 12 PAN digits before the
	 * check digit), enciphered under the PIN key in slot.
	 */
	synchronized byte[] pinBlock(byte slot, boolean des3, String pin, byte[] panField, int style)
			throws Refusal, GeneralSecurityException {
		byte[] key = key(PIN_KEY, slot);
		if (style != 0)
			throw new Refusal(BAD_PARAMETER);
		byte[] block = HexFormat.of().parseHex(String.format("0%X%-14s", pin.length(), pin).replace(' ', 'F'));
		byte[] pan = HexFormat.of().parseHex(new String(panField));
		for (int i = 0; i < 8; i++)
			block[i] ^= pan[i];
		return ecb(key, des3, Cipher.ENCRYPT_MODE, block);
	}

	private static byte[] ecb(byte[] key, boolean des3, int mode, byte[] data)
			throws Refusal, GeneralSecurityException {
		return crypt(key, des3, null, mode, data);
	}

	/** ECB, or CBC from iv when it is not null. */
	private static byte[] crypt(byte[] key, boolean des3, byte[] iv, int mode, byte[] data)
			throws Refusal, GeneralSecurityException {
		if (des3 && key.length == 8)
			throw new Refusal(BAD_KEY_LENGTH);
		byte[] k = des3 ? Arrays.copyOf(key, 24) : Arrays.copyOf(key, 8);
		if (des3 && key.length == 16)
			System.arraycopy(key, 0, k, 16, 8);
		String algorithm = des3 ? "DESede" : "DES";
		Cipher cipher = Cipher.getInstance(algorithm + (iv == null ? "/ECB" : "/CBC") + "/NoPadding");
		SecretKeySpec spec = new SecretKeySpec(k, algorithm);
		if (iv == null)
			cipher.init(mode, spec);
		else
			cipher.init(mode, spec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
