/*
 * Masks with 1 shifted bit-1 places, so bit 8 tests 0x80 and bit 1 tests 0x01.
 */
package com.zalmevik.pos.util;

/** Bits of a byte numbered as EMV does: b1 the lowest, b8 the highest. */
public class ByteBits {
	public static boolean isHighBit(byte value, int bit) {
		return (value & (1 << (bit - 1))) != 0;
	}
}
