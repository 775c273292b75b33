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
	private static final LinkedHashMap comErrorCode2string  = new CommErrorCodeMap();
	private static String TAG = EmvL2.class.getSimpleName();
	private String moduleVersion = "";
	/*module comm interface*/
	private SPComm spComm = null;
	private ApkMng apkMng = new ApkMng();
	/*return flags*/
	public static final int EMV_OK = 0;
	public static final int ERR_EMV_BASE = -8000;
	public static final int ERR_EMVRSP = ERR_EMV_BASE -1;/*EMV内核返回错误*/
	public static final int ERR_APPBLOCK = ERR_EMV_BASE -2;/*卡片应用被锁*/
	public static final int ERR_NOAPP = ERR_EMV_BASE -3;/*未找到可用应用*/
	public static final int ERR_USERCANCEL = ERR_EMV_BASE -4;/*用户取消*/
	public static final int ERR_TIMEOUT = ERR_EMV_BASE -5;/*处理超时*/
	public static final int ERR_EMVDATA = ERR_EMV_BASE -6;/*采集数据遗漏/缺失*/
	public static final int ERR_NOTACCEPT = ERR_EMV_BASE -7;/*交易不被接受*/
	public static final int ERR_EMVDENIAL = ERR_EMV_BASE -8;/*交易终止*/
	public static final int ERR_KEYEXP = ERR_EMV_BASE -9;/*公钥过期*/
	public static final int ERR_NOPINPAD = ERR_EMV_BASE - 10;/*无密码键盘*/
	public static final int ERR_NOPIN = ERR_EMV_BASE - 11;/*无需输入PIN*/
	public static final int ERR_CAPKCHECKSUM = ERR_EMV_BASE - 12;/*CA公钥校验值错误*/
	public static final int ERR_NOTFOUND = ERR_EMV_BASE - 13;/*未找到数据/参数*/
	public static final int ERR_NODATA = ERR_EMV_BASE - 14;/*无数据*/
	public static final int ERR_OVERFLOW = ERR_EMV_BASE - 15;/*参数/数据长度超出最大值*/
	public static final int ERR_NOTRANSLOG = ERR_EMV_BASE - 16;/*未找到交易记录*/
	public static final int ERR_NORECORD = ERR_EMV_BASE - 17;/*未找到交易记录(文件结束)*/
	public static final int ERR_NOLOGITEM = ERR_EMV_BASE - 18;/*交易记录格式错误(指定项不存在)*/
	public static final int ERR_ICCRESET = ERR_EMV_BASE - 19;/*IC卡复位错误*/
	public static final int ERR_ICCCMD = ERR_EMV_BASE - 20;/*IC卡指令响应错误*/
	public static final int ERR_ICCBLOCK = ERR_EMV_BASE - 21;/*IC卡已锁*/
	public static final int ERR_ICCNORECORD = ERR_EMV_BASE - 22;/*IC卡未找到交易记录*/
	public static final int ERR_GENAC1_6985 = ERR_EMV_BASE - 23;/*GENAC1返回6985*/
	public static final int ERR_USECONTACT = ERR_EMV_BASE - 24;/*需要使用接触(非接EMV)*/
	public static final int ERR_APPEXP = ERR_EMV_BASE - 25;/*应用过期*/
	public static final int ERR_BLACKLIST = ERR_EMV_BASE - 26;/*卡号列入黑名单*/
	public static final int ERR_GPORSP = ERR_EMV_BASE - 27;/*GPO响应错误*/
	public static final int ERR_TRANSEXCEEDED = ERR_EMV_BASE - 28;/*非接触式交易金额超出限制值*/
	public static final int ERR_USEMAG = ERR_EMV_BASE - 29;/*需要使用磁条卡（非接触式EMV)*/
	public static final int ERR_FDDAFAIL = ERR_EMV_BASE - 30;/*FDDA失败*/
	public static final int ERR_APPNEXT = ERR_EMV_BASE - 31;/*需要选择下一个应用*/
	public static final int ERR_LASTRECORD = ERR_EMV_BASE - 32;/*文件的最后一条记录*/
	public static final int ERR_AUTHFAIL = ERR_EMV_BASE - 33;/*脱机数据认证未完成*/
	public static final int ERR_ONLINE_REQ = ERR_EMV_BASE - 34;/*需要并生成联机请求包*/
	public static final int ERR_LASTRECORD_APPEXP = ERR_EMV_BASE - 35;/*最后一条记录应用过期 (非接触式EMV)*/
	public static final int ERR_GPORSP_6985 = ERR_EMV_BASE - 36;/*GPO返回6985*/
	public static final int ERR_PINBLOCK = ERR_EMV_BASE - 38;/*PIN已锁*/
	public static final int EMV_DATA_EXIST = ERR_EMV_BASE - 40;/*数据已经存在*/
	public static final int EMV_FILE_ERR = ERR_EMV_BASE - 41;/*文件删除失败*/
	public static final int ERR_NUM_EXCEED = ERR_EMV_BASE - 42;/*数据量超过最大*/
	public static final int ERROR_PARAM = ERR_EMV_BASE - 43;
	public static final int ERR_USEIC = ERR_EMV_BASE - 44;
	public static final int ERROR_FAILED = ERR_EMV_BASE - 45;
	public static final int ERROR_AMT_ZERO = ERR_EMV_BASE - 47;/*交易金额为0*/
	public static final int ERR_TC_QPBOC = ERR_EMV_BASE - 48;/*TC*/
	public static final int ERR_ARQC_QPBOC = ERR_EMV_BASE - 49;/*ARQC*/
	public static final int ERR_AAC_QPBOC = ERR_EMV_BASE - 50;/*AAC*/
	public static final int ERR_EC_ONLINE_REQ = ERR_EMV_BASE - 51;/*POS必须联机*/
	public static final int ERR_CL_PBOC = ERR_EMV_BASE - 52;/*非接触读卡错误*/
	public static final int ERR_EMV_OFFSET = ERR_EMV_BASE - 500;
	public static final int ERR_RECVDATA_LEN = ERR_EMV_OFFSET -1;
	public static final int ERR_ICC_MUTI_COLLISION = ERR_EMV_OFFSET-2;
	public static final int ERR_TERMINIATE = ERR_EMV_OFFSET-3;


	/*CVM types*/
	public static final int CVM_ONLINE_PIN = 0x01;/*联机PIN*/
	public static final int CVM_OFFLINE_PIN = 0x02;/*脱机PIN*/
	public static final int CVM_PBOC_CERT = 0x03;/*PBOC标准电子签名*/
	/*联机结果*/
	public static final int ONLINE_APPROVE = 0x00;/*联机批准*/
	public static final int ONLINE_FAILED = 0x01;/*联机未完成*/
	public static final int ONLINE_REFER = 0x02;/*联机认证中心协商*/
	public static final int ONLINE_DENIAL = 0x03;/*联机拒绝*/
	public static final int ONLINE_ABORT = 0x04;/*终止交易*/
	/*非接触式读卡返回CVM类型*/
	public static final int RD_CVM_NO = 0x00;/*无需CVM*/
	public static final int RD_CVM_SIG = 0x10;/*签名*/
	public static final int RD_CVM_ONLINE_PIN = 0x11;/*联机PIN*/

	public static final int APPLIST_NORMAL_TRANS = 0;
	public static final int APPLIST_READ_LOG = 1;

	public static final int LOGTYPE_TRANSLOG = 0;
	public static final int LOGTYPE_LOADLOG = 1;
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

	private EmvL2() {
		spComm = SPComm.getInstance();
	}
	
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
	 * 获取存储的公钥数量
	 *
	 * @return 已存储公钥数量
	 */
	public int getCapkNum() {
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

		return ackData[4] & 0xFF;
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
	 * 删除一组公钥
	 *
	 * @param  caPkIndex
	 * @param rid
	 * @return (0 :操作成功,其它：错误码)
	 */
	public int delCAPKey(byte caPkIndex, byte[] rid) {
		int retVal = 0;

		byte[] reqData = BytesUtil.mergeBytes(new byte[]{caPkIndex}, Arrays.copyOf(rid, 5));
		int reqLen = reqData.length;
		byte ackData[] = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x10, (byte) 0x03, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
		byte[] termCap = aid.getTermCap();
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
		byte[] merchID = aid.getMerchId();
		byte[] merchNameLoc = Arrays.copyOf(aid.getMerchName(), 256);
		byte[] termID = aid.getTermId();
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
	 * 读取应用数据参数
	 * @param id 应用参数所在的索引
	 * @param aid 查询到的应用参数
	 * @return （0 :操作成功；其它：错误码)
	 */
	public int getAid(int id, AidInfo aid) {
		int retVal = 0;
		
		byte reqData[] = new byte[]{(byte)id};
		byte ackData[] = new byte[1024];
		int reqLen = reqData.length;
		int ackLen = 0;

		ackLen = spComm.packetComm(	(byte) 0x11, (byte) 0x02, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}
		
		if (ackLen < 452) {
			return ERR_RECVDATA_LEN;
		}

		int len1 = ackData[4] & 0xFF;
		aid.setAID_length((byte) len1);
		aid.setAID(BytesUtil.subBytes(ackData, 5, len1));
		aid.setAppSelIndicator(ackData[21]);
		aid.setTerminalPriority(ackData[22]);
		aid.setTermAppVer(BytesUtil.subBytes(ackData, 23, 2));
		int len2 = ackData[25] & 0xFF;
		aid.setTDOL_Length((byte) len2);
		aid.setTDOL(BytesUtil.subBytes(ackData, 26, len2));
		int len3 = ackData[66] & 0xFF;
		aid.setDDOL_Length((byte) len3);
		aid.setDDOL(BytesUtil.subBytes(ackData, 67, len3));
		aid.setMaxTargetPer(ackData[107]);
		aid.setTargetPer(ackData[108]);
		aid.setFloorLimit(BytesUtil.subBytes(ackData, 109, 4));
		aid.setThreshold(BytesUtil.subBytes(ackData, 113, 4));
		aid.setTAC_Default(BytesUtil.subBytes(ackData, 117, 5));
		aid.setTAC_Denial(BytesUtil.subBytes(ackData, 122, 5));
		aid.setTAC_Online(BytesUtil.subBytes(ackData, 127, 5));
		aid.setTermType(ackData[132]);
		aid.setTermCap(BytesUtil.subBytes(ackData, 133, 3));
		aid.setAddTermCap(BytesUtil.subBytes(ackData, 136, 5));
		aid.setTermCountryCode(BytesUtil.subBytes(ackData, 141, 2));
		aid.setTrnCurrencyCode(BytesUtil.subBytes(ackData, 143, 2));
		aid.setTrnCurrencyExp(ackData[145]);
		aid.setMerCateCode(BytesUtil.subBytes(ackData, 146, 2));
		aid.setTransCateCode(ackData[148]);
		aid.setEC_TFL(BytesUtil.subBytes(ackData, 149, 4));
		aid.setRFCVMLimit(BytesUtil.subBytes(ackData, 153, 4));
		aid.setRFOfflineLimit(BytesUtil.subBytes(ackData, 157, 4));
		aid.setRFTransLimit(BytesUtil.subBytes(ackData, 161, 4));
		aid.setTransProp(BytesUtil.subBytes(ackData, 165, 4));
		aid.setStatusCheck(ackData[169]);
		aid.setAcquirerID(BytesUtil.subBytes(ackData, 170, 6));
		aid.setMerchId(BytesUtil.subBytes(ackData, 176, 15));
		aid.setMerchName(BytesUtil.subBytes(ackData, 191, 256));
		aid.setTermId(BytesUtil.subBytes(ackData, 447, 8));
		aid.setTrnReferCurrencyCode(BytesUtil.subBytes(ackData, 455, 2));
		aid.setTrnReferCurrencyExp(ackData[457]);
		int len4 = ackData[458] & 0xFF;
		aid.setRiskManData_Length((byte) len4);
		aid.setRiskManData(BytesUtil.subBytes(ackData, 459, len4));

		return retVal;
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
	 * 获取指定的存储在EMV内核中的TLV数据
	 * @param tag 以int 获取{5F2A | 0x5F2A}
	 * @param data 指定的tag值 and 相关数据
	 * @return (0 操作成功;其它：错误码)
	 */
	public int getTLVData(int tag, BytesArray data)
	{
		byte[] tmp;
		if(tag < 0x100) {
			tmp = new byte[1];
			tmp[0] = (byte)tag;
		}
		else tmp = BytesUtil.short2Bytes((short)tag);		
		
		return getTLVData(tmp, data);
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
	 * 设置指定的存储在EMV内核中的TLV数据
	 * @param tag 以int 获取{5F2A | 0x5F2A}
	 * @param value the value of the specified tag.
	 * @return (0 : 操作成功；其它：错误码)
	 */
	public int setTLVData(int tag, byte value[])
	{
		byte[] tmp;
		if(tag < 0x100) {
			tmp = new byte[1];
			tmp[0] = (byte)tag;
		}
		else {
			tmp = BytesUtil.short2Bytes((short)tag);
		}
		
		return setTLVData(tmp, value);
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

	public void initTermData(){

		TerminalFixData termData = new TerminalFixData();
		
		byte[] merchIdBcd = BytesUtil.hexString2Bytes("");
		byte[] merchNameBuf = "EMV LIBRARY".getBytes();
		byte[] termIdBuf = BytesUtil.hexString2Bytes("");

		termData.setMerchName(merchNameBuf);
		termData.setMerchId(merchIdBcd);
		termData.setTermId(termIdBuf);
		termData.setSupportSM((byte)1);
		termData.setTerminalType((byte)0x22);
		termData.setCapability(new byte[]{});
		termData.setExCapability(new byte[]{(byte)0x60, (byte)0x00, (byte)0xF0, (byte)0xA0, (byte)0x01 });
		termData.setCapTransType((byte) 0x02);
		termData.setForceOnline((byte) 0x00);
		termData.setGetDataPIN((byte) 0x01);
		termData.setSurportPSESel((byte) 0x01);
		termData.setECTSI((byte) 0x01);
		termData.setEC_TermLimitCheck((byte) 0x01);
		termData.setIFDSerialNum("Terminal".getBytes());
		termData.setTransTypeValue((byte) 0);
		termData.setSupportAdvices((byte)0x01);
		termData.setBatchCapture((byte)0x01);

		writeTermData(termData, true);
	}

	public int setTermData(TerminalFixData termData){
		return writeTermData(termData, true);
	}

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
		byte[] trnCapability = termData.getCapability();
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

	public int getTermData(TerminalFixData termData){
		return readTermData(termData, true);
	}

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
	 * 应用选择
	 * @param appListType (0：正常刷卡获取离线卡片应用； 1：读取持卡人日志获取离线和联机卡片应用)
	 * @param enforcePSESel  (0：P卡先于E卡默认选择方式； 1：E卡先于P卡列表选择方式 )
	 * @param candidateList 选用的候选应用列表
	 * @return (0 :操作成功, 其它：错误码)
	*/
	public int startAppSelection(int appListType, int enforcePSESel, List candidateList) {
		int retVal = 0;

		byte[] inputData = new byte[2];
		inputData[0] = (byte)appListType;
		inputData[1] = (byte)enforcePSESel;

		byte[] reqData = inputData;
		int reqLen = reqData.length;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x02, (byte) 0x2f, reqData, reqLen, ackData, 30000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		if (retVal != 0) {
			return retVal + ERR_EMV_BASE;
		}

		parseCandidateApps(ackData,candidateList);
		
		return retVal;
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
	 * 获取处理选项 
	 * @param wparam 输入参数
	 * @param scardData 输出敏感卡数据(读取成功 敏感标记置1；读取失败 敏感标记置0)
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int getProcOption(StartAppData wparam, List scardData) {
		int   retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(wparam.getPosSer(), BytesUtil.int2Bytes(wparam.getTransAmt()), 
				BytesUtil.int2Bytes(wparam.getOtherAmt()), wparam.getTransDate(), wparam.getTransTime(), new byte[]{wparam.getTransType()});
		int reqLen = reqData.length;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x05, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
	 * 启动应用 
	 * @param appIndex 选用应用在最终选用应用列表中的序号(1 - n)
	 * @param wparam 交易输入数据结构体
	 * @param scardData 敏感卡数据(读取成功 敏感标记置1；读取失败 敏感标记置0)
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int startApplication(int appIndex, StartAppData wparam, List scardData) {
		int retVal = 0;
		
		byte[] index = new byte[]{(byte)appIndex};		
		byte[] reqData = BytesUtil.mergeBytes(index, wparam.getPosSer(), BytesUtil.int2Bytes(wparam.getTransAmt()), 
				BytesUtil.int2Bytes(wparam.getOtherAmt()), wparam.getTransDate(), wparam.getTransTime(), new byte[]{wparam.getTransType()});
		int reqLen = reqData.length;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x03, (byte) 0x2f, reqData, reqLen, ackData, 20000);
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
	 * 处理限制 
	 * @return (0 :操作成功, 其它：通讯错误码)
	 */
	public int processRestrict() {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		byte[] ackData = new byte[256];
		int reqLen = 0;
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x08, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		return retVal;
	}
	
	/**
	 * 终端风险管理  
	 * @param disFloorLim (是否禁用最低限额，true-禁用,false-不禁用)
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int terminalRiskManage(boolean disFloorLim) {
		int retVal = 0;
		
		byte[] reqData = new byte[1];
		if(disFloorLim)
			reqData[0] = 0x01;
		else
			reqData[0] = 0x00;
		int reqLen = reqData.length;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0a, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		return retVal;
	}
	
	/**
	 * 持卡人认证
	 * @param cvmType（持卡人认证方式）
	 * @param disPinPad（是否禁用密码键盘）
	 * @param cvmFollowData（输入CVM数据，返回时存放输出数据）
	 * @return 成功返回结果值，其他：错误码
	 */
	public int cardHolderValidate(int cvmType, int disPinPad, BytesArray cvmFollowData) {
		int retVal = 0;
		
		byte[] head = new byte[2];
		head[0] = (byte)cvmType;
		head[1] = (byte)disPinPad;
		byte[] reqData = null;
		if (cvmFollowData.getData() != null && cvmFollowData.getData().length != 0) {
			reqData = BytesUtil.mergeBytes(head, new byte[]{(byte)cvmFollowData.getData().length}, cvmFollowData.getData());
		}else{
			reqData = Arrays.copyOf(head, 3);
		}
		int reqLen = reqData.length;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x09, (byte) 0x2f, reqData, reqLen, ackData, 10000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		int dataLen = ackData[8] & 0xFF;
		if (9 + dataLen > ackData.length) {
			return ERR_RECVDATA_LEN;
		}
		cvmFollowData.setData(BytesUtil.subBytes(ackData, 4, 5+dataLen));

		if(retVal >= 0)
			return retVal;

		return retVal + ERR_EMV_BASE;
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
	 * 联机后续操作 
	 * @param index
	 * @param arc
	 * @param script
	 * @param ecNewBalance
	 * @param issuerAuthData
	 * @param outputData
	 * @return（0 :操作成功, 其它：错误码）
	 */
	public int onlineFollowProc(int index, byte[] arc, byte[] script, byte[] ecNewBalance, byte[] issuerAuthData, BytesArray outputData){
		int retVal = 0;

		byte[] respondeCode = new byte[2];
		if(arc != null && arc.length!=0)
			respondeCode = arc;
		
		int scriptLen = script == null?0:script.length;
		int ecNewBalanceLen = ecNewBalance==null? 0 : ecNewBalance.length;
		int issuerAuthDataLen = issuerAuthData == null? 0: issuerAuthData.length;
		
		byte[] reqData = BytesUtil.mergeBytes(new byte[]{(byte)index}, respondeCode, new byte[]{(byte)scriptLen}, scriptLen==0?new byte[0]:script,
					new byte[]{(byte)ecNewBalanceLen}, ecNewBalanceLen==0?new byte[0]:ecNewBalance, BytesUtil.short2Bytes((short)issuerAuthDataLen), 
					issuerAuthDataLen==0? new byte[0]:issuerAuthData);
		int reqLen = reqData.length;
		byte[] ackData = new byte[1024];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0c, (byte) 0x2f, reqData, reqLen, ackData, 20000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
		if (len>0 && len <= ackLen - 6) {
			outputData.setData(BytesUtil.subBytes(ackData, 6, len));
		}
		
		if(retVal != 0)
			return retVal + ERR_EMV_BASE;
		
		return retVal;
	}
	
	/**
	 * 获取指定交易日志项数
	 * @param dwLogType
	 * @return ( 该日志号下的日志项数)
	 */
	public int getCardlogItemNum(int dwLogType) {
        int balance = 0;
		int id = (dwLogType == LOGTYPE_TRANSLOG) ? 0x9f4d : 0xdf4d;
		BytesArray tagData = new BytesArray();

		int retVal = getTLVData(id, tagData);
		if (retVal == EMV_OK) {
			if (tagData.getData() != null && 2 == tagData.getData().length) {
                balance = tagData.getData()[1] & 0xFF;
			}
		}

		return balance;
	}
	
	/**
	 * 获取指定交易日志项信息 
	 * @param dwLogType (日志类型)
	 * @param dwLogItem (日志项)
	 * @param logData (日志项内容) 
	 * @return（0 :操作成功,其它:错误码）
	 */
	public int getCardlogIteminfo(int dwLogType ,int dwLogItem, BytesArray logData) {
		int retVal = 0;
		
		byte[] reqData = new byte[]{(byte)dwLogItem,(byte)dwLogType};
		int reqLen = reqData.length;
		byte[] ackData = new byte[300];
		int ackLen = 0;

		ackLen =  spComm.packetComm((byte) 0x13, (byte) 0x05, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
		logData.setData(BytesUtil.subBytes(ackData, 6, len));
		
		return retVal;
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
	 * 从EMV内核中获取指定的多个TLV数据 
	 * @param tags（标签列表）
	 * @param tlvData 返回多个tag级联的数据 （对每个tag，tlv数据采用tlv格式）
	 * @return（0 :操作成功, 其它：错误码）
	 */
	public int getTLVDataEx(int tags[], BytesArray tlvData) {
		byte [][]tmpTag = new byte[tags.length][];
		
		for(int i=0;i<tags.length;i++) {
			if(tags[i] < 0x100) {
				tmpTag[i] = new byte[1];
				tmpTag[i][0] = (byte)tags[i];

			} else {
				tmpTag[i] = BytesUtil.short2Bytes((short)tags[i]);
			}
		}
		return getTLVDataEx(tmpTag, tlvData);
	}
	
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
	public int getCardData(int tag, BytesArray data){
		
		byte[] tmp;
		if(tag < 0x100) {
			tmp = new byte[1];
			tmp[0] = (byte)tag;
		}
		else tmp = BytesUtil.short2Bytes((short) tag);		
		
		return getCardData(tmp, data);
	}
	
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
	 * 获取交易结果
	 * @param pdwFlag
	 * @return (0 :操作成功, 其它：错误码)
	 */
	public int getTransFlag(BytesArray pdwFlag) {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		int reqLen = 0;
		byte[] ackData = new byte[2048];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x13, (byte) 0x0c, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
		
		pdwFlag.setData(BytesUtil.subBytes(ackData, 4, 2));
		
		return retVal;
	}
	
	/*******************************************************************************************
	**************************非接触业务流程****************************************************
	********************************************************************************************/
	
	//开始启动非接流程
	/**
	 * 非接PBOC
	 * @param wparam 交易输入参数
	 * @param termTransPrePro （终端非接交易预处理限制数据列表，最后一项以"FF"结尾）
	 * @return （0 :操作成功, 其它：错误码）
	 */
	public int clss_PreProcess(StartAppData wparam, List termTransPrePro) {
		int retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(BytesUtil.int2Bytes(wparam.getTransAmt()), BytesUtil.int2Bytes(wparam.getOtherAmt()),
				wparam.getPosSer(), new byte[]{wparam.getTransType()}, Arrays.copyOf(wparam.getTransDate(),4), 
				Arrays.copyOf(wparam.getTransTime(),4), new byte[]{(byte)termTransPrePro.size()});
		for(int i=0; i<termTransPrePro.size(); i++) {
			byte[] endSign = new byte[2];			
			if(i == termTransPrePro.size()-1) {
				endSign[0] = (byte)'F';
				endSign[1] = (byte)'F';
             }
			
			ClssPreProcInfo clssPreProcInfo = (ClssPreProcInfo) termTransPrePro.get(i);
			
			byte[] data = BytesUtil.mergeBytes(
					BytesUtil.int2Bytes(clssPreProcInfo.getTermFLmt()), 
					BytesUtil.int2Bytes(clssPreProcInfo.getRdClssTxnLmt()), 
					BytesUtil.int2Bytes(clssPreProcInfo.getRdCVMLmt()), 
					BytesUtil.int2Bytes(clssPreProcInfo.getRdClssFLmt()), 
					Arrays.copyOf(clssPreProcInfo.getAID(),17), 
					new byte[]{clssPreProcInfo.getAidLen()}, 
					new byte[]{clssPreProcInfo.getKernType()},
					new byte[]{clssPreProcInfo.getCrypto17Flg()},
					new byte[]{clssPreProcInfo.getZeroAmtNoAllowed()},
					new byte[]{clssPreProcInfo.getStatusCheckFlg()},
					clssPreProcInfo.getReaderTTQ(),
					new byte[]{clssPreProcInfo.getTermFLmtFlg()},
					new byte[]{clssPreProcInfo.getRdClssTxnLmtFlg()},
					new byte[]{clssPreProcInfo.getRdCVMLmtFlg()},
					new byte[]{clssPreProcInfo.getRdClssFLmtFlg()},
					endSign);
			reqData = BytesUtil.mergeBytes(reqData, data);
		}
		
		int reqLen = reqData.length;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x01, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
	 * 对于非接交易，在启动业务流程之前支持终端进行配置
	 * @param supportFlag
	 * @param wparam
	 * @return （0 :操作成功, 其它：错误码）
	 */
	public int clss_PreProcessEx(byte[] supportFlag, byte forceOnDevice, StartAppData wparam) {

		int retVal = 0;
		
		byte[] reqData = BytesUtil.mergeBytes(supportFlag, new byte[]{forceOnDevice} 
		,BytesUtil.int2Bytes(wparam.getTransAmt()), BytesUtil.int2Bytes(wparam.getOtherAmt())
		,wparam.getPosSer(), new byte[]{wparam.getTransType()}, Arrays.copyOf(wparam.getTransDate(),4)
		,Arrays.copyOf(wparam.getTransTime(),4));
		int reqLen = reqData.length;
		byte[] ackData = new byte[256];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x10, (byte) 0x2f, reqData, reqLen, ackData, 10000);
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
	 * 非接交易后续处理 
	 * @param index 联机批准ATC索引
	 * @param arc 联机响应吗
	 * @param script 脚本数据
	 * @param ecNewBalance 电子现金新余额
	 * @param issuerAuthData 发卡行认证数据
	 * @param outputData 输出数据
	 * @return （0 :操作成功, 其它：错误码）
	 */
	public int clss_OnlineFollowProc(int index, byte[] arc, byte[] script, byte[] ecNewBalance, byte[] issuerAuthData, BytesArray outputData) {
		int retVal = 0;

		byte[] respondeCode = new byte[2];
		if(arc != null && arc.length!=0)
			respondeCode = arc;
		
		int scriptLen = script == null?0:script.length;
		int ecNewBalanceLen = ecNewBalance==null? 0 : ecNewBalance.length;
		int issuerAuthDataLen = issuerAuthData == null? 0: issuerAuthData.length;
		
		byte[] reqData = BytesUtil.mergeBytes(new byte[]{(byte)index}, respondeCode, new byte[]{(byte)scriptLen}, scriptLen==0?new byte[0]:script,
					new byte[]{(byte)ecNewBalanceLen}, ecNewBalanceLen==0?new byte[0]:ecNewBalance, BytesUtil.short2Bytes((short)issuerAuthDataLen), 
					issuerAuthDataLen==0? new byte[0]:issuerAuthData);
		int reqLen = reqData.length;
		byte[] ackData = new byte[1024];
		int ackLen = 0;

		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0d, (byte) 0x2f, reqData, reqLen, ackData, 20000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		int len = BytesUtil.bytes2Short(BytesUtil.subBytes(ackData, 4, 2));
		if (len>0 && len <= ackLen - 6) {
			outputData.setData(BytesUtil.subBytes(ackData, 6, len));
		}
		
		if(retVal != 0)
			return retVal + ERR_EMV_BASE;
		
		return retVal;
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
	 * 非接触 获取持卡人需要进行的验证方式
	 * @return 无需CVM/签名/联机PIN
	 */
	public int clss_getCVMType() {
		int retVal = 0;
		
		byte[] reqData = new byte[0];
		int reqLen = 0;
		byte[] ackData = new byte[256];
		int ackLen = 0;
		
		ackLen = spComm.packetComm((byte) 0x14, (byte) 0x0f, (byte) 0x2f, reqData, reqLen, ackData, 5000);
		if (ackLen < 0) {
			return ackLen;
		}

		retVal = BytesUtil.bytes2Int(ackData);
		
		return retVal;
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
