package com.zalmevik.pos.emv;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * EMV second kernel API
 */
public class EmvL2 {
	// Module version
	private String moduleVersion = "V1.0.16.0630";
	private SPComm spComm = null;
	// EMV Data operation succeeded
	public static final int EMV_OK = 0;
	// EMV BASE
	public static final int ERR_EMV_BASE = -8000;
	// The response value of the card contains a warning, and after the flow is completed, a Transaction-refusal arrangement is performed
	public static final int ERR_EMVRSP = (ERR_EMV_BASE - 1);
	// Application blocked, please replace the application
	public static final int ERR_APPBLOCK = (ERR_EMV_BASE - 2);
	// There is no matching application, please replace the application
	public static final int ERR_NOAPP = (ERR_EMV_BASE - 3);
	// user canceled ,please replace the application or terminated
	public static final int ERR_USERCANCEL = (ERR_EMV_BASE - 4);
	// input timeout,please replace the application or terminated
	public static final int ERR_TIMEOUT = (ERR_EMV_BASE - 5);
	// Data problem recovery processing (please replace the application or terminate the end)
	public static final int ERR_EMVDATA = (ERR_EMV_BASE - 6);
	// card not accepted
	public static final int ERR_NOTACCEPT = (ERR_EMV_BASE - 7);
	// The received response data TC in GENAC is denied, please replace the application or terminate the end
	public static final int ERR_EMVDENIAL = (ERR_EMV_BASE - 8);
	// The card does not have an Issuer Public Key, the transaction cannot be performed with an Integrated Circuit Card, and the Card should be replaced
	public static final int ERR_KEYEXP = (ERR_EMV_BASE - 9);
	// The terminal does not support the PIN verification of the card, and the application needs to be replaced or the transaction needs to be terminated
	public static final int ERR_NOPINPAD = (ERR_EMV_BASE - 10);
	// No password verification, cannot continue
	public static final int ERR_NOPIN = (ERR_EMV_BASE - 11);
	// CAPK check value error
	public static final int ERR_CAPKCHECKSUM = (ERR_EMV_BASE - 12);
	
	// Data not found, returned 0 if read normally
	public static final int ERR_NOTFOUND = (ERR_EMV_BASE - 13);
	// No data found, after normally reading 0, should also check whether the data exists, if not, report this error
	public static final int ERR_NODATA = (ERR_EMV_BASE - 14);
	// Data overflow, currently only used when storing data
	public static final int ERR_OVERFLOW = (ERR_EMV_BASE - 15);
	// No transaction log found
	public static final int ERR_NOTRANSLOG = (ERR_EMV_BASE - 16);
	// No corresponding record found
	public static final int ERR_NORECORD = (ERR_EMV_BASE - 17);
	// No log in the log
	public static final int ERR_NOLOGITEM = (ERR_EMV_BASE - 18);
	// Integrated Circuit Card reset failed
	public static final int ERR_ICCRESET = (ERR_EMV_BASE - 19);
	// Sending integrated circuit card APDU failed
	public static final int ERR_ICCCMD = (ERR_EMV_BASE - 20);
	// The Integrated Circuit Card is locked
	public static final int ERR_ICCBLOCK = (ERR_EMV_BASE - 21);
	// No Record Integrated Circuit Card
	public static final int ERR_ICCNORECORD = (ERR_EMV_BASE - 22);
	// A card that returns a status of 6985 after Genac1
	public static final int ERR_GENAC1_6985 = (ERR_EMV_BASE - 23);
	// The card that triggered the forced contact suggests the application to re-initiate the contact
	public static final int ERR_USECONTACT = (ERR_EMV_BASE - 24);
	// Application Expired
	public static final int ERR_APPEXP = (ERR_EMV_BASE - 25);
	// Application in blacklist
	public static final int ERR_BLACKLIST = (ERR_EMV_BASE - 26);
	// The card returned an unsuccessful response using the GPO
	public static final int ERR_GPORSP = (ERR_EMV_BASE - 27);
	// Transactions exceed the max allowed
	public static final int ERR_TRANSEXCEEDED = (ERR_EMV_BASE - 28);
	// Suggest re-initializing the card with the disk
	public static final int ERR_USEMAG = (ERR_EMV_BASE - 29);
	// fDDA or CDA failed
	public static final int ERR_FDDAFAIL = (ERR_EMV_BASE - 30);
	// Applications are rejected, can switch to the next application
	public static final int ERR_APPNEXT = (ERR_EMV_BASE - 31);
	// Applications are rejected and are the last application
	public static final int ERR_LASTRECORD = (ERR_EMV_BASE - 32);
	// Authentication failed
	public static final int ERR_AUTHFAIL = (ERR_EMV_BASE - 33);
	// Request a network transaction
	public static final int ERR_ONLINE_REQ = (ERR_EMV_BASE - 34);
	// The last available application is rejected and needs to be exited
	public static final int ERR_LASTRECORD_APPEXP = (ERR_EMV_BASE - 35);
	// GPO returns 6985
	public static final int ERR_GPORSP_6985 = (ERR_EMV_BASE - 36);
	// The PIN entered more than 3 times, the password is locked
	public static final int ERR_PINBLOCK = (ERR_EMV_BASE - 38);

	// Have data
	public static final int EMV_DATA_EXIST = (ERR_EMV_BASE - 40);
	// File error
	public static final int EMV_FILE_ERR = (ERR_EMV_BASE - 41);
	// Has the maximum amount been reached, no need to add, the instruction is terminated
	public static final int ERR_NUM_EXCEED = (ERR_EMV_BASE - 42);
	// error parameters
	public static final int ERROR_PARAM = (ERR_EMV_BASE - 43);
	// Forced contact card, you must select contact
	public static final int ERR_USEIC = (ERR_EMV_BASE - 44);
	// fail
	public static final int ERROR_FAILED = (ERR_EMV_BASE - 45);

	// The transaction amount is zero (network processing)
	public static final int ERROR_AMT_ZERO = (ERR_EMV_BASE - 47);
	// In QPboc (MChip mode), additional processing (issuer script) is required
	public static final int ERR_TC_QPBOC = (ERR_EMV_BASE - 48);
	// In QPboc (MChip mode), issuer authentication is required
	public static final int ERR_ARQC_QPBOC = (ERR_EMV_BASE - 49);

	// In QPboc (MChip mode), the GenAC response value is AAC, Transaction denied
	public static final int ERR_AAC_QPBOC = (ERR_EMV_BASE - 50);

	// Non-QPBOC card, more than floor limit, E-cash transaction is performed. A failure will be reported if the EC line is full. Deal with contact
	public static final int ERR_EC_ONLINE_REQ = (ERR_EMV_BASE - 51);

	// pboc clss card checked
	public static final int ERR_CL_PBOC = (ERR_EMV_BASE - 52);

	// Define a new error return code based on the SPComm operation
	public static final int ERR_EMV_OFFSET = -8500;
	public static final int ERR_RECVDATA_LEN = (ERR_EMV_OFFSET - 1);
	public static final int ERR_ICC_MUTI_COLLISION = (ERR_EMV_OFFSET - 2);
	public static final int ERR_TERMINIATE = (ERR_EMV_OFFSET - 3);

	// Online PIN verification
	public static final int CVM_ONLINE_PIN = 0x01;
	// Offline PIN verification
	public static final int CVM_OFFLINE_PIN = 0x02;
	// The POS terminal processes certificate verification
	public static final int CVM_PBOC_CERT = 0x03;

	// get authenticated
	public static final int ONLINE_APPROVE = 0x00;
	// authentication fail
	public static final int ONLINE_FAILED = 0x01;
	// Need a second authentication
	public static final int ONLINE_REFER = 0x02;
	// deny online authentication
	public static final int ONLINE_DENIAL = 0x03;
	// Online authentication will cause transaction termination
	public static final int ONLINE_ABORT = 0x04;

	// no CVM
	public static final int RD_CVM_NO = 0x00;
	// Electronic Signature Verification
	public static final int RD_CVM_SIG = 0x10;
	// online authentication
	public static final int RD_CVM_ONLINE_PIN = 0x11;

	// If it is a normal transaction, the parameter transtype has no meaning, you must pass in the application you need to select 0
	public static final int APPLIST_NORMAL_TRANS = 0;

	// Card data reading, passing in1
	public static final int APPLIST_READ_LOG = 1;

	// transaction log
	public static final int LOGTYPE_TRANSLOG = 0;

	// load log
	public static final int LOGTYPE_LOADLOG = 1;

	// Electronic Cash Balance Log
	public static final int LOGTYPE_EC_BALANCE = 2;

	private static EmvL2 instance = null;

	/**
	 * Maps error codes to display text; codes with no entry fall back to a generic message built
	 * in getCommErrorString.
	 */
	private static final LinkedHashMap comErrorCode2string = new EmvErrorMessages();

	public static String getCommErrorString(int errorCode) {
		String msg = (String) comErrorCode2string.get(errorCode);
		if (msg == null)
			msg = "错误代码:" + errorCode;
		return msg;
	}

	/**
	 * Private so every caller shares the one instance from getInstance, which holds the single
	 * SPComm link.
	 */
	private EmvL2() {
		spComm = SPComm.getInstance();
	}

	/**
	 * get instance
	 * 
	 * @return
	 */
	public static EmvL2 getInstance() {
		// Lazy creation with no locking, so the first call should happen on one thread before
		// others use the instance.
		if (instance == null) {
			instance = new EmvL2();
		}
		return instance;

	}

	/**
	 * Response layout: a 4-byte status, then counts at offsets 4, 5 and 6. getAidNum and getIPKNum
	 * send the same command and read the neighbouring bytes, so all three need at least 7 bytes.
	 */
	public int getCapkNum() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		// A negative result is a transport error and is passed through as is. Otherwise it is the
		// number of response bytes.
		ret = spComm.packetComm((byte) 0x13, (byte) 0x0D, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			// A nonzero kernel status is shifted by -8000 into the ERR_EMV_BASE range, e.g. status
			// -3 becomes -8003 == ERR_NOAPP. Every command in this class uses the same rule.
			return ret - 8000;
		} else if (outLen < 7) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		// Masked so a count above 127 is not returned as a negative error.
		return outBuf[4] & 0xff;
	}

	/**
	 * Get the number of application codes in the terminal
	 * 
	 * @return
	 */
	public int getAidNum() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x0D, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			return ret - 8000;
		} else if (outLen < 7) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		// Same command as getCapkNum; this count sits at offset 5.
		return outBuf[5] & 0xff;
	}

	/**
	 * Get the number of public keys that have been imported into the terminal
	 * 
	 * @return
	 */
	public int getIPKNum() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x0D, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			return ret - 8000;
		} else if (outLen < 7) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		// Same command as getCapkNum; this count sits at offset 6.
		return outBuf[6] & 0xff;
	}

	/**
	 * add CAPK
	 * 
	 * @param capk
	 * @return
	 */
	public int addCAPKey(EmvCapk capk) {
		int ret;

		// Fixed-width record: RID, index, hash algorithm, key algorithm, modulus length, modulus
		// padded or cut to 248 bytes, exponent length, exponent padded to 3, expiry date, checksum
		// padded to 32. getCAPKey reads it back at fixed offsets, so these widths must match it.
		byte[] inBuf = BytesUtil.mergeBytes(capk.getRID(), new byte[] { capk.getCA_PKIndex(),
				capk.getCA_HashAlgoIndicator(), capk.getCA_PKAlgoIndicator(), (byte) capk.getLengthOfCAPKModulus() },
				Arrays.copyOf(capk.getCAPKModulus(), 248), new byte[] { (byte) capk.getLengthOfCAPKExponent() },
				Arrays.copyOf(capk.getCAPKExponent(), 3), capk.getCAPKExpDate(),
				Arrays.copyOf(capk.getChecksumHash(), 32));
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x10, (byte) 0x01, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outBuf, 0, 4));
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * get CAPK
	 * 
	 * @param capkIndex
	 * 
	 * @param capk
	 * @return
	 */
	public int getCAPKey(int capkIndex, EmvCapk capk) {
		int ret;

		byte[] inBuf = new byte[] { (byte) capkIndex };
		byte[] outBuf = new byte[400];

		ret = spComm.packetComm((byte) 0x10, (byte) 0x02, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outBuf, 0, 4));
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 300) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		capk.setRID(BytesUtil.subBytes(outBuf, 4, 5));
		capk.setCA_PKIndex(outBuf[9]);
		capk.setCA_HashAlgoIndicator(outBuf[10]);
		capk.setCA_PKAlgoIndicator(outBuf[11]);
		ret = outBuf[12] & 0xff;
		capk.setLengthOfCAPKModulus(ret);
		// The modulus occupies a fixed 248-byte slot (offsets 13 to 260) whatever its real length,
		// which is why the exponent length is read at 261.
		capk.setCAPKModulus(BytesUtil.subBytes(outBuf, 13, ret));
		ret = outBuf[261] & 0xff;
		capk.setLengthOfCAPKExponent(ret);
		capk.setCAPKExponent(BytesUtil.subBytes(outBuf, 262, ret));
		capk.setCAPKExpDate(BytesUtil.subBytes(outBuf, 265, 3));
		// Hash indicator 1 gets a 20-byte checksum; any other value is read as 32 bytes.
		if (capk.getCA_HashAlgoIndicator() == 1) {
			capk.setChecksumHash(BytesUtil.subBytes(outBuf, 268, 20));
		} else {
			capk.setChecksumHash(BytesUtil.subBytes(outBuf, 268, 32));
		}

		return 0;
	}

	/**
	 * delete CAPK
	 * 
	 * @param capkIndex
	 * @param RID
	 *            if length > 5, use first 5 bytes.
	 *            if length < 5, fill "0x00" if length lower than 5.
	 * 
	 * @return
	 */
	public int delCAPKey(byte capkIndex, byte[] RID) {
		int ret;

		// copyOf cuts the RID to 5 bytes or pads it with zeros, so the kernel always receives 6
		// bytes.
		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { capkIndex }, Arrays.copyOf(RID, 5));
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x10, (byte) 0x03, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * clear ALL CAPK
	 * 
	 * @return
	 */
	public int clearAllCAPKey() {
		int ret;

		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x10, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * add application information
	 * 
	 * @param aidinfo
	 * @return
	 */
	public int addAid(AidInfo aidinfo) {
		int ret;

		// Fixed-width layout that getAid parses back field by field. Changing any padded width
		// here means changing the matching offset step there.
		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { aidinfo.getAID_length() },
				Arrays.copyOf(aidinfo.getAID(), 16),

				new byte[] { aidinfo.getAppSelIndicator(), aidinfo.getTerminalPriority() },
				Arrays.copyOf(aidinfo.getTermAppVer(), 2), new byte[] { aidinfo.getTDOL_Length() },
				Arrays.copyOf(aidinfo.getTDOL(), 40),

				new byte[] { aidinfo.getDDOL_Length() }, Arrays.copyOf(aidinfo.getDDOL(), 40),
				new byte[] { aidinfo.getMaxTargetPer(), aidinfo.getTargetPer() }, aidinfo.getFloorLimit(),
				aidinfo.getThreshold(),

				aidinfo.getTAC_Default(), aidinfo.getTAC_Denial(), aidinfo.getTAC_Online(),
				new byte[] { aidinfo.getTermType() }, aidinfo.getTermCap(), aidinfo.getAddTermCap(),
				aidinfo.getTermCountryCode(), aidinfo.getTrnCurrencyCode(), new byte[] { aidinfo.getTrnCurrencyExp() },
				aidinfo.getMerCateCode(),

				new byte[] { aidinfo.getTransCateCode() }, aidinfo.getEC_TFL(), aidinfo.getRFCVMLimit(),
				aidinfo.getRFOfflineLimit(), aidinfo.getRFTransLimit(), aidinfo.getTransProp(),
				new byte[] { aidinfo.getStatusCheck() }, Arrays.copyOf(aidinfo.getAcquirerID(), 6),
				aidinfo.getMerchId(), Arrays.copyOf(aidinfo.getMerchName(), 256),
				aidinfo.getTermId(), aidinfo.getTrnReferCurrencyCode(), new byte[] { aidinfo.getTrnReferCurrencyExp() },
				new byte[] { aidinfo.getRiskManData_Length() }, Arrays.copyOf(aidinfo.getRiskManData(), 9));

		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x11, (byte) 0x01, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * get aid information
	 * 
	 * @param aidIndex
	 * @param aidinfo
	 * @return
	 */
	public int getAid(int aidIndex, AidInfo aidinfo) {
		int ret, curLength;

		byte[] inBuf = new byte[] { (byte) aidIndex };
		byte[] outBuf = new byte[1024];

		ret = spComm.packetComm((byte) 0x11, (byte) 0x02, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 452) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		curLength = 4;
		ret = outBuf[curLength++] & 0xff;
		aidinfo.setAID_length((byte) ret);
		// Only the first AID_length bytes are kept, but the cursor always moves past the full
		// 16-byte slot.
		aidinfo.setAID(BytesUtil.subBytes(outBuf, curLength, ret));
		curLength += 16;
		aidinfo.setAppSelIndicator(outBuf[curLength++]); // ASI
		aidinfo.setTerminalPriority(outBuf[curLength++]); // APP Priority
		aidinfo.setTermAppVer(BytesUtil.subBytes(outBuf, curLength, 2));
		curLength += 2;
		ret = outBuf[curLength++] & 0xff;
		aidinfo.setTDOL_Length((byte) ret);
		// TDOL and DDOL each occupy a 40-byte slot whatever their stated length.
		aidinfo.setTDOL(BytesUtil.subBytes(outBuf, curLength, ret)); // 40 Tdol
		curLength += 40;
		ret = outBuf[curLength++] & 0xff;
		aidinfo.setDDOL_Length((byte) ret);
		aidinfo.setDDOL(BytesUtil.subBytes(outBuf, curLength, ret)); // 40 DDOL
		curLength += 40;
		aidinfo.setMaxTargetPer(outBuf[curLength++]); // MAX target %
		aidinfo.setTargetPer(outBuf[curLength++]); // TargetPer
		aidinfo.setFloorLimit(BytesUtil.subBytes(outBuf, curLength, 4)); // Fllimit
		curLength += 4;
		aidinfo.setThreshold(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setTAC_Default(BytesUtil.subBytes(outBuf, curLength, 5));
		curLength += 5;
		aidinfo.setTAC_Denial(BytesUtil.subBytes(outBuf, curLength, 5));
		curLength += 5;
		aidinfo.setTAC_Online(BytesUtil.subBytes(outBuf, curLength, 5));
		curLength += 5;
		aidinfo.setTermType(outBuf[curLength++]);
		aidinfo.setTermCap(BytesUtil.subBytes(outBuf, curLength, 3));
		curLength += 3;
		aidinfo.setAddTermCap(BytesUtil.subBytes(outBuf, curLength, 5));
		curLength += 5;
		aidinfo.setTermCountryCode(BytesUtil.subBytes(outBuf, curLength, 2));
		curLength += 2;
		aidinfo.setTrnCurrencyCode(BytesUtil.subBytes(outBuf, curLength, 2));
		curLength += 2;
		aidinfo.setTrnCurrencyExp(outBuf[curLength++]);
		aidinfo.setMerCateCode(BytesUtil.subBytes(outBuf, curLength, 2));
		curLength += 2;
		aidinfo.setTransCateCode(outBuf[curLength++]);
		aidinfo.setEC_TFL(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setRFCVMLimit(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setRFOfflineLimit(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setRFTransLimit(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setTransProp(BytesUtil.subBytes(outBuf, curLength, 4));
		curLength += 4;
		aidinfo.setStatusCheck(outBuf[curLength++]);
		aidinfo.setAcquirerID(BytesUtil.subBytes(outBuf, curLength, 6));
		curLength += 6;
		aidinfo.setMerchId(BytesUtil.subBytes(outBuf, curLength, 15));
		curLength += 15;
		aidinfo.setMerchName(BytesUtil.subBytes(outBuf, curLength, 256));
		curLength += 256;
		aidinfo.setTermId(BytesUtil.subBytes(outBuf, curLength, 8));
		curLength += 8;

		aidinfo.setTrnReferCurrencyCode(BytesUtil.subBytes(outBuf, curLength, 2));
		curLength += 2;

		aidinfo.setTrnReferCurrencyExp(outBuf[curLength++]);
		ret = outBuf[curLength++] & 0xff;
		aidinfo.setRiskManData_Length((byte) ret);
		aidinfo.setRiskManData(BytesUtil.subBytes(outBuf, curLength, ret));

		return 0;

	}

	/**
	 * delete AID
	 * 
	 * @param aid
	 * 
	 * @return
	 */
	public int delAid(byte[] aid) {
		int ret;

		// Length-prefixed: one length byte, then the AID itself.
		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { (byte) aid.length }, aid);
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x11, (byte) 0x03, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * clear All AID
	 * 
	 * @return
	 */
	public int clearAllAid() {
		int ret;

		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x11, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * add IPK In key revocation list
	 * 
	 * @param ipkSN
	 * @param rid
	 * @param CAPKI
	 * @return
	 */
	public int addIPKRevoke(byte[] ipkSN, byte[] rid, int CAPKI) {
		int ret;

		// Sent unpadded in the order RID, CAPK index, serial number, so the caller must supply the
		// exact field widths.
		byte[] inBuf = BytesUtil.mergeBytes(rid, new byte[] { (byte) CAPKI }, ipkSN);
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x12, (byte) 0x01, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * delete IPK In key revocation list
	 * 
	 * @param cert
	 * @param rid
	 * @param CAPKI
	 * @return
	 */
	public int delIPKRevoke(byte[] cert, byte[] rid, int CAPKI) {
		int ret;

		byte[] inBuf = BytesUtil.mergeBytes(rid, new byte[] { (byte) CAPKI }, cert);
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x12, (byte) 0x02, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * get IPK In key revocation list
	 * 
	 * @param index
	 * @param info
	 * @return
	 */
	public int getIPKRevoke(int index, CertInfo info) {
		int ret;
		byte[] inBuf = new byte[] { (byte) index };
		byte[] outBuf = new byte[400];

		ret = spComm.packetComm((byte) 0x12, (byte) 0x03, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;
		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outBuf, 0, 4));
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 13) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		info.setRid(BytesUtil.subBytes(outBuf, 4, 5));
		info.setCapki(outBuf[9]);
		info.setSn(BytesUtil.subBytes(outBuf, 10, 3));
		return 0;
	}

	/**
	 * delete ALL IPK In key revocation list
	 * 
	 * @return
	 */
	public int clearAllIPKRevoke() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x12, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * Inquiry data
	 * 
	 * @param tag
	 * @param value
	 *            response data
	 * @return
	 */
	public int getTLVData(int tag, BytesArray value) {
		int ret;
		byte[] tagBuf;

		// tag1,tag2
		if (tag < 0x100) {
			tagBuf = new byte[1];
			tagBuf[0] = (byte) tag;
		} else {
			short shortTag = (short) tag;
			tagBuf = BytesUtil.short2Bytes(shortTag);
		}

		ret = getTLVData(tagBuf, value);
		return ret;

	}

	/**
	 * 查询数据
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public int getTLVData(byte[] tag, BytesArray value) {
		int ret;

		// Always sends 2 bytes; a one-byte tag gets a trailing zero, e.g. 0x9A is sent as 9A 00.
		byte[] inBuf = Arrays.copyOf(tag, 2);
		byte[] outBuf = new byte[300];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x02, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen <= 6) {
			return 0;
		}

		inBuf = BytesUtil.subBytes(outBuf, 4, 2);
		// The value length is the 2-byte field at offsets 4-5; the value starts at offset 6.
		ret = BytesUtil.bytes2Short(inBuf);
		value.setData(BytesUtil.subBytes(outBuf, 6, ret));

		return 0;

	}

	/**
	 * set Data
	 * 
	 * @param tag
	 *            0x100-0xffff
	 * @param value
	 * @return
	 */
	public int setTLVData(int tag, byte[] value) {

		byte[] tagBuf;

		// tag1,tag2
		if (tag < 0x100) {
			tagBuf = new byte[1];
			tagBuf[0] = (byte) tag;
		} else {
			short shortTag = (short) tag;
			tagBuf = BytesUtil.short2Bytes(shortTag);
		}
		return setTLVData(tagBuf, value);
	}

	/**
	 * Set Data
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public int setTLVData(byte[] tag, byte[] value) {
		int ret;
		byte[] outBuf = new byte[256];
		// prepare tlv
		byte[] inBuf = makeTLV(tag, value);

		ret = spComm.packetComm((byte) 0x13, (byte) 0x01, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * Create TLV
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public byte[] makeTLV(byte[] tag, byte[] value) {
		byte[] lv;
		int vlen;

		vlen = value.length;
		// BER length form: under 128 a single byte; under 256 the 0x81 prefix plus one byte (200
		// gives 81 C8); otherwise 0x82 plus two bytes (300 gives 82 01 2C). Only two length bytes
		// are ever written.
		if (vlen < 0x80) {
			lv = new byte[1];
			lv[0] = (byte) vlen;
		} else if (vlen < 0x100) {
			lv = new byte[2];
			lv[0] = (byte) 0x81;
			lv[1] = (byte) vlen;
		} else {
			lv = new byte[3];
			lv[0] = (byte) 0x82;
			lv[1] = (byte) (vlen >> 8);
			lv[2] = (byte) vlen;
		}

		return BytesUtil.mergeBytes(tag, lv, value);
	}

	/**
	 * Scans BER-TLV data for a tag (one or two bytes) and returns a copy of the first matching
	 * value. It returns null when the tag is absent or the data is cut short. Constructed values
	 * are always searched inside; primitive values are searched inside only when innerTLV is true.
	 */
	public byte[] findTLV(boolean innerTLV, int tag, byte[] in) {
		int curTag, tagLen, voff, lenLen, tlvLen;
		boolean match;

		tlvLen = in.length;
		voff = 0;

		curTag = tagLen = lenLen = 0;
		while (voff < tlvLen) {
			// Bytes 00 and FF between objects are treated as padding and skipped.
			if ((in[voff] == (byte) 0xff) || (in[voff] == 0))
				voff++;
			else {
				if (voff >= tlvLen)
					return null;
				// When the low five bits of the first byte are all set, the tag continues into a
				// second byte.
				if (0x1F == (in[voff] & 0x1F)) {
					voff++;
					if (voff >= tlvLen)
						return null;
					curTag = ((in[voff - 1] & 0xFF) << 8) + (in[voff] & 0xFF);
					voff++;
					// A set high bit in the second tag byte means more tag bytes follow; those
					// bytes are skipped.
					if ((curTag & 0x00FF & 0x80) == 0x80) {
						while (voff < tlvLen && ((in[voff] & 0x80) == 0x80)) {
							voff++;
						}
						if (voff >= tlvLen)
							return null;
						// Tags longer than two bytes are not matched
						curTag = 0;
					}

				} else {
					curTag = in[voff] & 0xFF;
					voff++;
				}

				if (voff >= tlvLen) {
					return null;
				}

				if ((in[voff] & 0x80) == 0x80) {
					// Long length form: the low seven bits give how many length bytes follow, e.g.
					// 82 01 2C means a length of 300.
					lenLen = in[voff] & 0x7f;
					if ((voff + lenLen) <= tlvLen) {
						voff++;
						tagLen = 0;
						for (int i = 0; i < lenLen; i++) {
							tagLen = (tagLen << 8) + (in[voff++] & 0xFF);
						}

					} else {
						return null;
					}
				} else {
					tagLen = in[voff++] & 0xff;
				}

				if (tag == curTag) {
					return BytesUtil.subBytes(in, voff, tagLen);
				}

				// Constructed tags are descended into; primitive values are skipped unless innerTLV is set
				match = false;
				// Bit 0x20 of the first tag byte marks a constructed object; its value holds
				// nested TLVs.
				if ((curTag & 0xFF00) != 0) {
					if ((curTag & 0x2000) == 0x2000) {
						match = true;
					}
				} else {
					if ((curTag & 0x0020) == 0x0020) {
						match = true;
					}

				}

				// When descending, the cursor stays at the value start so the nested objects are
				// parsed next; otherwise the whole value is skipped.
				if ((match == true) || ((match == false) && innerTLV)) {

				} else {
					voff += tagLen;
				}
			}
		}
		return null;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * Get current kernel version
	 * 
	 * @return
	 */
	public String getKernelVersion() {
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		// Every failure, transport or kernel status, yields an empty string rather than a code.
		int ret = spComm.packetComm((byte) 0x13, (byte) 0x03, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return "";
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			return "";
		}

		if (outLen <= 5) {
			return "";
		}
		// Byte 4 holds the length of the version text that follows it.
		int verLen = outBuf[4] & 0xff;
		String version = new String(BytesUtil.subBytes(outBuf, 5, verLen));
		return version;
	}

	/**
	 * clear kernel log
	 * 
	 * @return
	 */
	public int clearKernelLog() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * 初始化终端数据
	 * 
	 */
	public void initTermData() {
		String termId = "Terminal";
		String merchName = "EMV LIBRARY";
		TerminalFixData termData = new TerminalFixData();

		// The terminal and merchant IDs are ASCII digits given in hex form, 8 and 15 bytes,
		// matching the fixed widths in saveTermData.
		byte[] termidData = BytesUtil.hexString2Bytes("3132333435363738");
		byte[] merName = merchName.getBytes();
		byte[] merchidData = BytesUtil.hexString2Bytes("303030303030303030303030303030");
		byte[] termcap = new byte[] { (byte) 0xE0, (byte) 0xF1, (byte) 0xC8 };
		byte[] exCap = new byte[] { (byte) 0x60, 0x00, (byte) 0xF0, (byte) 0xA0, (byte) 0x01 };
		byte[] termSerial = termId.getBytes();

		termData.setMerchName(merName);
		termData.setMerchId(merchidData);
		termData.setTermId(termidData);
		termData.setSupportSM((byte) 1);
		termData.setTerminalType((byte) 0x22);
		termData.setCapability(termcap);
		termData.setExCapability(exCap);
		termData.setCapTransType((byte) 0x02);
		termData.setForceOnline((byte) 0x00); // 允许脱机ARPC

		termData.setGetDataPIN((byte) 0x01);
		termData.setSurportPSESel((byte) 0x01);
		termData.setECTSI((byte) 0x01);
		termData.setEC_TermLimitCheck((byte) 0x01); // 终端电子现金余额是否请求
		termData.setIFDSerialNum(termSerial);
		termData.setTransTypeValue((byte) 0x00);
		termData.setSupportAdvices((byte) 0x01);
		termData.setBatchCapture((byte) 0x01); // 滚动脱机交易日志
		this.saveTermData(termData, true);
	}

	/**
	 * set terminal data
	 * 
	 * @param termData
	 * @return
	 */
	public int setTermData(TerminalFixData termData) {
		return this.saveTermData(termData, true);
	}

	/**
	 * set terminal data to memory
	 * 
	 * @param termData
	 * @return
	 */
	public int setTermDataToMemory(TerminalFixData termData) {
		return this.saveTermData(termData, false);
	}

	/**
	 * set terminal data
	 * 
	 * @param termData
	 * @param isSaved
	 *            if saved data in Flash
	 * @return
	 */
	private int saveTermData(TerminalFixData termData, boolean isSaved) {
		int ret;
		byte[] outBuf = new byte[400];
		byte[] mechantName = termData.getMerchName();
		byte[] merchantId = termData.getMerchId();
		byte[] terId = termData.getTermId();
		byte[] ifdserialnum = termData.getIFDSerialNum();
		byte QuickEmvFlag = termData.getSupportSM();
		byte TermType = termData.getTerminalType();

		// Fixed-width layout that loadTermData reads back: 256 + 15 + 8 + 1 + 1 + 3 + 5 + 6 + 8 +
		// 3 = 306 bytes. Capability and extra capability are not padded, so they must already be 3
		// and 5 bytes.
		byte[] inBuf = BytesUtil.mergeBytes(Arrays.copyOf(mechantName, 256), Arrays.copyOf(merchantId, 15),
				Arrays.copyOf(terId, 8), new byte[] { QuickEmvFlag }, new byte[] { TermType }, termData.getCapability(),
				termData.getExCapability(),
				new byte[] {
						termData.getCapTransType(), termData.getForceOnline(), termData.getGetDataPIN(),
						termData.getSurportPSESel(), termData.getECTSI(), termData.getEC_TermLimitCheck() },
				Arrays.copyOf(ifdserialnum, 8),
				new byte[] {
						termData.getTransTypeValue(), termData.getSupportAdvices(), termData.getBatchCapture() });

		// 0x07 stores to flash; 0x0F changes only the in-memory copy.
		byte commandByte = (isSaved ? (byte) 0x07 : (byte) 0x0F);
		ret = spComm.packetComm((byte) 0x13, commandByte, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(BytesUtil.subBytes(outBuf, 0, 4));
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * get terminal data
	 * 
	 * @param termData
	 * @return
	 */
	public int getTermData(TerminalFixData termData) {
		return this.loadTermData(termData, true);
	}

	/**
	 * get terminal data from memory
	 * 
	 * @param termData
	 * @return
	 */
	public int getTermDataFromMemory(TerminalFixData termData) {
		return this.loadTermData(termData, false);
	}

	/**
	 * get terminal data
	 * 
	 * @param data
	 * @param loadedFromFlash
	 *            if saved data in flash
	 * @return
	 */
	private int loadTermData(TerminalFixData data, boolean loadedFromFlash) {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[400];

		// 0x0A reads the flash copy and 0x10 reads the in-memory copy, mirroring the two save
		// commands.
		byte commandByte = (loadedFromFlash ? (byte) 0x0A : (byte) 0x10);
		ret = spComm.packetComm((byte) 0x13, commandByte, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 310) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		int curLen = 4;
		data.setMerchName(BytesUtil.subBytes(outBuf, curLen, 256));
		curLen += 256;
		data.setMerchId(BytesUtil.subBytes(outBuf, curLen, 15));
		curLen += 15;
		data.setTermId(BytesUtil.subBytes(outBuf, curLen, 8));
		curLen += 8;
		data.setSupportSM(outBuf[curLen++]);
		data.setTerminalType(outBuf[curLen++]);
		data.setCapability(BytesUtil.subBytes(outBuf, curLen, 3));
		curLen += 3;
		data.setExCapability(BytesUtil.subBytes(outBuf, curLen, 5));
		curLen += 5;
		data.setCapTransType(outBuf[curLen++]);
		data.setForceOnline(outBuf[curLen++]);
		data.setGetDataPIN(outBuf[curLen++]);
		data.setSurportPSESel(outBuf[curLen++]);
		data.setECTSI(outBuf[curLen++]);
		data.setEC_TermLimitCheck(outBuf[curLen++]);
		data.setIFDSerialNum(BytesUtil.subBytes(outBuf, curLen, 8));
		curLen += 8;
		data.setTransTypeValue(outBuf[curLen++]);
		data.setSupportAdvices(outBuf[curLen++]);
		data.setBatchCapture(outBuf[curLen++]);
		return 0;

	}

	/**
	 * Initialize the TLV data
	 * 
	 * @return
	 */
	public int initTLV() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x09, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * Initialize the emv library, such as AID, public key, anti-fraud data, etc. must be called correctly before trustee
	 * 
	 * @return
	 */
	public int initEmvLib() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x13, (byte) 0x08, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * Application selection
	 * 
	 * @param RemoveAidFlag  Remove Aid flag
	 * @param TransType  To build the AID list, the value is 0 for normal transactions, and 1 for inquiry information needed to read the card information (push or CLASS B)
	 * @param candidate  List of candidates to return
	 * 
	 * @return
	 */
	public int startAppSelection(int RemoveAidFlag, int TransType, List candidate) {
		int ret;
		// Any flag or type value above 255 keeps only its low byte.
		byte[] inBuf = new byte[2];
		inBuf[0] = (byte) RemoveAidFlag;
		inBuf[1] = (byte) TransType;

		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x02, (byte) 0x2F, inBuf, inBuf.length, outBuf, 30000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		// parse candidate list
		parseCandidateList(outBuf, candidate);

		return 0;

	}

	/**
	 * final select the application which is selected by User
	 * 
	 * @param candidateIndex
	 * @param candidate
	 * @return
	 */
	public int finalSelect(int candidateIndex, List candidate) {
		int ret;
		byte[] inBuf = new byte[1];
		inBuf[0] = (byte) candidateIndex;

		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;

		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			// The candidate list is filled only on failure, so the caller can offer another
			// application.
			parseCandidateList(outBuf, candidate);
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * Each entry is 51 bytes: AID length (1), AID slot (16), name (32), one unused byte, priority
	 * (1). A total length that is not a multiple of 51 adds no entries and returns
	 * ERR_RECVDATA_LEN.
	 */
	private static int parseCandidateList(byte[] outBuf, List candidate) {
		CandidateAppInfo curCandidate;
		int curLen = 4;

		byte[] candlength = BytesUtil.subBytes(outBuf, curLen, 2);
		curLen += 2;

		short candidlistLen = BytesUtil.bytes2Short(candlength);
		if (candidlistLen % 51 != 0) {
			return ERR_RECVDATA_LEN;
		}
		for (int i = 0; i < (int) (candidlistLen / 51); i++) {
			curCandidate = new CandidateAppInfo();

			// Parse aid length
			int retLen = outBuf[curLen++] & 0xFF;
			// Only the stated AID length is kept, but the cursor moves past the whole 16-byte
			// slot.
			byte[] candAID = BytesUtil.subBytes(outBuf, curLen, retLen);
			curLen += 16;
			curCandidate.setAid(candAID);

			byte[] name = BytesUtil.subBytes(outBuf, curLen, 32);
			curLen += 32;
			curCandidate.setAppName(name);

			curLen++; // Skip one byte

			byte prt = outBuf[curLen];
			curLen++;
			curCandidate.setPriority(prt);
			candidate.add(curCandidate);
		}
		return 0;
	}

	/**
	 * Process application selection sequence: 1.startAppSelection 2. getProcOption 3. startApplication
	 * 
	 * @param startAppData
	 * @param candidate
	 * @return
	 */
	public int getProcOption(StartAppData startAppData, List candidate) {
		int ret;

		// The amounts go out as 4-byte ints from int2Bytes; date and time are sent as supplied,
		// unpadded.
		byte[] inBuf = BytesUtil.mergeBytes(startAppData.getPosSer(),
				BytesUtil.int2Bytes(startAppData.getTransAmt()),
				BytesUtil.int2Bytes(startAppData.getOtherAmt()),
				startAppData.getTransDate(),
				startAppData.getTransTime(),
				new byte[] { startAppData.getTransType() });
		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x05, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			parseCandidateList(outBuf, candidate);
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * Start handling
	 * 
	 * @return
	 */
	public int startApplication(int procedureIndex, StartAppData startAppData, List candidate) {
		int ret;

		// Same body as getProcOption, preceded by the one-byte index of the chosen procedure.
		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { (byte) procedureIndex },
				startAppData.getPosSer(),
				BytesUtil.int2Bytes(startAppData.getTransAmt()),
				BytesUtil.int2Bytes(startAppData.getOtherAmt()),
				startAppData.getTransDate(),
				startAppData.getTransTime(),
				new byte[] { startAppData.getTransType() });

		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x03, (byte) 0x2F, inBuf, inBuf.length, outBuf, 20000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			parseCandidateList(outBuf, candidate);
			return ret - 8000;

		}

		return 0;
	}

	/**
	 * read all card data
	 * 
	 * @return
	 */
	public int readAppData() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x06, (byte) 0x2F, inBuf, inBuf.length, outBuf, 30000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * Offline data authentication (CDA/SDA)
	 * 
	 * @return
	 */
	public int offlineDataAuth() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x07, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;

	}

	/**
	 * terminal risk management
	 * 
	 * @param isManualCard
	 *            is terminal inputed manual
	 * @return
	 */
	public int terminalRiskManage(boolean isManualCard) {
		int ret;
		byte[] inBuf = new byte[1];
		// One flag byte, 1 for manually entered card data and 0 otherwise.
		if (isManualCard) {
			inBuf[0] = 1;
		} else {
			inBuf[0] = 0;
		}

		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x0A, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		// Only the transport result is checked; the kernel status is not read, so this returns 0
		// whenever the exchange completes.
		return 0;

	}

	/**
	 * Processing restrictions
	 * 
	 * @return
	 */
	public int processRestrict() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x08, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		// Like terminalRiskManage, this ignores the kernel status and returns 0 whenever the
		// exchange completes.
		return 0;

	}

	/**
	 * 
	 * @param isPrompt
	 *            if prompt user is true,must be set to false,else set true.
	 * @param cvmTypeByte
	 * @param pinBlock
	 *            if prompt user is false,must be pass encrypted pin into this param.
	 * 
	 * @return if >=0, CVM RESULT value is returned
	 */
	public int cardHolderValidate(int isPrompt, int cvmTypeByte, BytesArray pinBlock) {
		int ret;
		byte[] inBuf = new byte[2];
		inBuf[0] = (byte) isPrompt;
		inBuf[1] = (byte) cvmTypeByte;

		// Transport PIN ciphertext to kernel
		byte[] cardData;
		if (pinBlock.getData() == null || pinBlock.getData().length == 0) {
			// With no PIN block a third byte of zero is sent as an empty length, keeping the
			// layout fixed.
			cardData = Arrays.copyOf(inBuf, 3);
		} else {
			cardData = BytesUtil.mergeBytes(inBuf, new byte[] { (byte) pinBlock.getData().length }, pinBlock.getData());
		}

		byte[] outBuf = new byte[256];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x09, (byte) 0x2F, cardData, cardData.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int retVal = BytesUtil.bytes2Int(outBuf);

		// The byte at offset 8 holds the length of the data that follows it
		byte[] resp = BytesUtil.subBytes(outBuf, 4, (outBuf[8] & 0xFF) + 5);

		pinBlock.setData(resp);
		// Non-negative values are CVM results and are returned unchanged; only negative statuses
		// are shifted by -8000.
		if (retVal >= 0) {
			return retVal;
		} else {
			return retVal - 8000;
		}

	}

	/**
	 * Terminal action analysis
	 * 
	 * @return
	 */
	public int actionAnalysis() {
		int ret;
		byte[] respData = new byte[1];
		respData[0] = 0;
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x0B, (byte) 0x2F, respData, respData.length, outBuf, 20000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * 
	 * @param isOnline
	 *            (0:online authentication successful or 1: online authentication failed or 2: online authentication failed transaction termination)
	 * @param romData
	 *            tag_8A data
	 * @param hostResp
	 *            external authentication data
	 * @param iccRespData
	 * @param ICCScript
	 *            script
	 * @param authGenAC
	 * @return 0 on success, otherwise an error code
	 */
	public int onlineFollowProc(int isOnline, byte[] romData, byte[] hostResp, byte[] iccRespData, byte[] ICCScript,
			BytesArray authGenAC) {
		int ret;

		byte[] resp = romData;
		byte[] arqc, scr, tsh;

		byte[] tmp = new byte[2];
		if ((resp == null) || (resp.length == 0)) {
			// An empty or null response code is replaced by two zero bytes, so this field is
			// always present.
			resp = tmp;
		}

		int hostrespLen, iccrespLen, scrLen;
		hostrespLen = (hostResp == null) ? 0 : hostResp.length;

		iccrespLen = (iccRespData == null) ? 0 : iccRespData.length;

		scrLen = (ICCScript == null) ? 0 : ICCScript.length;

		arqc = new byte[] { (byte) isOnline };
		tsh = BytesUtil.short2Bytes((short) scrLen);
		scr = ICCScript;
		if (scrLen == 0) {
			scr = new byte[0];
		}
		// Layout: result byte, response code, one-byte host length and data, one-byte ICC length
		// and data, two-byte script length and script. Host and ICC data longer than 255 bytes
		// would not fit their length byte.
		byte[] inBuf = BytesUtil.mergeBytes(
				arqc,
				resp,
				new byte[] { (byte) hostrespLen },
				hostrespLen == 0 ? new byte[0] : hostResp,
				new byte[] { (byte) iccrespLen },
				iccrespLen == 0 ? new byte[0] : iccRespData,
				tsh,
				scr);
		byte[] outBuf = new byte[1024];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x0C, (byte) 0x2F, inBuf, inBuf.length, outBuf, 20000);
		if (ret < 0) {
			return ret;
		}
		int parse_ret = BytesUtil.bytes2Int(outBuf);
		// data length
		short authrThlen = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, 4, 2));
		// authGenAC is filled before the status is checked, so it can carry data even when an
		// error is returned.
		if (authrThlen > 0) {
			authGenAC.setData(BytesUtil.subBytes(outBuf, 6, authrThlen));
		}
		if (parse_ret != 0) {
			return parse_ret - 8000;
		}
		return 0;

	}

	/**
	 * get Card log record count
	 * 
	 * @param type
	 *            sources:LOGTYPE_TRANSLOG,LOGTYPE_LOADLOG,LOGTYPE_EC_BALANCE
	 * @return
	 */
	public int getCardlogItemNum(int type) {
		int ret;
		final int TAG_TRANSLOGNUM = 0x9F4D;
		final int TAG_LOADLOGNUM = 0xDF4D;
		int num = 0;
		// Only LOGTYPE_TRANSLOG selects 9F4D; every other type, including LOGTYPE_EC_BALANCE,
		// reads DF4D.
		int tag = TAG_LOADLOGNUM;
		if (type == EmvL2.LOGTYPE_TRANSLOG) {
			tag = TAG_TRANSLOGNUM;
		}
		BytesArray data = new BytesArray();
		ret = getTLVData(tag, data);
		// Any failure or unexpected length gives 0 records; only the second byte of the 2-byte
		// value is used as the count.
		if (ret == 0 && data.getData() != null && 2 == data.getData().length) {
			num = data.getData()[1] & 0xFF;
		}
		return num;
	}

	/**
	 * get log record data
	 * 
	 * @param type
	 *            sources:LOGTYPE_TRANSLOG,LOGTYPE_LOADLOG,LOGTYPE_EC_BALANCE
	 * @param index
	 *            record index
	 * @param data
	 * @return
	 */
	public int getCardlogIteminfo(int type, int index, BytesArray data) {
		int ret;
		byte[] inBuf = new byte[2];
		// Index and type are each sent as one byte.
		inBuf[0] = (byte) index;
		inBuf[1] = (byte) type;

		byte[] outBuf = new byte[300];
		ret = spComm.packetComm((byte) 0x13, (byte) 0x05, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 6) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		int length = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, 4, 2));
		data.setData(BytesUtil.subBytes(outBuf, 6, length));
		return 0;
	}

	/**
	 * get log format
	 * 
	 * @param type log facility type:LOGTYPE_TRANSLOG,LOGTYPE_LOADLOG,LOGTYPE_EC_BALANCE
	 * @param data
	 * @return
	 */
	public int getCardlogFormat(int type, BytesArray data) {
		int ret;

		byte[] inBuf = new byte[1];
		inBuf[0] = (byte) type;

		byte[] outBuf = new byte[300];
		ret = spComm.packetComm((byte) 0x13, (byte) 0x06, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 6) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		// The fourth byte to the fifth byte
		int length = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, 4, 2));
		data.setData(BytesUtil.subBytes(outBuf, 6, length));
		return 0;
	}

	/**
	 * Inquiry data list
	 * 
	 * @param arrtags
	 *            tag list
	 * @param dataList
	 *            data list
	 * @return
	 */
	public int getTLVDataEx(int[] arrtags, BytesArray dataList) {
		byte[][] tags = new byte[arrtags.length][];
		for (int i = 0; i < arrtags.length; i++) {
			if (arrtags[i] < 0x100) {
				tags[i] = new byte[1];
				tags[i][0] = (byte) arrtags[i];
			} else {
				short shorttag = (short) arrtags[i];				
				tags[i] = BytesUtil.short2Bytes(shorttag);
			}
		}
		return getTLVDataEx(tags, dataList);
	}

	/**
	 * Inquiry data list
	 * 
	 * @param arrTags
	 *            tag list
	 * @param dataList
	 *            data list
	 * @return
	 */
	public int getTLVDataEx(byte[][] arrTags, BytesArray dataList) {
		int ret;
		int cunLen = 0;
		// One count byte, then 2 bytes per tag; one-byte tags are padded with a trailing zero. The
		// count byte allows at most 255 tags.
		byte[] inBuf = new byte[1 + (arrTags.length << 1)];
		inBuf[cunLen++] = (byte) arrTags.length;
		for (int k = 0; k < arrTags.length; k++) {
			System.arraycopy(Arrays.copyOf(arrTags[k], 2), 0, inBuf, cunLen, 2);
			cunLen += 2;
		}

		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x13, (byte) 0x0E, (byte) 0x2F, inBuf, cunLen, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 6) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		int length = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, 4, 2));
		if (length > 0) {
      		dataList.setData(BytesUtil.subBytes(outBuf, 6, length));		
		}else{
			// An empty result becomes a zero-length array rather than leaving the previous data in
			// place.
			dataList.setData(new byte[0]);
		}
		return 0;

	}

	public int getCardData(int tag, BytesArray value) {
		int ret;
		byte[] tagBuf;

		// tag1,tag2
		if (tag < 0x100) {
			tagBuf = new byte[1];
			tagBuf[0] = (byte) tag;
		} else {
			short shortTag = (short) tag;
			tagBuf = BytesUtil.short2Bytes(shortTag);
		}

		ret = getCardData(tagBuf, value);
		return ret;

	}

	/**
	 * Query IC Card Read Tag Data
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public int getCardData(byte[] tag, BytesArray value) {
		int ret;
		// Tag padded to 2 bytes as in getTLVData; this reads the data taken from the card rather
		// than the kernel's data store.
		byte[] inBuf = Arrays.copyOf(tag, 2);
		byte[] outBuf = new byte[300];
		ret = spComm.packetComm((byte) 0x15, (byte) 0x04, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}
		int outLen = ret;
		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 6) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		inBuf = BytesUtil.subBytes(outBuf, 4, 2);
		ret = BytesUtil.bytes2Short(inBuf);
		value.setData(BytesUtil.subBytes(outBuf, 6, ret));
		return 0;

	}

	/**
	 * Query transaction flags
	 * 
	 * @param value
	 *            8A 00 to determine if it is a reversal
	 * @return
	 */
	public int getTransFlag(BytesArray value) {
		/*
		 * Reversal byte [2]; byte[0] == 01 NoNeed 00 or 02 Need to test if need reversal byte[1] == 01 Reversal 00 Not reversal
		 */
		int ret, outLen;

		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x13, (byte) 0x0C, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 6) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		// Only two flag bytes are returned, as described in the note above.
		value.setData(BytesUtil.subBytes(outBuf, 4, 2));
		return 0;

	}

	/**
	 * set AIDs limit (9F03)
	 * 
	 * @param outcomeParamSet
	 *            outcome parameter set
	 * @param ClssAidList
	 *            AID list
	 * @return
	 */
	public int clss_PreProcess(StartAppData outcomeParamSet, List ClssAidList) {
		int ret;
		byte[] inBuf = BytesUtil.mergeBytes(
				BytesUtil.int2Bytes(outcomeParamSet.getTransAmt()),
				BytesUtil.int2Bytes(outcomeParamSet.getOtherAmt()),
				outcomeParamSet.getPosSer(),
				new byte[] { outcomeParamSet.getTransType() },
				Arrays.copyOf(outcomeParamSet.getTransDate(), 4),
				Arrays.copyOf(outcomeParamSet.getTransTime(), 4),
				new byte[] { (byte) ClssAidList.size() });
		for (int i = 0; i < ClssAidList.size(); i++) {
			// Non-final entries end with two zero bytes; the last ends with the ASCII characters
			// "FF".
			byte[] bEND = new byte[2];
			// The last entry is terminated with "FF"
			if (i == ClssAidList.size() - 1) {
				bEND = new byte[2];
				bEND[0] = 'F';
				bEND[1] = 'F';
			}
			ClssPreProcInfo clssAid = (ClssPreProcInfo) ClssAidList.get(i);

			// Each record: four 4-byte limits, AID padded to 17 bytes, AID length, kernel type,
			// four flag bytes, reader TTQ as supplied, four limit-enable flags, then the 2-byte
			// terminator.
			byte[] temp = BytesUtil.mergeBytes(
					BytesUtil.int2Bytes(clssAid.getTermFLmt()),
					BytesUtil.int2Bytes(clssAid.getRdClssTxnLmt()),
					BytesUtil.int2Bytes(clssAid.getRdCVMLmt()),
					BytesUtil.int2Bytes(clssAid.getRdClssFLmt()),
					Arrays.copyOf(clssAid.getAID(), 17),
					new byte[] { clssAid.getAidLen() },
					new byte[] { clssAid.getKernType() },
					new byte[] { clssAid.getCrypto17Flg() },
					new byte[] { clssAid.getZeroAmtNoAllowed() },
					new byte[] { clssAid.getStatusCheckFlg() },
					clssAid.getReaderTTQ(),
					new byte[] { clssAid.getTermFLmtFlg() },
					new byte[] { clssAid.getRdClssTxnLmtFlg() },
					new byte[] { clssAid.getRdCVMLmtFlg() },
					new byte[] { clssAid.getRdClssFLmtFlg() },
					bEND);
			inBuf = BytesUtil.mergeBytes(inBuf, temp);

		}

		byte[] outBuf = new byte[256];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x01, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != EmvL2.EMV_OK) {
			return ret - 8000;
		}

		return 0;
	}

	public int clss_PreProcessEx(byte[] pAID, byte kernID, StartAppData outcomeParamSet) {
		int ret;
		// The AID is sent unpadded and unprefixed, so its length must be the one the kernel
		// expects.
		byte[] inBuf = BytesUtil.mergeBytes(
				pAID,
				new byte[] { kernID },
				BytesUtil.int2Bytes(outcomeParamSet.getTransAmt()),
				BytesUtil.int2Bytes(outcomeParamSet.getOtherAmt()),
				outcomeParamSet.getPosSer(),
				new byte[] { outcomeParamSet.getTransType() },
				Arrays.copyOf(outcomeParamSet.getTransDate(), 4),
				Arrays.copyOf(outcomeParamSet.getTransTime(), 4));

		byte[] outBuf = new byte[256];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x10, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}

		return 0;
	}

	/**
	 * get result after online
	 * 
	 * @return 0 on success, otherwise an error code
	 */
	public int clss_OnlineFollowProc(int isOnline, byte[] romData, byte[] hostResp, byte[] iccRespData, byte[] ICCScript,
			BytesArray authGenAC) {
		int ret;
		byte[] resp = romData;
		byte[] arqc, scr;
		byte[] tmp = new byte[2];
		if ((resp == null) || (resp.length == 0)) {
			resp = tmp;
		}

		int hostrespLen, iccrespLen, scrLen;
		hostrespLen = (hostResp == null) ? 0 : hostResp.length;
		iccrespLen = (iccRespData == null) ? 0 : iccRespData.length;
		scrLen = (ICCScript == null) ? 0 : ICCScript.length;

		arqc = new byte[] { (byte) isOnline };
		byte[] tsh = BytesUtil.short2Bytes((short) scrLen);
		scr = ICCScript;
		if (scrLen == 0) {
			scr = new byte[0];
		}
		// Same layout as onlineFollowProc, sent with the contactless command 0x0D.
		byte[] inBuf = BytesUtil.mergeBytes(
				arqc,
				resp,
				new byte[] { (byte) hostrespLen },
				hostrespLen == 0 ? new byte[0] : hostResp,
				new byte[] { (byte) iccrespLen },
				iccrespLen == 0 ? new byte[0] : iccRespData,
				tsh,
				scr);
		byte[] outBuf = new byte[1024];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x0D, (byte) 0x2F, inBuf, inBuf.length, outBuf, 20000);
		if (ret < 0) {
			return ret;
		}
		int parse_ret = BytesUtil.bytes2Int(outBuf);
		// load length
		short authrThlen = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, 4, 2));
		if (authrThlen > 0) {
			authGenAC.setData(BytesUtil.subBytes(outBuf, 6, authrThlen));
		}
		if (parse_ret != 0) {
			return parse_ret - 8000;
		}
		return 0;
	}

	/**
	 * get final select application ID and candidate application list
	 * 
	 * @param candidate
	 * @return
	 */
	public int clss_getProcOption(List candidate) {
		int ret;

		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x14, (byte) 0x0E, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			parseCandidateList(outBuf, candidate);
			return ret - 8000;
		}

		return 0;
	}

	/**
	 *
	 * <p>
	 * <b>Description</b> 获取CVM类型
	 * </p>
	 * 
	 * @return CVM type, or a negative error code
	 */
	public int clss_getCVMType() {
		int ret;
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];

		ret = spComm.packetComm((byte) 0x14, (byte) 0x0F, (byte) 0x2F, inBuf, inBuf.length, outBuf, 5 * 1000);
		if (ret < 0) {
			return ret;
		}

		// The status is returned raw as the CVM type, for example RD_CVM_SIG, without the -8000
		// shift.
		return ret = BytesUtil.bytes2Int(outBuf);
	}

	/**
	 * get the number of AID in the terminal
	 * 
	 * @param AID
	 * @return
	 */
	public int getClssAidNum(byte[] AID) {
		int ret;

		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { (byte) AID.length }, AID);
		byte[] outBuf = new byte[256];
		ret = spComm.packetComm((byte) 0x11, (byte) 0x05, (byte) 0x2F, inBuf, inBuf.length, outBuf, 10000);
		if (ret < 0) {
			return ret;
		}

		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		} else if (outLen < 5) {
			return EmvL2.ERR_RECVDATA_LEN;
		}
		// The count is one unsigned byte at offset 4.
		return outBuf[4] & 0xff;

	}

	/**
	 * get Clss AID parameters
	 * 
	 * @param AID
	 * @param aidAll
	 * @return
	 */
	public int getClssAid(byte[] AID, List aidAll) {
		int ret;

		byte[] inBuf = BytesUtil.mergeBytes(new byte[] { (byte) AID.length }, AID);
		byte[] outBuf = new byte[2048];
		ret = spComm.packetComm((byte) 0x11, (byte) 0x06, (byte) 0x2F, inBuf, inBuf.length, outBuf, 20000);
		if (ret < 0) {
			return ret;
		}

		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return ret - 8000;
		}
		ClssAidInfo curAid;
		int curLen = 4;
		// Parse aid length
		int retLen;
		// Records are 38 bytes: AID length (1), AID slot (16), five 4-byte values (20), status
		// check (1). A remainder means a cut-off response, and nothing is added to the list.
		int tmplen = outLen - 4;
		int candlistLen = tmplen / 38;
		if (tmplen % 38 != 0) {
			return EmvL2.ERR_RECVDATA_LEN;
		}

		for (int i = 0; i < candlistLen; i++) {
			curAid = new ClssAidInfo();

			retLen = outBuf[curLen++] & 0xFF;
			curAid.setAID_length((byte) retLen);
			curAid.setAID(BytesUtil.subBytes(outBuf, curLen, retLen));
			curLen += 16;

			curAid.setFloorLimit(BytesUtil.subBytes(outBuf, curLen, 4));
			curLen += 4;
			curAid.setRFCVMLimit(BytesUtil.subBytes(outBuf, curLen, 4));
			curLen += 4;
			curAid.setRFOfflineLimit(BytesUtil.subBytes(outBuf, curLen, 4));
			curLen += 4;
			curAid.setRFTransLimit(BytesUtil.subBytes(outBuf, curLen, 4));
			curLen += 4;
			curAid.setTransProp(BytesUtil.subBytes(outBuf, curLen, 4));
			curLen += 4;
			curAid.setStatusCheck(outBuf[curLen++]);
			aidAll.add(curAid);
		}

		return 0;

	}

	/**
	 * get APDU analog log
	 * 
	 * @return
	 */
	public String getApduTraceLog() {
		int ret;

		// Each trace entry starts with the marker byte for ASCII 'R' (card read) or 'W' (card
		// write).
		byte RD = 0x52;
		byte WR = 0x57;
		String outstr = "";
		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[4060];
		ret = spComm.packetComm((byte) 0x15, (byte) 0x05, (byte) 0x2F, inBuf, inBuf.length, outBuf, 30000);
		if (ret < 0) {
			return "";
		}

		int outLen = ret;

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			return "";
		}

		// Start parsing
		int curLen = 6;
		while (curLen < outLen) {

			if (RD == outBuf[curLen++]) {
				outstr += "RD:";
			} else if (WR == outBuf[curLen - 1]) {
				outstr += "WR:";
			} else {
				// Shouldn't run here
				return outstr;
			}
			// two-byte length
			short datalen = BytesUtil.bytes2Short(BytesUtil.subBytes(outBuf, curLen, 2));
			curLen += 2;

			byte[] cmddata = BytesUtil.subBytes(outBuf, curLen, datalen);
			curLen += datalen;
			outstr += BytesUtil.bytes2HexString(cmddata);
			outstr += "\r\n";
		}

		return outstr;
	}

	/**
	 * Get the card number SFI value. The return value is 2 bytes. The high byte is SFI. The low byte is Off
	 * 
	 * @return
	 */
	public int getPanSFI(BytesArray SFI) {

		byte[] inBuf = new byte[0];
		byte[] outBuf = new byte[256];
		int ret = spComm.packetComm((byte) 0x13, (byte) 0x11, (byte) 0x2F, inBuf, inBuf.length, outBuf, 3000);
		if (ret < 0) {
			return ret;
		}

		ret = BytesUtil.bytes2Int(outBuf);
		if (ret != 0) {
			// Unlike other commands, the kernel status is returned without the -8000 shift.
			return ret;
		}
		SFI.setData(BytesUtil.subBytes(outBuf, 4, 2));
		return 0;
	}



}
