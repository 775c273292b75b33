package com.zalmevik.pos.emv;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * EMV模块调用接口
 *
 *
 */
public class EmvL2 {
	/**
	 * Maps error codes to display text; codes with no entry fall back to a generic message built
	 * in getCommErrorString.
	 */
	private static final LinkedHashMap comErrorCode2string = new EmvErrorMessages();
	private static String TAG = EmvL2.class.getSimpleName();
	// Module version
	private String moduleVersion = "";
	/*module comm interface*/
	private SPComm spComm = null;
	private ApkMng apkMng = new ApkMng();
	/*return flags*/
	// EMV Data operation succeeded
	public static final int EMV_OK = 0;
	// EMV BASE
	public static final int ERR_EMV_BASE = -8000;
	// The response value of the card contains a warning, and after the flow is completed, a Transaction-refusal arrangement is performed
	public static final int ERR_EMVRSP = ERR_EMV_BASE -1;/*EMV内核返回错误*/
	// Application blocked, please replace the application
	public static final int ERR_APPBLOCK = ERR_EMV_BASE -2;/*卡片应用被锁*/
	// There is no matching application, please replace the application
	public static final int ERR_NOAPP = ERR_EMV_BASE -3;/*未找到可用应用*/
	// user canceled ,please replace the application or terminated
	public static final int ERR_USERCANCEL = ERR_EMV_BASE -4;/*用户取消*/
	// input timeout,please replace the application or terminated
	public static final int ERR_TIMEOUT = ERR_EMV_BASE -5;/*处理超时*/
	// Data problem recovery processing (please replace the application or terminate the end)
	public static final int ERR_EMVDATA = ERR_EMV_BASE -6;/*采集数据遗漏/缺失*/
	// card not accepted
	public static final int ERR_NOTACCEPT = ERR_EMV_BASE -7;/*交易不被接受*/
	// The received response data TC in GENAC is denied, please replace the application or terminate the end
	public static final int ERR_EMVDENIAL = ERR_EMV_BASE -8;/*交易终止*/
	// The card does not have an Issuer Public Key, the transaction cannot be performed with an Integrated Circuit Card, and the Card should be replaced
	public static final int ERR_KEYEXP = ERR_EMV_BASE -9;/*公钥过期*/
	// The terminal does not support the PIN verification of the card, and the application needs to be replaced or the transaction needs to be terminated
	public static final int ERR_NOPINPAD = ERR_EMV_BASE - 10;/*无密码键盘*/
	// No password verification, cannot continue
	public static final int ERR_NOPIN = ERR_EMV_BASE - 11;/*无需输入PIN*/
	// CAPK check value error
	public static final int ERR_CAPKCHECKSUM = ERR_EMV_BASE - 12;/*CA公钥校验值错误*/
	// Data not found, returned 0 if read normally
	public static final int ERR_NOTFOUND = ERR_EMV_BASE - 13;/*未找到数据/参数*/
	// No data found, after normally reading 0, should also check whether the data exists, if not, report this error
	public static final int ERR_NODATA = ERR_EMV_BASE - 14;/*无数据*/
	// Data overflow, currently only used when storing data
	public static final int ERR_OVERFLOW = ERR_EMV_BASE - 15;/*参数/数据长度超出最大值*/
	// No transaction log found
	public static final int ERR_NOTRANSLOG = ERR_EMV_BASE - 16;/*未找到交易记录*/
	// No corresponding record found
	public static final int ERR_NORECORD = ERR_EMV_BASE - 17;/*未找到交易记录(文件结束)*/
	// No log in the log
	public static final int ERR_NOLOGITEM = ERR_EMV_BASE - 18;/*交易记录格式错误(指定项不存在)*/
	// Integrated Circuit Card reset failed
	public static final int ERR_ICCRESET = ERR_EMV_BASE - 19;/*IC卡复位错误*/
	// Sending integrated circuit card APDU failed
	public static final int ERR_ICCCMD = ERR_EMV_BASE - 20;/*IC卡指令响应错误*/
	// The Integrated Circuit Card is locked
	public static final int ERR_ICCBLOCK = ERR_EMV_BASE - 21;/*IC卡已锁*/
	// No Record Integrated Circuit Card
	public static final int ERR_ICCNORECORD = ERR_EMV_BASE - 22;/*IC卡未找到交易记录*/
	// A card that returns a status of 6985 after Genac1
	public static final int ERR_GENAC1_6985 = ERR_EMV_BASE - 23;/*GENAC1返回6985*/
	// The card that triggered the forced contact suggests the application to re-initiate the contact
	public static final int ERR_USECONTACT = ERR_EMV_BASE - 24;/*需要使用接触(非接EMV)*/
	// Application Expired
	public static final int ERR_APPEXP = ERR_EMV_BASE - 25;/*应用过期*/
	// Application in blacklist
	public static final int ERR_BLACKLIST = ERR_EMV_BASE - 26;/*卡号列入黑名单*/
	// The card returned an unsuccessful response using the GPO
	public static final int ERR_GPORSP = ERR_EMV_BASE - 27;/*GPO响应错误*/
	// Transactions exceed the max allowed
	public static final int ERR_TRANSEXCEEDED = ERR_EMV_BASE - 28;/*非接触式交易金额超出限制值*/
	// Suggest re-initializing the card with the disk
	public static final int ERR_USEMAG = ERR_EMV_BASE - 29;/*需要使用磁条卡（非接触式EMV)*/
	// fDDA or CDA failed
	public static final int ERR_FDDAFAIL = ERR_EMV_BASE - 30;/*FDDA失败*/
	// Applications are rejected, can switch to the next application
	public static final int ERR_APPNEXT = ERR_EMV_BASE - 31;/*需要选择下一个应用*/
	// Applications are rejected and are the last application
	public static final int ERR_LASTRECORD = ERR_EMV_BASE - 32;/*文件的最后一条记录*/
	// Authentication failed
	public static final int ERR_AUTHFAIL = ERR_EMV_BASE - 33;/*脱机数据认证未完成*/
	// Request a network transaction
	public static final int ERR_ONLINE_REQ = ERR_EMV_BASE - 34;/*需要并生成联机请求包*/
	// The last available application is rejected and needs to be exited
	public static final int ERR_LASTRECORD_APPEXP = ERR_EMV_BASE - 35;/*最后一条记录应用过期 (非接触式EMV)*/
	// GPO returns 6985
	public static final int ERR_GPORSP_6985 = ERR_EMV_BASE - 36;/*GPO返回6985*/
	// The PIN entered more than 3 times, the password is locked
	public static final int ERR_PINBLOCK = ERR_EMV_BASE - 38;/*PIN已锁*/
	// Have data
	public static final int EMV_DATA_EXIST = ERR_EMV_BASE - 40;/*数据已经存在*/
	// File error
	public static final int EMV_FILE_ERR = ERR_EMV_BASE - 41;/*文件删除失败*/
	// Has the maximum amount been reached, no need to add, the instruction is terminated
	public static final int ERR_NUM_EXCEED = ERR_EMV_BASE - 42;/*数据量超过最大*/
	// error parameters
	public static final int ERROR_PARAM = ERR_EMV_BASE - 43;
	// Forced contact card, you must select contact
	public static final int ERR_USEIC = ERR_EMV_BASE - 44;
	// fail
	public static final int ERROR_FAILED = ERR_EMV_BASE - 45;
	// The transaction amount is zero (network processing)
	public static final int ERROR_AMT_ZERO = ERR_EMV_BASE - 47;/*交易金额为0*/
	// In QPboc (MChip mode), additional processing (issuer script) is required
	public static final int ERR_TC_QPBOC = ERR_EMV_BASE - 48;/*TC*/
	// In QPboc (MChip mode), issuer authentication is required
	public static final int ERR_ARQC_QPBOC = ERR_EMV_BASE - 49;/*ARQC*/
	// In QPboc (MChip mode), the GenAC response value is AAC, Transaction denied
	public static final int ERR_AAC_QPBOC = ERR_EMV_BASE - 50;/*AAC*/
	// Non-QPBOC card, more than floor limit, E-cash transaction is performed. A failure will be reported if the EC line is full. Deal with contact
	public static final int ERR_EC_ONLINE_REQ = ERR_EMV_BASE - 51;/*POS必须联机*/
	// pboc clss card checked
	public static final int ERR_CL_PBOC = ERR_EMV_BASE - 52;/*非接触读卡错误*/
	// Define a new error return code based on the SPComm operation
	public static final int ERR_EMV_OFFSET = ERR_EMV_BASE - 500;
	public static final int ERR_RECVDATA_LEN = ERR_EMV_OFFSET -1;
	public static final int ERR_ICC_MUTI_COLLISION = ERR_EMV_OFFSET-2;
	public static final int ERR_TERMINIATE = ERR_EMV_OFFSET-3;


	/*CVM types*/
	// Online PIN verification
	public static final int CVM_ONLINE_PIN = 0x01;/*联机PIN*/
	// Offline PIN verification
	public static final int CVM_OFFLINE_PIN = 0x02;/*脱机PIN*/
	// The POS terminal processes certificate verification
	public static final int CVM_PBOC_CERT = 0x03;/*PBOC标准电子签名*/
	/*联机结果*/
	// get authenticated
	public static final int ONLINE_APPROVE = 0x00;/*联机批准*/
	// authentication fail
	public static final int ONLINE_FAILED = 0x01;/*联机未完成*/
	// Need a second authentication
	public static final int ONLINE_REFER = 0x02;/*联机认证中心协商*/
	// deny online authentication
	public static final int ONLINE_DENIAL = 0x03;/*联机拒绝*/
	// Online authentication will cause transaction termination
	public static final int ONLINE_ABORT = 0x04;/*终止交易*/
	/*非接触式读卡返回CVM类型*/
	// no CVM
	public static final int RD_CVM_NO = 0x00;/*无需CVM*/
	// Electronic Signature Verification
	public static final int RD_CVM_SIG = 0x10;/*签名*/
	// online authentication
	public static final int RD_CVM_ONLINE_PIN = 0x11;/*联机PIN*/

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

	private static Object lock = EmvL2.class;

	private static String version5810 = "";

	static public String  getCommErrorString(int error) {

		String e = (String)comErrorCode2string.get(error);
		if (e == null) {
			return "" + error;
		}

		return e;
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
		synchronized (lock) {
			if (instance == null) {
				instance = new EmvL2();
				version5810 = instance.get5810Verion();
				Log.d(TAG,"verion5810:"+version5810);
			}

			return instance;
		}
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
	 * 获取存储的应用AID数量
	 *
	 * @return 已存储的应用AID数量
	 */
	public int getAidNum() {
		int retVal = 0;
		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x0d, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 7) {
			return ERR_RECVDATA_LEN;
		}

		return ackData[5] & 0xFF;
	}

	/**
	 * 获取已存储的黑名单公钥数量
	 *
	 * @return 已存储的黑名单公钥数量
	 */
	public int getIPKNum() {
		int retVal = 0;
		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm(	(byte) 0x13, (byte) 0x0d, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 7) {
			return ERR_RECVDATA_LEN;
		}

		return ackData[6] & 0xFF;
	}

	/**
	 * 添加公钥
	 *
	 * @param capk      公钥参数
	 * @return (0 :操作成功,其它：错误码)
	 */
	public int addCAPKey(EmvCapk capk) {
		int retVal = 0;

		byte lenPK = (byte) capk.getLengthOfCAPKModulus();
		byte modulus[] = capk.getCAPKModulus();
		modulus = Arrays.copyOf(modulus, 248);
		byte lenExp = (byte) capk.getLengthOfCAPKExponent();
		byte exponent[] = capk.getCAPKExponent();
		exponent = Arrays.copyOf(exponent, 3);

		byte reqData[] = BytesUtil.mergeBytes(capk.getRID(),
				new byte[]{capk.getCA_PKIndex(), capk.getCA_HashAlgoIndicator(), capk.getCA_PKAlgoIndicator(), lenPK},
				modulus, new byte[]{lenExp}, exponent, capk.getCAPKExpDate(), Arrays.copyOf(capk.getChecksumHash(), 32));

		byte ackData[] = new byte[256];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm(	(byte) 0x10, (byte) 0x01, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		byte[] errCode = BytesUtil.subBytes(ackData, 0, 4);
		retVal = BytesUtil.bytes2Int(errCode);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}

	/**
	 * 根据id获取指定公钥
	 *
	 * @param id     指定公钥store_ID
	 * @param capk   返回查询到的公钥参数
	 * @return (0 :操作成功,其它：错误码)
	 */
	public int getCAPKey(int id, EmvCapk capk) {
		int retVal = 0;

		byte reqData[] = new byte[]{(byte)id};
		
		byte ackData[] = new byte[400];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x10, (byte) 0x02, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		byte[] errCode = BytesUtil.subBytes(ackData, 0, 4);
		retVal = BytesUtil.bytes2Int(errCode);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 300) {
			return ERR_RECVDATA_LEN;
		}

		capk.setRID(BytesUtil.subBytes(ackData, 4, 5));
		capk.setCA_PKIndex(ackData[9]);
		capk.setCA_HashAlgoIndicator(ackData[10]);
		capk.setCA_PKAlgoIndicator(ackData[11]);
		int len1 = ackData[12] & 0xFF;
		if (len1 > 248) {
			return ERR_RECVDATA_LEN;
		}
		capk.setLengthOfCAPKModulus(len1);
		capk.setCAPKModulus(BytesUtil.subBytes(ackData, 13, len1));
		int len2 = ackData[261] & 0xFF;
		if (len2 > 3) {
			return ERR_RECVDATA_LEN;
		}
		capk.setLengthOfCAPKExponent(len2);
		capk.setCAPKExponent(BytesUtil.subBytes(ackData, 262, len2));
		capk.setCAPKExpDate(BytesUtil.subBytes(ackData, 265, 3));
		
		if (capk.getCA_HashAlgoIndicator() == 1)
		{
			capk.setChecksumHash(BytesUtil.subBytes(ackData, 268, 20));
		}
		else
		{
			capk.setChecksumHash(BytesUtil.subBytes(ackData, 268, 32));
		}

		return retVal;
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
	 * 删除所有已存储的公钥数据
	 *
	 * @return (0 :操作成功,其它：错误码)
	 */
	public int clearAllCAPKey() {
		int retVal = 0;

		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x10, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData,	10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 添加应用 
	 * @param aid  应用参数
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int addAid(AidInfo aid) {
		int retVal = 0;

		byte[] lenAid = new byte[]{aid.getAID_length()};
		byte[] aidTmp = aid.getAID();
		aidTmp = Arrays.copyOf(aidTmp, 16);
		byte[] appSelFlag = new byte[]{aid.getAppSelIndicator(), aid.getTerminalPriority()};
		byte[] termAppVer = Arrays.copyOf(aid.getTermAppVer(), 2);
		byte[] lenTdol = new byte[]{aid.getTDOL_Length()};
		byte[] tdol = aid.getTDOL();
		tdol = Arrays.copyOf(tdol, 40);
		byte[] lenDdol = new byte[]{aid.getDDOL_Length()};
		byte[] ddol = aid.getDDOL();
		ddol = Arrays.copyOf(ddol, 40);
		byte[] targetPer = new byte[]{aid.getMaxTargetPer(), aid.getTargetPer()};
		byte[] floorLimit = aid.getFloorLimit();
		byte[] threshold = aid.getThreshold();
		byte[] tac_default = aid.getTAC_Default();
		byte[] tac_denial = aid.getTAC_Denial();
		byte[] tac_online = aid.getTAC_Online();
		byte[] termType = new byte[]{aid.getTermType()};
		byte[] termCap = Arrays.copyOf(aid.getTermCap(), 3);
		byte[] addTermCap = aid.getAddTermCap();
		byte[] termCountryCode = aid.getTermCountryCode();
		byte[] trnCurrencyCode = aid.getTrnCurrencyCode();
		byte[] trnCurrencyExp = new byte[]{aid.getTrnCurrencyExp()};
		byte[] merCateCode = aid.getMerCateCode();
		byte[] transCateCode = new byte[]{aid.getTransCateCode()};
		byte[] rfChipFloorLim = aid.getEC_TFL();
		byte[] rfCVMLim = aid.getRFCVMLimit();
		byte[] rfOfflineLim = aid.getRFOfflineLimit();
		byte[] rfTransLim = aid.getRFTransLimit();
		byte[] rfTransProp = aid.getTransProp();
		byte[] rfStatusCheck = new byte[]{aid.getStatusCheck()};
		byte[] acquireID = Arrays.copyOf(aid.getAcquirerID(), 6);
		byte[] merchID = Arrays.copyOf(aid.getMerchId(), 15);
		byte[] merchNameLoc = Arrays.copyOf(aid.getMerchName(), 256);
		byte[] termID = Arrays.copyOf(aid.getTermId(), 8);
		byte[] termReferCurrencyCode = aid.getTrnReferCurrencyCode();
		byte[] termReferCurrencyExp = new byte[]{aid.getTrnReferCurrencyExp()};
		byte[] lenRiskManData = new byte[]{aid.getRiskManData_Length()};
		byte[] riskManData = aid.getRiskManData();
		riskManData = Arrays.copyOf(riskManData, 9);

		byte[] reqData = BytesUtil.mergeBytes(
				lenAid,
				aidTmp,
				appSelFlag,
				termAppVer,
				lenTdol,
				tdol,
				lenDdol,
				ddol,
				targetPer,
				floorLimit,
				threshold,
				tac_default,
				tac_denial,
				tac_online,
				termType,
				termCap,
				addTermCap,
				termCountryCode,
				trnCurrencyCode,
				trnCurrencyExp,
				merCateCode,
				transCateCode,
				rfChipFloorLim,
				rfCVMLim,
				rfOfflineLim,
				rfTransLim,
				rfTransProp,
				rfStatusCheck,
				acquireID,
				merchID,
				merchNameLoc,
				termID,
				termReferCurrencyCode,
				termReferCurrencyExp,
				lenRiskManData,
				riskManData
		);

		byte[] ackData = new byte[256];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm(	(byte) 0x11, (byte) 0x01, (byte) 0x2f, reqData, reqLen, ackData,	10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	 * 删除一组已存储的应用
	 * @param  aid
	 * @return (0 :操作成功，其它：错误码)
	 */
	public int delAid(byte aid[]) {
		int retVal = 0;
		
		byte[] lenAid = new byte[]{(byte)aid.length};
		byte reqData[] = BytesUtil.mergeBytes(lenAid, aid);
		int reqLen = reqData.length;
		byte ackData[] = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x11, (byte) 0x03, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 删除所有
	 * @return (0 :操作成功，其他：错误码)
	 */
	public int clearAllAid() {
		int retVal = 0;
		
		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x11, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 添加一条黑名单公钥数据
	 * @param  rid 注册id（5bytes）
	 * @param  cardPanSN 卡号序列号（1bytes）
	 * @param  caPuKeyIndex  公钥索引（1bytes）
	 * @return (0 :操作成功，其它：错误码)
	 */
	public int addIPKRevoke(byte rid[], byte cardPanSN[], int caPuKeyIndex)
	{
		int retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(cardPanSN, new byte[]{(byte)caPuKeyIndex}, rid);
		byte ackData[] = new byte[256];
		int reqLen =reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x12, (byte) 0x01, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 删除一条黑名单公钥数据
	 * @param  rid 注册id (5bytes)
	 * @param  cardPanSN 卡号序列号(1bytes)
	 * @param  caPuKeyIndex 公钥存储位置(1bytes)
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int delIPKRevoke(byte rid[], byte cardPanSN[], int caPuKeyIndex) {
		int retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(cardPanSN, new byte[]{(byte)caPuKeyIndex}, rid);
		byte ackData[] = new byte[256];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x12, (byte) 0x02, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 获取一组指定的黑名单公钥数据
	 * @param id 公钥存储编号(1bytes)
	 * @param cerinfo 查询到的黑名单信息
	 * @return 返回操作结果(0 : 操作成功； 其它：错误码)
	 */
	public int getIPKRevoke(int id, CertInfo cerinfo)
	{
		int retVal = 0;
		
		byte reqData[] = new byte[]{(byte)id};
		byte ackData[] = new byte[400];
		int reqLen =reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x12, (byte) 0x03, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		byte[] errCode = BytesUtil.subBytes(ackData, 0, 4);
		retVal = BytesUtil.bytes2Int(errCode);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen >= 13) {
			cerinfo.setRid(BytesUtil.subBytes(ackData, 4, 5));
			cerinfo.setCapki(ackData[9]);
			cerinfo.setSn(BytesUtil.subBytes(ackData, 10, 3));
			
			return 0;
		}

		//接收长度错误
		return ERR_RECVDATA_LEN;
	}
	
	/**
	 * 删除所有黑名单数据
	 * @return 0 : 操作成功，其它：错误码
	 */
	public int clearAllIPKRevoke(){
		int retVal = 0;
		
		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x12, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	 * 获取指定的存储在EMV内核中的TLV数据
	 * @param tag {5F2A | 0x5F2A | 0x9A}
	 * @param data the value of the specified tag.
	 * @return (0 :操作成功;其它：错误码)
	 */
	// 采用tag+len+val格式，tag采用hex格式，len 2byte
	public int getTLVData(byte[] tag, BytesArray data) {
		int retVal = 0;
		
		byte reqData[] = Arrays.copyOf(tag, 2);
		byte ackData[] = new byte[300];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x02, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen > 6) {
			int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
			if (len < 0 || len > ackLen - 6) {
				return ERR_RECVDATA_LEN;
			}
			data.setData(BytesUtil.subBytes(ackData, 6, len));
		}

		return retVal;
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
	 * 设置指定的存储在EMV内核中的 TLV数据
	 * @param tag {5F2A | 0x5F2A}
	 * @param value the value of the specified tag.
	 * @return (0 : 操作成功; 其它：错误码)
	 */
	public int setTLVData(byte tag[], byte value[]) {
		int retVal = 0;

		byte ackData[] = new byte[256];

		byte[] reqData = makeTLV(tag, value);
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x01, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}

	/**
	 * Create TLV
	 * 
	 * @param tag
	 * @param value
	 * @return
	 */
	public byte[] makeTLV(byte tag[], byte value[]){
		int tlvLen = value.length;
		byte[] len = null;
		if (tlvLen < 128)
		{
			len = new byte[1];
			len[0] = (byte)tlvLen;
		}
		else if (tlvLen < 256)
		{
			len = new byte[2];
			len[0] = (byte)0x81;
			len[1] = (byte)tlvLen;
		}
		else
		{
			len = new byte[3];
			len[0] = (byte)0x82;
			len[1] = (byte)(tlvLen >> 8);
			len[2] = (byte)tlvLen;
		}
		return BytesUtil.mergeBytes(tag, len, value);
	}

	/**
	 * Scans BER-TLV data for a tag (one or two bytes) and returns a copy of the first matching
	 * value. It returns null when the tag is absent or the data is cut short. Constructed values
	 * are always searched inside; primitive values are searched inside only when innerTLV is true.
	 */
	public byte[] findTLV(boolean bOnlyChild, int tag, byte[] pTLVData){

		int len = pTLVData.length;
		int idex = 0;

		int c,t, vLen;
		int vlCodeLen;
		c = t = vLen = 0;
		while (idex < len) {
			c = pTLVData[idex];
			if (c == -1 || c == 0) { // skip the character 0xff
				idex++;
			} else{
				break;
			}
		}

		for (; idex < len;) {
			t = vLen = 0;
			c = pTLVData[idex];
			if ((c == -1 || c == 0)) { // skip invalid character between TLV.
				idex++;
				continue;
			}

			// tag
			if (idex >= len) {
				break;
			}
			c = pTLVData[idex];
			c &= (0x00FF);
			if (0x1F == (c & 0x1F)) // if next byte is followed.// for tag 9F.
			{
				if (idex + 1 >= len) {
					return null;
				}

				t = (pTLVData[idex] & (0x00FF) ) << 8;
				idex++;
				t += (pTLVData[idex] & (0x00FF));
				idex++;

				if ((t & 0x80) == (0x80)) {
					while (idex < len) {
						c = pTLVData[idex];
						c &= (0x00FF);
						if ((c & 0x80) == (0x80)) {
							idex++;
						} else {
							break;
						}
					}
					if (idex >= len) {
						return null;
					}
					idex++; // the tag's last byte
					t = 0;
				}
			} else {
				t = (pTLVData[idex] & (0x00FF));
				idex++;
			}

			// length
			if (idex >= len)
				return null;
			c = pTLVData[idex];
			if ((c & (0x0080)) == (0x0080)) // if extended len.
			{
				vLen = 0;
				vlCodeLen = (pTLVData[idex] & (0x007F));// next vlLen byte are
				// use for length.
				if ((idex + vlCodeLen) > len) {
					return null;
				}
				idex++;
				for (int i = 0; i < vlCodeLen; i++) {
					vLen = (vLen << 8) + (pTLVData[idex] & (0x00FF));
					idex++;
				}
			} else {
				vLen = (pTLVData[idex] & (0x00FF));
				idex++;
			}

			// get tag value.
			if (tag == t) {
				return BytesUtil.subBytes(pTLVData, idex, vLen);
			}

			/*
			 * if it is a constructed TLV data, or bOnlyChild is set,
			 * we just go into it's content; otherwise skip the value.
			 */

			if (0 != ((t & (0x00FF00)) != 0 ? (t & (0x002000)) : (t & (0x000020)))
					|| bOnlyChild) // xx1xxxxx
			{
				continue;
			} else {
				idex = idex + vLen;
			}
		}

		return null;
	}
	
	/**
	 * 获取模块版本信息
	 * @return
	 */
	public String getModuleVersion() {
		return moduleVersion;
	}
	
	/**
	 * 获取内核版本信息
	 *
	 * @return 返回内核版本信息
	 */
	public String getKernelVersion() {
		String ver = "";

		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x03, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return "";
		}

		int retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return "";
		}

		if (ackLen > 5) {
			int len = ackData[4] & 0xFF;
			if (len > ackLen - 5) {
				return ver;
			}
			ver = new String(BytesUtil.subBytes(ackData, 5, len));
		}

		return ver;
	}
	
	/**
	 * 清除交易日志(内核日志)
	 * @return  (0 : 操作成功；其它  返回错误码)
	 */
	public int clearKernelLog() {
		int retVal = 0;

		byte reqData[] = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	public int setTermData(TerminalFixData termData){
		return writeTermData(termData, true);
	}

	/**
	 * set terminal data to memory
	 * 
	 * @param termData
	 * @return
	 */
	public int setTermDataToMemory(TerminalFixData termData){
		return writeTermData(termData, false);
	}

	/**
	 * 设置终端固定数据
	 * @param termData
	 * @return	(0 :操作成功;其它标识错误码)
	 */
	private int writeTermData(TerminalFixData termData, boolean bSaveToFlash){

		int retVal = 0;
		
		byte[] merchName = Arrays.copyOf(termData.getMerchName(), 256);
		byte[] merchId = Arrays.copyOf(termData.getMerchId(), 15);
		byte[] TermId = Arrays.copyOf(termData.getTermId(), 8);

		byte[] terminalTyp = new byte[]{termData.getTerminalType()};
		byte[] trnCapability = Arrays.copyOf(termData.getCapability(), 3);
		byte[] exTrnCapability = termData.getExCapability();

		byte[] otherOptions = new byte[]{termData.getCapTransType(), termData.getForceOnline(),
				termData.getGetDataPIN(), termData.getSurportPSESel(),
				termData.getECTSI(), termData.getEC_TermLimitCheck()};
		byte[] IFDSerailNum = Arrays.copyOf(termData.getIFDSerialNum(), 8);

		byte[] others = new byte[]{termData.getTransTypeValue(), termData.getSupportAdvices(), termData.getBatchCapture()};

		byte[] reqData = BytesUtil.mergeBytes(
				merchName,
				merchId,
				TermId,
				new byte[]{termData.getSupportSM()},
				terminalTyp,
				trnCapability,
				exTrnCapability,	
				otherOptions,
				IFDSerailNum,
				others
				);
		int reqLen = reqData.length;
		byte ackData[] = new byte[400];
		int ackLen = 0;

		byte param =  (byte)0x07;
		if(!bSaveToFlash)
			param = (byte)0x0F;

		ackLen = spComm.packetComm((byte) 0x13, param, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		byte[] errCode = BytesUtil.subBytes(ackData, 0, 4);
		retVal = BytesUtil.bytes2Int(errCode);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	public int getTermData(TerminalFixData termData){
		return readTermData(termData, true);
	}

	/**
	 * get terminal data from memory
	 * 
	 * @param termData
	 * @return
	 */
	public int getTermDataFromMemory(TerminalFixData termData){
		return readTermData(termData, false);
	}

	/**
	 * 获取终端固定数据
	 * @param termData 输出参数 用于接收终端数据
	 * @return（0 : 操作成功；其它：错误码）
	 */
	private int readTermData(TerminalFixData termData, boolean bReadFromFlash)
	{
		int retVal = 0;
		byte[] reqData = new byte[0];

		byte ackData[] = new byte[400];
		int reqLen = reqData.length;
		int ackLen = 0;
		byte param = (byte)0x0A;
		if(!bReadFromFlash)
			param = (byte)0x10;
		ackLen = spComm.packetComm((byte) 0x13, (byte) param, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 310){
			return ERR_RECVDATA_LEN;
		}

		termData.setMerchName(BytesUtil.subBytes(ackData, 4, 256));
		termData.setMerchId(BytesUtil.subBytes(ackData, 260, 15));
		termData.setTermId(BytesUtil.subBytes(ackData, 275, 8));
		termData.setSupportSM(ackData[283]);
		termData.setTerminalType(ackData[284]);
		termData.setCapability(BytesUtil.subBytes(ackData, 285, 3));
		termData.setExCapability(BytesUtil.subBytes(ackData, 288, 5));
		termData.setCapTransType(ackData[293]);
		termData.setForceOnline(ackData[294]);
		termData.setGetDataPIN(ackData[295]);
		termData.setSurportPSESel(ackData[296]);
		termData.setECTSI(ackData[297]);
		termData.setEC_TermLimitCheck(ackData[298]);
		termData.setIFDSerialNum(BytesUtil.subBytes(ackData, 299, 8));
		termData.setTransTypeValue(ackData[307]);
		termData.setSupportAdvices(ackData[308]);
		termData.setBatchCapture(ackData[309]);

		return 0;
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
	 * 初始化EMV交易数据缓冲区(flash)
	 *
	 * @return(0:操作成功,其它:返回错误码)
	 */
	public int initTLV() {
		int retVal = 0;

		byte lenTag[] = new byte[0];
		byte[] reqData = lenTag;
		int reqLen = reqData.length;
		byte ackData[] = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x09, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal+ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 初始化EMV库数据
	 *
	 * @return(0 :操作成功,其它:返回错误码)
	 */
	public int initEmvLib() {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		byte ackData[] = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x08, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/*===============================================================
	 ************************接触业务流程***********************
	 =============================================================*/
	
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
	 * 最终选择
	 * @param selIndex (选用应用在候选应用列表中的序号(1-n))
	 * @param candidateApps 输出最终选用应用列表
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int finalSelect(int selIndex, List candidateApps) {
		int   retVal = 0;
		
		byte[] inputData = new byte[1];
		inputData[0] = (byte)selIndex;

		byte[] reqData = inputData;
		int reqLen = reqData.length;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			parseCandidateApps(ackData, candidateApps);
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}

	private static int parseCandidateApps(byte[] ackData, List candidateApps)
	{
		int offset = 4;

		byte[] bytes = BytesUtil.subBytes(ackData, offset, 2);
		int len = BytesUtil.bytes2Short(bytes);
		offset += 2;

		if(len < 0 || len > ackData.length - offset) return ERR_RECVDATA_LEN;
		if(0 != len % 51 ) return ERR_RECVDATA_LEN;

		for(int i=0; i< len/51; i++)
		{
			CandidateAppInfo cnadidateApp = new CandidateAppInfo();
			int aidLen = ackData[offset++]&0xFF;
			if(aidLen > 16) return ERR_RECVDATA_LEN;
			byte[] aid = BytesUtil.subBytes(ackData, offset, aidLen);
			offset+=16;
			cnadidateApp.setAid(aid);

			byte[] app = BytesUtil.subBytes(ackData, offset, 32);
			offset+=33;
			cnadidateApp.setAppName(app);

			byte priority = ackData[offset++];
			cnadidateApp.setPriority(priority);
			candidateApps.add(cnadidateApp);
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
	 * 读取应用数据
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int readAppData() {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		byte[] ackData = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x06, (byte) 0x2f, reqData, reqLen, ackData, 30000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
	}
	
	/**
	 * 脱机数据认证 
	 * @return(0 : 操作成功, 其他 ERR_CODE_EMV)
	 */
	public int offlineDataAuth() {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		byte[] ackData = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x07, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	 * 终端行动分析  
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int actionAnalysis() {
		int retVal = 0;
		
		byte[] reqData = new byte[1];
		reqData[0] = 0x00;
		int reqLen = reqData.length;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0b, (byte) 0x2f, reqData, reqLen, ackData, 20000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	 * 获取交易日志格式
	 * @param dwLogType （日志类型）
	 * @param logFormat (日志格式)
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int getCardlogFormat(int dwLogType, BytesArray logFormat) {
		int retVal = 0;
		
		byte[] reqData = new byte[]{(byte)dwLogType};
		int reqLen = reqData.length;
		byte[] ackData = new byte[300];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x06, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 6) {
			return ERR_RECVDATA_LEN;
		}
		int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
		if (len < 0 || len > ackLen - 6) {
			return ERR_RECVDATA_LEN;
		}
		logFormat.setData(BytesUtil.subBytes(ackData, 6, len));
		
		return retVal;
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
	public int getTLVDataEx(byte[][] tag, BytesArray tlvData) {
		int retVal = 0;
		int reqLen = 0;
		
		byte[] reqData = new byte[1+2*tag.length];
		reqData[reqLen++] = (byte)tag.length;
		for(int i=0;i<tag.length;i++) {
			System.arraycopy(Arrays.copyOf(tag[i], 2), 0, reqData, reqLen, 2);
			reqLen += 2;
		}
		
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x0e, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 6) {
			return ERR_RECVDATA_LEN;
		}

		int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
		if (len > ackLen - 6) {
			return ERR_RECVDATA_LEN;
		}

		if (len > 0) {
			tlvData.setData(BytesUtil.subBytes(ackData, 6, len));
		} else {
			tlvData.setData(new byte[0]);
		}

		return retVal;
	}

	/**
	 * 从持卡数据中获取指定的TLV数据
	 * @param tag
	 * @param data
	 * @return（0操作成功,其它：错误码）
	 */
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
	public int getCardData(byte[] tag, BytesArray data) {
		int retVal = 0;
		
		byte[] reqData = Arrays.copyOf(tag, 2);
		int reqLen = reqData.length;
		byte[] ackData = new byte[300];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x15, (byte) 0x04, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		if (ackLen < 6) {
			return ERR_RECVDATA_LEN;
		}
		
		int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
		if (len < 0 || len > ackLen - 6) {
			return ERR_RECVDATA_LEN;
		}
		data.setData(BytesUtil.subBytes(ackData, 6, len));
		
		return retVal;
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
	
	/*******************************************************************************************
	**************************非接触业务流程****************************************************
	********************************************************************************************/
	
	//开始启动非接流程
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
	
	/**
	 * 对于非接交易，在启动业务流程之前支持终端进行配置
	 * @param supportFlag
	 * @param wparam
	 * @return （0 :操作成功, 其它：错误码）
	 */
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
	 * 获取非接处理选项 
	 * @param scardData
	 * @return（0 :操作成功, 其它：错误码）
	 */
	public int clss_getProcOption(List scardData) {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		int reqLen = 0;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0e, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			parseCandidateApps(ackData, scardData);
			return retVal + ERR_EMV_BASE;
		}

		return retVal;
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
	 * 获取指定应用的非接触式参数条数
	 * @param aid (应用标识)
	 * @return  （正值：参数条数；负值：错误码)
	 */
	public int getClssAidNum(byte[] aid) {
		int retVal = 0;
		
		byte reqData[] = BytesUtil.mergeBytes(new byte[]{(byte)aid.length}, aid);
		byte ackData[] = new byte[256];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x11, (byte) 0x05, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}
		
		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}
		
		if (ackLen < 5) {
			return ERR_RECVDATA_LEN;
		}

		int len1 = ackData[4] & 0xFF;

		return len1;
	}
	
	/**
	 * 获取指定应用的非接触式参数
	 * @param aid （应用标识）
	 * @param rfAidList （返回应用的非接触式参数）
	 * @return （0 :操作成功, 其它：错误码）
	 */
	public int getClssAid(byte[] aid, List rfAidList) {
		int   retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(new byte[]{(byte)aid.length}, aid);
		
		int reqLen = reqData.length;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x11, (byte) 0x06, (byte) 0x2f, reqData, reqLen, ackData, 20000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}
		
		int remain = ackLen - 4;
		if(0 != remain % 38){
			return ERR_RECVDATA_LEN;
		}

		int num = remain / 38;
		int index = 4;
		for(int i=0; i<num; i++){
			ClssAidInfo aidInfo = new ClssAidInfo();
			
			int a = ackData[index++] & 0xFF;
			if (a > 16) {
				return ERR_RECVDATA_LEN;
			}
			
			aidInfo.setAID_length((byte)a);
			byte[] buffer = new byte[a];
			buffer = BytesUtil.subBytes(ackData, index, a);
			aidInfo.setAID(buffer);
			
			index += 16;

			buffer = BytesUtil.subBytes(ackData, index, 4);
			aidInfo.setFloorLimit(buffer);
			index += 4;
			
			buffer = BytesUtil.subBytes(ackData, index, 4);
			aidInfo.setRFCVMLimit(buffer);
			index += 4;
			
			buffer = BytesUtil.subBytes(ackData, index, 4);
			aidInfo.setRFOfflineLimit(buffer);
			index += 4;
			
			buffer = BytesUtil.subBytes(ackData, index, 4);
			aidInfo.setRFTransLimit(buffer);
			index += 4;
			
			buffer = BytesUtil.subBytes(ackData, index, 4);
			aidInfo.setTransProp(buffer);
			index += 4;
			
			aidInfo.setStatusCheck(ackData[index++]);
			
			rfAidList.add(aidInfo);
		}

		return retVal;
	}
	
	/**
	 * 获取APDU交易日志  
	 * @return 成功：返回日志 ；失败：返回空
	 */
	public String getApduTraceLog() {
		String result = "";
		byte[] reqData = new byte[0];
		int reqLen = 0;
		byte[] ackData = new byte[4060];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x15, (byte) 0x05, (byte) 0x2f, reqData, reqLen, ackData, 30000);
		if (ackLen < 0) {
			return result;
		}
		
		int retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return result;
		}

		int offset = 6;
		while(offset < ackLen){
			byte flag = ackData[offset++];
			// 检测返回的位图是否有错
			
			if('W' == flag){
				result += "";
			}else if('R' == flag){
				result += "";
			}else{
				return result;
			}
			//结构：length(2byte)+data
			if (offset + 2 > ackLen) {
				return result;
			}
			byte[] bytes = BytesUtil.subBytes(ackData, offset, 2);
			int len = BytesUtil.bytes2Short(bytes);
			offset += 2;
			if (len < 0 || len > ackLen - offset) {
				return result;
			}
			// 去显示APDU指令
			bytes = BytesUtil.subBytes(ackData, offset, len);
			offset += len;
			
			result += BytesUtil.bytes2HexString(bytes);
			result += "\r\n";
		}

		return result;
	}
	
	/**
	 * 获取SFI 
	 * @param sfi  （pan存储SFI）
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int getPanSFI(BytesArray sfi) {
		int   retVal = 0;
		
		byte[] reqData = new byte[0];
		int reqLen = 0;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x11, (byte) 0x2f, reqData, reqLen, ackData, 3000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal;
		}
		
		sfi.setData(BytesUtil.subBytes(ackData, 4, 2));
		
		return 0;
	}
	
	/******************************** 装饰方法 ******************************************/
	
	/**
	 * 获取EMV内核、minidriver、APDU版本号返回字符串格式  
	 * @return (成功：版本字符串；失败："")
	 */
	public String get5810Verion(){
		int   retVal = 0;
		
		byte[] reqData = new byte[3];
		reqData[0] = (byte)0xbe;
		reqData[1] = (byte)0xef;
		reqData[2] = (byte)0xed;
		
		int reqLen = reqData.length;
		byte[] ackData = new byte[1024];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x00, (byte) 0x00, (byte) 0x2f, reqData, reqLen, ackData, 1000);
		if (ackLen < 0) {
			return "";
		}
		
		retVal = BytesUtil.bytes2Int(BytesUtil.subBytes(ackData, 0, 4));
		if (retVal != 0) {
			return "";
		}
		
		if (ackLen < 4) {
			return "";
		}
		byte[] tmpAckData = new byte[ackLen-4];
		System.arraycopy(ackData, 4, tmpAckData, 0, ackLen-4);
		
		return new String(tmpAckData);
	}
	
	/**
	 * 添加应用TLV
	 * @param tlvData（TLV格式表征一组应用数据）
	 * @return（0 :操作成功、其他：错误码）
	 */
	public int addAIDTLV(byte[] tlvData) {

		AidInfo aidInfo = new AidInfo();
		int retVal = parseAidTlv(tlvData, tlvData.length, aidInfo);
		if( retVal == 0)
			return addAid(aidInfo);

		return ERROR_PARAM;
	}
	
	/**
	 * // 解析TLV的Aid
	 * @param pTlv
	 * @param nLen
	 * @param stAid
	 * @return
	 */
	private static int parseAidTlv( byte[] pTlv, int nLen, AidInfo stAid )
	{
		if( null == pTlv || null == stAid )
			return ERROR_PARAM;

		int c,tag, vLen;
		tag = vLen = 0;
		
		//设置默认值
		byte[] tmp = new byte[]{0x01, 0x56};
		stAid.setTrnCurrencyCode(tmp);//交易货币代码
		stAid.setTermCountryCode(tmp);//终端国家代码
		stAid.setTrnCurrencyExp((byte)0x02);//交易货币指数
		
		stAid.setTermCap(new byte[]{});
		stAid.setTermType((byte)0x22);
		tmp = new byte[]{(byte)0x60, 0x00, (byte)0xF0, (byte)0xA0, 0x01};
		stAid.setAddTermCap(tmp);
		
		//非接交易属性
		tmp = new byte[]{0x26, 0x00, 0x00, (byte)0x80};
		stAid.setTransProp(tmp);
		stAid.setStatusCheck((byte)0x00);//不进行余额核对
		stAid.setTerminalPriority((byte)0x00);
		stAid.setTDOL_Length((byte)0x00);
		stAid.setTDOL(new byte[]{});
		
		stAid.setMerCateCode(new byte[2]);
		stAid.setTransCateCode((byte)0x00);
		stAid.setAcquirerID(new byte[6]);
		
		//设置终端缺省的商户名、商户号、终端号等
		tmp = BytesUtil.hexString2Bytes("");
		byte [] tmp1 = "TEST".getBytes();
		byte [] tmp2 = BytesUtil.hexString2Bytes("");
		stAid.setMerchId(tmp);		
		stAid.setMerchName(tmp1);
		stAid.setTermId(tmp2);
		
		stAid.setTrnReferCurrencyExp((byte)0x00);
		stAid.setTrnReferCurrencyCode(new byte[2]);
		stAid.setRiskManData_Length((byte)0x00);
		stAid.setRiskManData(new byte[]{});
		
		//按TLV格式依次解析
		int pos = 0;
		while( pos < nLen )
		{
			tag = vLen = 0;
			// tag...
			c = pTlv[pos];// 以Hex格式取

			if( 0x1F == ( c & 0x1F ) )// if next byte is followed.
			{
				if( pos + 1 >= nLen )
					return ERROR_PARAM;
				tag = ( ( pTlv[pos] & 0x00FF ) << 8 );
				pos++;
				tag += ( pTlv[pos] & 0x00FF );
				pos++;
			}
			else
			{
				tag = ( pTlv[pos] & 0x00FF );
				pos++;
			}
			// length...
			if( pos >= nLen )
				return ERROR_PARAM;
			c = pTlv[pos];// 以Hex格式取
			if( ( c & 0x0080 ) == 0x0080 )// if extended len.
			{
				if( pos + 1 >= nLen )
					return ERROR_PARAM;
				vLen = pTlv[pos + 1] & 0x00FF;

				// moves ahead the extend flag byte.
				pos++;
				pos++;
			}
			else
			{
				vLen = ( pTlv[pos] & 0x00FF );
				pos++;
			}
			if( vLen > nLen - pos )
				return ERROR_PARAM;

			switch( tag & 0x0000FFFF )
			{
				case 0x9F06:// aid
				{
					stAid.setAID_length( (byte)vLen );
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setAID(buffer);
				}
					break;
				// 只支持appVersion
				case 0x9f08:
				case 0x9f09:
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setTermAppVer(buffer);
				}
					break;
				case 0x9F7B:// ec terminal floor limit.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.bcd2HexBytes(BytesUtil.subBytes(pTlv, pos, vLen));
					stAid.setEC_TFL(buffer);
				}
					break;
				case 0xDF01:// PartialAid Selection Supported.
					if( vLen < 1 )
						return ERROR_PARAM;
					stAid.setAppSelIndicator(pTlv[pos]);
					break;
				case 0x9F1B:// floor Limit.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setFloorLimit(buffer);
				}
					break;
				case 0xDF11:// Terminal Action Code.(Default).
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setTAC_Default(buffer);
				}
					break;
				case 0xDF12:// Terminal Action Code.(Online).
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setTAC_Online(buffer);
				}
					break;
				case 0xDF13:// Terminal Action Code.(Denial).
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setTAC_Denial(buffer);
				}
					break;
				case 0xDF14:// Default Dynamic Data Authent
				{
					stAid.setDDOL_Length((byte)vLen);
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setDDOL(buffer);
				}
					break;
				case 0xDF15:// Threshold value.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.subBytes(pTlv, pos, vLen);
					stAid.setThreshold(buffer);
				}
					break;
				case 0xDF16:// Maximum target percentage.
					if( vLen < 1 )
						return ERROR_PARAM;
					stAid.setMaxTargetPer(pTlv[pos]);
					break;
				case 0xDF17:// Target percentage.
					if( vLen < 1 )
						return ERROR_PARAM;
					stAid.setTargetPer(pTlv[pos]);
					break;
				case 0xDF18:// forceOnline.
				{
					byte[] ucTermCap = stAid.getTermCap();
					
					if( vLen < 1 )
						return ERROR_PARAM;
					if(null != ucTermCap && ucTermCap.length > 1){
						if(0x01 == pTlv[pos])//force online.
						{
							ucTermCap[1] |= 0x40;
						}else{
							ucTermCap[1] &= 0xBF;
						}
						stAid.setTermCap(ucTermCap);//保存修改后的数据
					}
				}
					break;
				case 0xDF19:// contactless offline limit.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.bcd2HexBytes(BytesUtil.subBytes(pTlv, pos, vLen));
					stAid.setRFOfflineLimit(buffer);
				}
					break;
				case 0xDF20:// transLimit.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.bcd2HexBytes(BytesUtil.subBytes(pTlv, pos, vLen));
					stAid.setRFTransLimit(buffer);
				}
					break;
				case 0xDF21:// CVM Limit.
				{
					byte[] buffer = new byte[vLen];
					buffer = BytesUtil.bcd2HexBytes(BytesUtil.subBytes(pTlv, pos, vLen));
					stAid.setRFCVMLimit(buffer);
				}
					break;

				default:
					break;
			}

			pos += vLen;
		}

		if( pos != nLen )
			return ERROR_PARAM;
		return 0;
	}
	
	/**
	 * 添加公钥TLV
	 * @param TlvData（TLV格式表征一组公钥数据）
	 * @return (0 : 操作成功； 其它 ：操作失败错误码)
	 */
	public int addCAPKTLV(byte[] TlvData) {

		EmvCapk emvCapk = new EmvCapk();
		int retVal = parseCapkTlv(TlvData, TlvData.length, emvCapk);
		if(retVal ==0){
			return addCAPKey(emvCapk);
		}

		return ERROR_PARAM;
	}
	
	/**
	 * // 解析TLV的Capk
	 * @param pTlv
	 * @param nLen
	 * @param stCapk
	 * @return
	 */
	static private int parseCapkTlv( byte[] pTlv, int nLen, EmvCapk stCapk )
	{
		if( null == pTlv || null == stCapk )
			return ERROR_PARAM;

		int c,tag, vLen;
		tag = vLen = 0;

		int pos = 0;
		while( pos < nLen)
		{

			tag = vLen = 0;
			// tag...
			c = pTlv[pos];// 以Hex格式取

			if( 0x1F == ( c & 0x1F ) )// if next byte is followed.
			{
				if( pos + 1 >= nLen )
					return ERROR_PARAM;
				tag = ( ( pTlv[pos] & 0x00FF ) << 8 );
				pos++;
				tag += ( pTlv[pos] & 0x00FF );
				pos++;
			}
			else
			{
				tag = ( pTlv[pos] & 0x00FF );
				pos++;
			}
			// length...
			if( pos >= nLen )
				return ERROR_PARAM;
			c = pTlv[pos];// 以Hex格式取
			if( ( c & 0x0080 ) == 0x0080 )// if extended len.
			{
				if( pos + 1 >= nLen )
					return ERROR_PARAM;
				vLen = pTlv[pos + 1] & 0x00FF;

				// moves ahead the extend flag byte.
				pos++;
				pos++;
			}
			else
			{
				vLen = ( pTlv[pos] & 0x00FF );
				pos++;
			}
			if( vLen > nLen - pos )
				return ERROR_PARAM;

			switch( tag & 0x0000FFFF )
			{
				case 0x9F06:// RID
				{
					stCapk.setRID(BytesUtil.subBytes(pTlv, pos, vLen));
				}
					break;
				case 0x9F22:// CA PK index
				{
					if( vLen < 1 )
						return ERROR_PARAM;
					stCapk.setCA_PKIndex(pTlv[pos]);
				}
					break;
				case 0xDF02:// CA PK Modules
				{
					stCapk.setLengthOfCAPKModulus(vLen);
					stCapk.setCAPKModulus(BytesUtil.subBytes(pTlv, pos, vLen));
				}
					break;
				case 0xDF04:// CA PK Exp
				{
					stCapk.setLengthOfCAPKExponent(vLen);
					stCapk.setCAPKExponent(BytesUtil.subBytes(pTlv, pos, vLen));
				}
					break;
				case 0xDF03:// CA PK Hash
				{
					stCapk.setChecksumHash(BytesUtil.subBytes(pTlv, pos, vLen));
				}
					break;
				case 0xDF05:// CA PK expire
				{
					if(8 == vLen){

						stCapk.setCAPKExpDate(BytesUtil.asc2BCDBytes(BytesUtil.subBytes(pTlv, pos+2, 6)));
					}else if(4 == vLen){

						stCapk.setCAPKExpDate(BytesUtil.subBytes(pTlv, pos+1, 3));
					}else{
						return ERROR_PARAM;
					}

				}
					break;
				case 0xDF06://Check Sum Mode
				{
					if( vLen < 1 )
						return ERROR_PARAM;
					stCapk.setCA_HashAlgoIndicator(pTlv[pos]);
				}
					break;
				case 0xdf07:// CA PK algorithm
				{
					if( vLen < 1 )
						return ERROR_PARAM;
					stCapk.setCA_PKAlgoIndicator(pTlv[pos]);
				}
					break;
				default:
					break;

			}
			pos += vLen;
		}

		if( pos != nLen )
			return ERROR_PARAM;
		return 0;
	}
	

	public int selectBizId(final String bizId){

		String BIZ_ID = bizId;
		if(bizId.isEmpty())
			BIZ_ID = "com.zalmevik.pos.biz";

		int ret = apkMng.apkSelNameIndex(BIZ_ID);
		Log.d(TAG, "apkSelNameIndex ret="+ret);
		if(ret!=0)
		{
			ArrayList sto = new ArrayList();
			apkMng.apkGetNameIndex(sto);

			Log.d(TAG," apkGetNameIndex list.size() ="+sto.size());
			if(sto.size()>=4)
			{
				 apkMng.apkDelAllNameIndex();
			}

			ret = apkMng.apkAddNameIndex(BIZ_ID);
			Log.d(TAG," apkAddNameIndex ret ="+ret);
			if(ret!=0)
			{
				return ret;
			}

			ret = apkMng.apkSelNameIndex(BIZ_ID);
			Log.d(TAG,"apkSelNameIndex ret ="+ret);
			if(ret!=0)
			{
				return ret;
			}
		}
		return 0;
	}

	/**
	 * CA管理  添加一组密钥  删除一组秘钥  清除所有
	 * @param  bizId
	 * @param  type
	 * @param  tlvData
	 * @return 0: successed others: errocode
	 */
	public int operateCAPK(final String bizId, int type, byte[] tlvData){

		String BIZ_ID = bizId;
		if(bizId.isEmpty())
			BIZ_ID = "com.zalmevik.pos.biz";
		if(1 == type)
		{
			int ret = selectBizId(BIZ_ID);
			if( ret != 0 )
			{
				return ret;
			}
			ret = addCAPKTLV(tlvData);
			Log.d(TAG,""+ret);
			return ret;
		}
		else if(2 == type)
		{
			int ret = apkMng.apkSelNameIndex(BIZ_ID);
			Log.d(TAG,"apkSelNameIndex ret ="+ret);
			if(ret!=0)
			{
				return 0;
			}
			EmvCapk stCapk = new EmvCapk();
			ret  = parseCapkTlv(tlvData,tlvData.length,stCapk);
			Log.d(TAG,"unzipCapkDownLoadData ret ="+ret);
			if(ret!=0)
			{
				return ERROR_PARAM;
			}
			ret = delCAPKey(stCapk.getCA_PKIndex(),stCapk.getRID());
			Log.d(TAG,""+ret);
			int capkNum = getCapkNum();
			int aidNum = getAidNum();
			Log.d(TAG,""+aidNum +" capkNum = "+capkNum);
			if(capkNum==0&&aidNum==0)
			{
				apkMng.apkDelNameIndex(BIZ_ID);
				return 0;
			}
			if(ret==ERR_NOTFOUND)
			{
				return 0;
			}
			return ret;
		}
		else if(3 == type)
		{
			int ret = apkMng.apkSelNameIndex(BIZ_ID);
			Log.d(TAG,"apkSelNameIndex ret ="+ret);
			if(ret!=0)
			{
				return 0;
			}
			ret = clearAllCAPKey();
			Log.d(TAG,""+ret );
			int aidNum = getAidNum();
			Log.d(TAG,"the same aidNum = "+aidNum );
			if(aidNum==0)
			{
				apkMng.apkDelNameIndex(BIZ_ID);
				return 0;
			}
			if(ret==ERR_NOTFOUND)
			{
				return 0;
			}
			return ret;
		}
		else
		{
			return EmvL2.ERROR_PARAM;
		}
	}

	/**
	 * AID管理 添加一组应用  删除一组应用  清除所有
	 * @param  bizId
	 * @param  type
	 * @param  tlvData
	 * @return 0: successed others: errocode
	 */
	public int operateAID(final String bizId,int type, byte[] tlvData ){

		String BIZ_ID = bizId;
		if(bizId.isEmpty())
			BIZ_ID = "com.zalmevik.pos.biz";
		if( 1 == type )
		{
			int ret = selectBizId(BIZ_ID);
			if( ret != 0 )
			{
				return ret;
			}
			ret = addAIDTLV(tlvData);
			Log.d(TAG,""+ret);
			return ret;
		}
		else if( 2 == type )
		{
			int ret = apkMng.apkSelNameIndex(BIZ_ID);
			Log.d(TAG,"apkSelNameIndex ret ="+ret);
			if(ret!=0)
			{
				return 0;
			}
			AidInfo stAidInfo = new AidInfo();
			ret  = parseAidTlv(tlvData,tlvData.length, stAidInfo);
			Log.d(TAG, ""+ret);
			if(ret!=0)
			{
				return ERROR_PARAM;
			}
			ret = delAid(stAidInfo.getAID());
			Log.d(TAG,""+ret);
			int capkNum = getCapkNum();
			int aidNum = getAidNum();
			Log.d(TAG,""+aidNum +" capkNum = "+capkNum);
			if(capkNum==0&&aidNum==0)
			{
				apkMng.apkDelNameIndex(BIZ_ID);
				return 0;
			}
			if(ret==ERR_NOTFOUND)
			{
				return 0;
			}
			return ret;
		}
		else if( 3 == type )
		{
			int ret = apkMng.apkSelNameIndex(BIZ_ID);
			Log.d(TAG,"apkSelNameIndex ret ="+ret);
			if(ret!=0)
			{
				return 0;
			}
			ret = clearAllAid();
			Log.d(TAG, ""+ret );
			int capkNum = getCapkNum();
			Log.d(TAG,"the same capkNum = "+capkNum );
			if(capkNum==0)
			{
				apkMng.apkDelNameIndex(BIZ_ID);
				return 0;
			}
			if(ret==ERR_NOTFOUND)
			{
				return 0;
			}
			return ret;
		}
		else
		{
			return EmvL2.ERROR_PARAM;
		}
	}
}
