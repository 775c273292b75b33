/*
 * Static conversions between byte arrays, big-endian numbers and hex or BCD text; the hex and BCD
 * paths share one hex alphabet and one packing routine.
 */
package com.zalmevik.pos.util;

import java.util.Arrays;

/**
 * Byte array helpers for the SP frames: integers and shorts are big-endian, BCD is two digits
 * a byte, high nibble first.
 */
public class BytesUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** len bytes of data from start; bytes past the end of data read as 0. */
	public static byte[] subBytes(byte[] data, int start, int len) {
		// Throws if start is negative or past data.length; only the end may overrun.
		return Arrays.copyOfRange(data, start, start + len);
	}

	public static byte[] mergeBytes(byte[]... parts) {
		// Sizes the output in a first pass so the copy needs no growing; a null part throws.
		int len = 0;
		for (byte[] part : parts)
			len += part.length;
		byte[] out = new byte[len];
		int pos = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, out, pos, part.length);
			pos += part.length;
		}
		return out;
	}

	/** The first four bytes, big-endian. */
	public static int bytes2Int(byte[] data) {
		// Each byte is masked with 0xFF first, since a signed byte such as 0x80 would otherwise
		// widen to 0xFFFFFF80 and spill into the higher bytes.
		return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
	}

	public static byte[] int2Bytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/** The first two bytes, big-endian. */
	public static short bytes2Short(byte[] data) {
		return (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
	}

	public static byte[] short2Bytes(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static String bytes2HexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		return sb.toString();
	}

	public static String bytes2HexSpaceString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]).append(' ');
		return sb.toString().trim();
	}

	/** "1A2b" to {0x1A, 0x2B}; an odd length gets a leading 0. */
	public static byte[] hexString2Bytes(String hex) {
		return asc2BCDBytes(hex.getBytes());
	}

	/** Each BCD byte as its two digit characters, e.g. {0x12, 0x3F} to "123F". */
	public static byte[] bcdBytes2Asc(byte[] bcd) {
		return bytes2HexString(bcd).getBytes();
	}

	/** Digit (or hex letter) characters packed two a byte; an odd length gets a leading 0. */
	public static byte[] asc2BCDBytes(byte[] asc) {
		// Worked: "123" has offset 1, so its digits land at positions 1, 2 and 3 of a two-byte
		// result, giving {0x01, 0x23}.
		int offset = asc.length % 2;
		byte[] out = new byte[(asc.length + 1) / 2];
		for (int i = 0; i < asc.length; i++) {
			int pos = i + offset;
			out[pos / 2] |= Character.digit(asc[i], 16) << (pos % 2 == 0 ? 4 : 0);
		}
		return out;
	}

	/** A BCD amount (e.g. n12 in 6 bytes) as its value in four big-endian bytes. */
	public static byte[] bcd2HexBytes(byte[] bcd) {
		// {0x00, 0x00, 0x00, 0x01, 0x23, 0x45} reads as "000000012345", parses to 12345 and is
		// written as {0x00, 0x00, 0x30, 0x39}.
		return int2Bytes((int) Long.parseLong(bytes2HexString(bcd)));
	}
}
