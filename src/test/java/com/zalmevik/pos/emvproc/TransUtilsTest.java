/*
 * Checks TransUtils' conversion helpers on fixed inputs. An amount in cents, given as a digit
 * string or as packed BCD bytes, becomes a decimal string with two places. A PAN is cut out of
 * packed track-2-equivalent data, and trailing F padding is trimmed from a PAN string.
 */
package com.zalmevik.pos.emvproc;

import static com.zalmevik.pos.emv.EmvL2Test.hex;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;

public class TransUtilsTest extends TerminalTest {
	@Test
	public void centsAreShownAsYuan() {
		assertEquals("123.45", TransUtils.cent2yun("000000012345"));
		assertEquals("123.45", TransUtils.cent2yun(hex("000000012345")));
		assertEquals("0.05", TransUtils.cent2yun("000000000005"));
		// Two digits are still read as cents, so 50 gives 0.50 and callers need not pad to twelve
		// digits.
		assertEquals("0.50", TransUtils.cent2yun("50"));
		assertEquals("0.00", TransUtils.cent2yun("000000000000"));
	}

	@Test
	public void thePanIsCutFromTrack2AtTheSeparator() {
		assertEquals("6212345678901234", hex(TransUtils.getPanFromTrack2Equ(hex("6212345678901234D2512201"))));
		// an odd number of digits: the separator's nibble becomes the padding F
		assertEquals("6212345678901234567F", hex(TransUtils.getPanFromTrack2Equ(hex("6212345678901234567D2512"))));
		// Input with no separator nibble comes back whole as the PAN.
		assertEquals("6212345678901234", hex(TransUtils.getPanFromTrack2Equ(hex("6212345678901234"))));
	}

	@Test
	public void thePaddingFIsDroppedFromThePanEndDownToThirteenDigits() {
		assertEquals("6212345678901234567", new String(TransUtils.removePanEndChar("6212345678901234567F".getBytes())));
		// A lowercase f is trimmed the same way as F.
		assertEquals("621234567890123", new String(TransUtils.removePanEndChar("621234567890123fF".getBytes())));
		// Trimming stops once thirteen characters remain, so of this fifteen-character input only
		// two Fs go and the third stays.
		assertEquals("123456789012F", new String(TransUtils.removePanEndChar("123456789012FFF".getBytes())));
	}
}
