/*
 * Exercises the EMV kernel's stores through EmvL2. AIDs and CAPKs are added as TLV and read back
 * into AidInfo and EmvCapk. The tests also cover revoked issuer keys, transaction TLV data,
 * terminal data kept in memory and in flash, the APDU log, and per-group parameter sets selected
 * by name. Records are addressed by position in insertion order, so deleting one shifts the later
 * ones down.
 */
package com.zalmevik.pos.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

public class EmvL2Test extends TerminalTest {
	/** A UnionPay debit AID as a host sends it: 9F06, DF01, 9F08, TACs, floor limit, DDOL, DF18, EC and contactless limits. */
	public static final String AID_TLV = "9F0608A000000333010101" + "DF010100" + "9F08020030" + "DF1105D84000A800"
			+ "DF1205D84004F800" + "DF13050010000000" + "9F1B0400002710" + "DF150400000000" + "DF160199" + "DF170120"
			+ "DF14039F3704" + "DF180101" + "9F7B06000000100000" + "DF1906000000010000" + "DF2006000000100000"
			+ "DF2106000000030000";
	/**
	 * The same TLV with the AID's last byte 02, a second record for the group tests.
	 */
	public static final String OTHER_AID_TLV = AID_TLV.replace("9F0608A000000333010101", "9F0608A000000333010102");
	public static final byte[] RID = BytesUtil.hexString2Bytes("A000000333");

	private EmvL2 emv;

	@Before
	public void getKernel() {
		emv = EmvL2.getInstance();
	}

	public static byte[] hex(String hex) {
		return BytesUtil.hexString2Bytes(hex);
	}

	public static String hex(byte[] bytes) {
		return BytesUtil.bytes2HexString(bytes);
	}

	/** A CAPK of RID A000000333 as TLVs: a 128-byte modulus, exponent 3, expiry 2030-12-31, a 20-byte checksum. */
	public static byte[] capkTlv(int index) {
		EmvL2 emv = EmvL2.getInstance();
		byte[] modulus = new byte[128];
		for (int i = 0; i < modulus.length; i++)
			modulus[i] = (byte) (i * 7 + index);
		// The expiry goes in as eight ASCII digits and is read back as three BCD bytes, 301231;
		// DF06, DF07 and DF04 are fixed one-byte values 01, 01 and 03.
		return BytesUtil.mergeBytes(emv.makeTLV(hex("9F06"), RID), emv.makeTLV(hex("9F22"), new byte[] { (byte) index }),
				emv.makeTLV(hex("DF05"), "20301231".getBytes()), hex("DF060101DF070101"), emv.makeTLV(hex("DF02"), modulus),
				hex("DF040103"), emv.makeTLV(hex("DF03"), Arrays.copyOf(modulus, 20)));
	}

	public static void assertAidReadBackFieldByField(AidInfo aid) {
		// DF11, DF13 and DF12 fill the default, denial and online TACs. 9F1B is binary, 00002710
		// being 10000, while the BCD amounts of 9F7B, DF19, DF20 and DF21 come back as four-byte
		// integers, e.g. 000000010000 as 10000. Fields such as terminal type 0x22, country 0156
		// and merchant name TEST have no tag in AID_TLV.
		assertEquals(8, aid.getAID_length());
		assertEquals("A000000333010101", hex(aid.getAID()));
		assertEquals(0, aid.getAppSelIndicator());
		assertEquals("0030", hex(aid.getTermAppVer()));
		assertEquals(0, aid.getTDOL_Length());
		assertEquals(3, aid.getDDOL_Length());
		assertEquals("9F3704", hex(aid.getDDOL()));
		assertEquals((byte) 0x99, aid.getMaxTargetPer());
		assertEquals(0x20, aid.getTargetPer());
		assertEquals("00002710", hex(aid.getFloorLimit()));
		assertEquals("00000000", hex(aid.getThreshold()));
		assertEquals("D84000A800", hex(aid.getTAC_Default()));
		assertEquals("0010000000", hex(aid.getTAC_Denial()));
		assertEquals("D84004F800", hex(aid.getTAC_Online()));
		assertEquals(0x22, aid.getTermType());
		assertEquals("000000", hex(aid.getTermCap()));
		assertEquals("6000F0A001", hex(aid.getAddTermCap()));
		assertEquals("0156", hex(aid.getTermCountryCode()));
		assertEquals("0156", hex(aid.getTrnCurrencyCode()));
		assertEquals(2, aid.getTrnCurrencyExp());
		assertEquals(100000, BytesUtil.bytes2Int(aid.getEC_TFL()));
		assertEquals(30000, BytesUtil.bytes2Int(aid.getRFCVMLimit()));
		assertEquals(10000, BytesUtil.bytes2Int(aid.getRFOfflineLimit()));
		assertEquals(100000, BytesUtil.bytes2Int(aid.getRFTransLimit()));
		assertEquals("26000080", hex(aid.getTransProp()));
		assertEquals("000000000000000000000000000000", hex(aid.getMerchId()));
		assertEquals("TEST", new String(aid.getMerchName()).trim());
		assertEquals("0000000000000000", hex(aid.getTermId()));
		assertEquals(0, aid.getRiskManData_Length());
	}

	public static void assertCapkReadBackFieldByField(EmvCapk capk, int index) {
		byte[] tlv = capkTlv(index);
		assertArrayEquals(RID, capk.getRID());
		assertEquals((byte) index, capk.getCA_PKIndex());
		assertEquals(1, capk.getCA_HashAlgoIndicator());
		assertEquals(1, capk.getCA_PKAlgoIndicator());
		assertEquals(128, capk.getLengthOfCAPKModulus());
		// Modulus and checksum are compared with what findTLV pulls out of the same TLV, not with
		// literals.
		assertArrayEquals(EmvL2.getInstance().findTLV(false, 0xDF02, tlv), capk.getCAPKModulus());
		assertEquals("03", hex(capk.getCAPKExponent()));
		assertEquals("301231", hex(capk.getCAPKExpDate()));
		assertArrayEquals(EmvL2.getInstance().findTLV(false, 0xDF03, tlv), capk.getChecksumHash());
	}

	@Test
	public void parametersAreStoredCountedReadBackDeletedAndCleared() {
		assertEquals(0, emv.addAIDTLV(hex(AID_TLV)));
		assertEquals(0, emv.addCAPKTLV(capkTlv(0x80)));
		assertEquals(0, emv.addCAPKTLV(capkTlv(0x81)));
		assertEquals(1, emv.getAidNum());
		assertEquals(2, emv.getCapkNum());
		EmvCapk capk = new EmvCapk();
		// Index 1 is the second CAPK added, 0x81.
		assertEquals(0, emv.getCAPKey(1, capk));
		assertEquals((byte) 0x81, capk.getCA_PKIndex());

		assertEquals(0, emv.delCAPKey((byte) 0x80, RID));
		// Deleting 0x80 shifts 0x81 down to index 0.
		assertEquals(0, emv.getCAPKey(0, capk));
		assertEquals((byte) 0x81, capk.getCA_PKIndex());
		assertEquals(0, emv.delAid(hex("A000000333010101")));
		assertEquals(0, emv.getAidNum());
		assertEquals(0, emv.clearAllCAPKey());
		assertEquals(0, emv.getCapkNum());
	}

	@Test
	public void anAidAndACapkAddedFromTlvAreReadBackFieldByField() {
		assertEquals(0, emv.addAIDTLV(hex(AID_TLV)));
		assertEquals(0, emv.addCAPKTLV(capkTlv(0x80)));
		AidInfo aid = new AidInfo();
		assertEquals(0, emv.getAid(0, aid));
		assertAidReadBackFieldByField(aid);
		EmvCapk capk = new EmvCapk();
		assertEquals(0, emv.getCAPKey(0, capk));
		assertCapkReadBackFieldByField(capk, 0x80);
	}

	@Test
	public void aMalformedTlvIsRefusedAndNothingIsStored() {
		// the last value is said to be longer than what follows
		assertEquals(EmvL2.ERROR_PARAM, emv.addAIDTLV(hex("9F0608A000000333010101DF2106000000")));
		// an expiry date of five bytes
		byte[] capk = capkTlv(0x80);
		// Appending a bad DF05 spoils the whole CAPK; neither store gains a record, as the counts
		// show.
		assertEquals(EmvL2.ERROR_PARAM, emv.addCAPKTLV(BytesUtil.mergeBytes(capk, hex("DF05053230333031"))));
		assertEquals(0, emv.getAidNum());
		assertEquals(0, emv.getCapkNum());
	}

	@Test
	public void deletingARecordThatIsNotThereIsNotFoundAndLeavesTheOthers() {
		assertEquals(0, emv.addAIDTLV(hex(AID_TLV)));
		assertEquals(0, emv.addCAPKTLV(capkTlv(0x80)));
		assertEquals(EmvL2.ERR_NOTFOUND, emv.delAid(hex("A000000333010102")));
		assertEquals(EmvL2.ERR_NOTFOUND, emv.delCAPKey((byte) 0x81, RID));
		// No revoked key was ever added, so this misses too.
		assertEquals(EmvL2.ERR_NOTFOUND, emv.delIPKRevoke(RID, hex("000001"), 0x80));
		// Index 1 is past the only AID.
		assertEquals(EmvL2.ERR_NOTFOUND, emv.getAid(1, new AidInfo()));
		assertEquals(1, emv.getAidNum());
		assertEquals(1, emv.getCapkNum());
	}

	@Test
	public void revokedIssuerKeysAreKeptReadBackDeletedAndCleared() {
		// Two serial numbers under the same RID and CAPK index make two records.
		assertEquals(0, emv.addIPKRevoke(RID, hex("000001"), 0x80));
		assertEquals(0, emv.addIPKRevoke(RID, hex("000002"), 0x80));
		assertEquals(2, emv.getIPKNum());
		CertInfo cert = new CertInfo();
		assertEquals(0, emv.getIPKRevoke(1, cert));
		assertArrayEquals(RID, cert.getRid());
		assertEquals((byte) 0x80, cert.getCapki());
		assertEquals("000002", hex(cert.getSn()));

		assertEquals(0, emv.delIPKRevoke(RID, hex("000001"), 0x80));
		// After the first is deleted, 000002 moves to index 0.
		assertEquals(0, emv.getIPKRevoke(0, cert));
		assertEquals("000002", hex(cert.getSn()));
		assertEquals(0, emv.clearAllIPKRevoke());
		assertEquals(0, emv.getIPKNum());
	}

	@Test
	public void tlvDataSetIsReadBackUnderItsTag() {
		byte[] issuerData = new byte[200];
		Arrays.fill(issuerData, (byte) 0x5A);
		// Tags go in as an int or as their bytes; 0x9F02 and {0x9F, 0x02} name the same tag, as
		// the reads below show.
		assertEquals(0, emv.setTLVData(0x9F02, hex("000000012345")));
		assertEquals(0, emv.setTLVData(new byte[] { 0x57 }, hex("6212345678901234D2512201")));
		assertEquals(0, emv.setTLVData(0x9F10, issuerData));
		BytesArray value = new BytesArray();
		assertEquals(0, emv.getTLVData(hex("9F02"), value));
		assertEquals("000000012345", value.toHexString());
		assertEquals(0, emv.getTLVData(0x57, value));
		assertEquals("6212345678901234D2512201", value.toHexString());
		assertEquals(0, emv.getTLVData(0x9F10, value));
		// A value longer than 127 bytes comes back whole.
		assertArrayEquals(issuerData, value.getData());
		assertEquals(EmvL2.ERR_NOTFOUND, emv.getTLVData(0x9F03, value));
	}

	@Test
	public void makeTlvWritesLongLengthsInTheirLongForm() {
		// Lengths under 128 take one byte; 128 becomes 81 80 and 300 becomes 82 01 2C, the 8x byte
		// counting the length bytes that follow.
		assertEquals("9F020100", hex(emv.makeTLV(hex("9F02"), new byte[1])).substring(0, 8));
		assertEquals("DF028180", hex(emv.makeTLV(hex("DF02"), new byte[128])).substring(0, 8));
		assertEquals("7082012C", hex(emv.makeTLV(hex("70"), new byte[300])).substring(0, 8));
	}

	@Test
	public void findTlvLooksInsideConstructedTemplatesButNotInsidePrimitiveValues() {
		// FCI 6F { 84 DF name, A5 { 50 label, BF0C { 9F4D log entry } } }, then 9F36 holding bytes that read as 5F20
		byte[] fci = hex("6F1E8408A000000333010101A5125004544553549F120100BF0C059F4D020B0A" + "9F36045F200141");
		// 50 sits two templates deep, inside 6F and A5, and 9F4D three deep, under BF0C.
		assertEquals("54455354", hex(emv.findTLV(false, 0x50, fci)));
		assertEquals("0B0A", hex(emv.findTLV(false, 0x9F4D, fci)));
		assertEquals("5F200141", hex(emv.findTLV(false, 0x9F36, fci)));
		// 5F20 appears only inside 9F36's value, which is not searched when the first argument is
		// false; with true, as below, the same bytes are found.
		assertNull(emv.findTLV(false, 0x5F20, fci));
		assertEquals("41", hex(emv.findTLV(true, 0x5F20, hex("9F36045F200141"))));
		// a three-byte tag before the one looked for
		assertEquals("1234", hex(emv.findTLV(false, 0x5A, hex("DF810101AA" + "5A021234"))));
		// a value cut short
		assertNull(emv.findTLV(false, 0x9F36, hex("9F36")));
	}

	@Test
	public void terminalDataIsKeptInMemoryAndInFlashApart() {
		TerminalFixData data = new TerminalFixData();
		// Before initTermData nothing is stored.
		assertEquals(EmvL2.ERR_NOTFOUND, emv.getTermData(data));
		emv.initTermData();
		assertEquals(0, emv.getTermData(data));
		assertEquals("12345678", new String(data.getTermId()));
		assertEquals("E0F1C8", hex(data.getCapability()));

		data.setTermId("87654321".getBytes());
		data.setForceOnline((byte) 1);
		// An empty capability is read back as three zero bytes.
		data.setCapability(new byte[0]);
		// Memory only: the flash copy below keeps the default id, force-online flag and merchant
		// name.
		assertEquals(0, emv.setTermDataToMemory(data));
		TerminalFixData memory = new TerminalFixData(), flash = new TerminalFixData();
		assertEquals(0, emv.getTermDataFromMemory(memory));
		assertEquals(0, emv.getTermData(flash));
		assertEquals("87654321", new String(memory.getTermId()));
		assertEquals(1, memory.getForceOnline());
		assertEquals("000000", hex(memory.getCapability()));
		assertEquals("12345678", new String(flash.getTermId()));
		assertEquals(0, flash.getForceOnline());
		assertEquals("EMV LIBRARY", new String(flash.getMerchName()).trim());

		// setTermData writes flash too.
		assertEquals(0, emv.setTermData(data));
		assertEquals(0, emv.getTermData(flash));
		assertEquals("87654321", new String(flash.getTermId()));
	}

	@Test
	public void initEmvLibDropsTheTransactionDataAndReloadsTerminalDataFromFlash() {
		emv.initTermData();
		TerminalFixData data = new TerminalFixData();
		emv.getTermData(data);
		data.setTermId("87654321".getBytes());
		emv.setTermDataToMemory(data);
		emv.setTLVData(0x9F02, hex("000000012345"));

		// initTLV drops transaction TLV data only; terminal data in memory keeps 87654321.
		assertEquals(0, emv.initTLV());
		assertEquals(EmvL2.ERR_NOTFOUND, emv.getTLVData(0x9F02, new BytesArray()));
		emv.getTermDataFromMemory(data);
		assertEquals("87654321", new String(data.getTermId()));

		emv.setTLVData(0x9F02, hex("000000012345"));
		// initEmvLib also reloads memory from flash, bringing back 12345678.
		assertEquals(0, emv.initEmvLib());
		assertEquals(EmvL2.ERR_NOTFOUND, emv.getTLVData(0x9F02, new BytesArray()));
		emv.getTermDataFromMemory(data);
		assertEquals("12345678", new String(data.getTermId()));
	}

	@Test
	public void kernelVersionAndKernelLogAreReadAsTheKernelKeepsThem() {
		// The version string is whatever the PosService's EMV store holds.
		pos.emv.store.kernelVersion = "PBOC3.0 L2 V4.2";
		assertEquals("PBOC3.0 L2 V4.2", emv.getKernelVersion());
		pos.emv.store.logApdu(true, hex("00A404000E315041592E5359532E444446303100"));
		pos.emv.store.logApdu(false, hex("6F1E9000"));
		// Each logged APDU, sent or received, becomes its hex plus CRLF, in order.
		assertEquals("00A404000E315041592E5359532E444446303100\r\n6F1E9000\r\n", emv.getApduTraceLog());
		assertEquals(0, emv.clearKernelLog());
		assertEquals("", emv.getApduTraceLog());
	}

	@Test
	public void aidsAndCapksAreKeptPerParameterGroup() {
		ApkMng apk = new ApkMng();
		// Operation 1 adds to the named group, and the last group named, com.bank.b, stays
		// current.
		assertEquals(0, emv.operateAID("com.bank.a", 1, hex(AID_TLV)));
		assertEquals(0, emv.operateCAPK("com.bank.a", 1, capkTlv(0x80)));
		assertEquals(0, emv.operateAID("com.bank.b", 1, hex(OTHER_AID_TLV)));
		List<String> names = new ArrayList<>(), current = new ArrayList<>();
		assertEquals(0, apk.apkGetNameIndex(names));
		assertEquals(List.of("com.bank.a", "com.bank.b"), names);
		assertEquals(0, apk.apkGetCurNameIndex(current));
		assertEquals(List.of("com.bank.b"), current);
		// The current group, com.bank.b, holds no CAPK.
		assertEquals(0, emv.getCapkNum());

		// Selecting com.bank.a brings back its AID and CAPK.
		assertEquals(0, emv.selectBizId("com.bank.a"));
		AidInfo aid = new AidInfo();
		assertEquals(0, emv.getAid(0, aid));
		assertEquals("A000000333010101", hex(aid.getAID()));
		assertEquals(1, emv.getCapkNum());

		// a group keeps its name while it holds a CAPK, and loses it with the last one
		assertEquals(0, emv.operateAID("com.bank.a", 2, hex(AID_TLV)));
		assertEquals(0, emv.getAidNum());
		assertEquals(0, emv.operateCAPK("com.bank.a", 3, new byte[0]));
		names.clear();
		assertEquals(0, apk.apkGetNameIndex(names));
		assertEquals(List.of("com.bank.b"), names);
		// A group whose name is gone can no longer be selected.
		assertEquals(EmvL2.ERR_NOTFOUND, apk.apkSelNameIndex("com.bank.a"));
		// the length before a name counts its bytes
		assertEquals(0, apk.apkAddNameIndex("银行卡"));
		names.clear();
		assertEquals(0, apk.apkGetNameIndex(names));
		assertEquals(List.of("com.bank.b", "银行卡"), names);
	}

	@Test
	public void deletingFromAGroupThatIsNotThereOrLacksTheRecordSucceeds() {
		assertEquals(0, emv.operateAID("com.bank.a", 1, hex(AID_TLV)));
		// Deleting from an unknown group, or a CAPK or AID the group lacks, still returns 0 and
		// leaves the group's AID.
		assertEquals(0, emv.operateAID("com.bank.none", 2, hex(AID_TLV)));
		assertEquals(0, emv.operateCAPK("com.bank.a", 2, capkTlv(0x80)));
		assertEquals(0, emv.operateAID("com.bank.a", 2, hex(OTHER_AID_TLV)));
		assertEquals(1, emv.getAidNum());
		// Operation 4 is not one of these and is refused.
		assertEquals(EmvL2.ERROR_PARAM, emv.operateAID("com.bank.a", 4, hex(AID_TLV)));
	}

	@Test
	public void aFifthGroupTakesThePlaceOfTheFourBefore() {
		ApkMng apk = new ApkMng();
		// Selecting a name creates its group; the fifth drops the four before it.
		for (int i = 1; i <= 5; i++)
			assertEquals(0, emv.selectBizId("com.bank." + i));
		List<String> names = new ArrayList<>();
		assertEquals(0, apk.apkGetNameIndex(names));
		assertEquals(List.of("com.bank.5"), names);
		// After clearing, listing names fails with ERR_NOAPP rather than returning an empty list.
		assertEquals(0, apk.apkClearAllData());
		assertEquals(ApkMng.ERR_NOAPP, apk.apkGetNameIndex(names));
	}
}
