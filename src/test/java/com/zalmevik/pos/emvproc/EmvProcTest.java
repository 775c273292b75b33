/*
 * Checks EmvProc's TLV entry points for AIDs and CAPKs. A well-formed TLV is stored in the EmvL2
 * kernel that getEmvL2 returns and reads back field by field, and the clear calls leave both
 * tables empty. A malformed TLV is refused with EmvL2.ERROR_PARAM, and both counts stay at zero.
 */
package com.zalmevik.pos.emvproc;

import static com.zalmevik.pos.emv.EmvL2Test.AID_TLV;
import static com.zalmevik.pos.emv.EmvL2Test.capkTlv;
import static com.zalmevik.pos.emv.EmvL2Test.hex;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.emv.AidInfo;
import com.zalmevik.pos.emv.EmvCapk;
import com.zalmevik.pos.emv.EmvL2;
import com.zalmevik.pos.emv.EmvL2Test;
import com.zalmevik.pos.util.BytesUtil;

public class EmvProcTest extends TerminalTest {
	@Test
	public void aidsAndCapksAddedFromTlvAreStoredAsSentAndCleared() {
		EmvProc proc = EmvProc.getInstance();
		EmvL2 emv = proc.getEmvL2();
		assertEquals(0, proc.addAIDTLV(hex(AID_TLV)));
		assertEquals(0, proc.addCAPKTLV(capkTlv(0x80)));
		AidInfo aid = new AidInfo();
		// Index 0 is the first stored entry. The EmvL2Test helpers compare every field with the
		// TLV that was sent.
		assertEquals(0, emv.getAid(0, aid));
		EmvL2Test.assertAidReadBackFieldByField(aid);
		EmvCapk capk = new EmvCapk();
		assertEquals(0, emv.getCAPKey(0, capk));
		EmvL2Test.assertCapkReadBackFieldByField(capk, 0x80);

		assertEquals(0, proc.clearAllAID());
		assertEquals(0, proc.clearAllCAPK());
		assertEquals(0, emv.getAidNum());
		assertEquals(0, emv.getCapkNum());
	}

	@Test
	public void aMalformedTlvIsRefusedAndNothingIsStored() {
		EmvProc proc = EmvProc.getInstance();
		// the last value is said to be longer than what follows
		assertEquals(EmvL2.ERROR_PARAM, proc.addAIDTLV(hex("9F0608A000000333010101DF2106000000")));
		// an expiry date of five bytes
		assertEquals(EmvL2.ERROR_PARAM, proc.addCAPKTLV(BytesUtil.mergeBytes(capkTlv(0x80), hex("DF05053230333031"))));
		assertEquals(0, proc.getEmvL2().getAidNum());
		assertEquals(0, proc.getEmvL2().getCapkNum());
	}
}
