/*
 * Checks that CardBinData keeps two separate BIN lists, list B when SetCardBin is given true and
 * list C when it is given false, and that isInCardBinB and isInCardBinC each look only in their
 * own list.
 */
package com.zalmevik.pos.emvproc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.zalmevik.pos.TerminalTest;

public class CardBinDataTest extends TerminalTest {
	@Test
	public void binsAreMatchedByPrefixAndCardNumberLengthInTheirOwnList() {
		CardBinData bins = CardBinData.getInstance(RuntimeEnvironment.getApplication());
		// Each entry is a two-digit card-number length followed by the prefix. So 16621234 accepts
		// only 16-digit numbers that start 621234, and 19621235 accepts only 19-digit numbers that
		// start 621235.
		assertTrue(bins.SetCardBin(new byte[][] { "16621234".getBytes(), "19621235".getBytes() }, true));
		assertTrue(bins.SetCardBin(new byte[][] { "16625555".getBytes() }, false));
		assertTrue(bins.isInCardBinB("6212340000000001"));
		assertTrue(bins.isInCardBinB("6212350000000000001"));
		// This number has the first entry's prefix but is 17 digits long, so no entry's length
		// fits.
		assertFalse(bins.isInCardBinB("62123400000000012"));
		assertFalse(bins.isInCardBinB("6255550000000001"));
		assertTrue(bins.isInCardBinC("6255550000000001"));
		assertFalse(bins.isInCardBinC("6212340000000001"));
		assertFalse(bins.isInCardBinC(""));

		// an empty list leaves the stored one
		assertTrue(bins.SetCardBin(new byte[0][], false));
		assertTrue(bins.isInCardBinC("6255550000000001"));
	}
}
