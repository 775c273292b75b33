package com.zalmevik.pos.spcomm;

import android.os.RemoteException;
import android.util.Log;

import com.zalmevik.pos.util.BytesUtil;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Singleton that builds and checks frames: STX 0x02, two-byte big-endian length, device, command,
 * indicator, sequence, data, ETX 0x03, then a big-endian CRC32.
 */
public class SPComm {

	private static SPManager spManager = null;
	
	/**
	 * Static, so the counter is shared by every user of the single SPComm instance.
	 */
	private static int seqNo = 0x00;
	
	public byte getSeqNo(){
		// Runs 1, 2, ..., 0xFF, 0x00, 0x01, ...: the counter wraps as soon as it passes 0xFF.
		if(++seqNo > 0xFF){
			seqNo = 0x00;
		}
		return (byte)seqNo;
	}

	private SPComm()
	{
		spManager = SPManager.getInstance();
	}

	private static Object lock = SPComm.class;
	private static SPComm instance = null;
	private static SPComm sharedInstance = null;
	
	public static SPComm getInstance()
	{
		synchronized (lock)
		{
			if (sharedInstance == null)
			{
				sharedInstance = new SPComm();
			}
			return sharedInstance;
		}
	}

	public static final byte INDCATOR_REQUEST = (byte) (0x2f);    //外部应用请求
	public static final byte INDCATOR_REPONSE = (byte) (0x8f);    //安全芯片返回
	public static final byte INDCATOR_BROADCAST = (byte) (0xff);  //安全芯片主动上报，不是对外部应用查询或寻求的结果

	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_SPCOMM  = ERROR_SUCCESS - 100;

	public static final int ERROR_SPCOMM_STX					= ERROR_SPCOMM -8;
	public static final int ERROR_SPCOMM_ETX					= ERROR_SPCOMM -9;
	public static final int ERROR_SPCOMM_LEN					= ERROR_SPCOMM -10;
	public static final int ERROR_SPCOMM_CMD					= ERROR_SPCOMM -11;
	public static final int ERROR_SPCOMM_IND					= ERROR_SPCOMM -12;
	public static final int ERROR_SPCOMM_CRC					= ERROR_SPCOMM -13;
	public static final int ERROR_SPCOMM_RESPCODE_LEN		    = ERROR_SPCOMM -14;
	public static final int ERROR_SPCOMM_SUBCMD					= ERROR_SPCOMM -15;
	public static final int ERROR_SPCOMM_SEQ					= ERROR_SPCOMM -16;
	
	public static final int ERROR_SPCOMM_LEN2					= ERROR_SPCOMM -17;
	public static final int ERROR_SPCOMM_LEN3					= ERROR_SPCOMM -18;
	/**
	 * @See 打开包，取包数据并校验
	 * @param srcBuff 原始数据
	 * @param srcLen  原始数据长度
	 * @return 为空表示打开包失败，否则为打开后的数据
	 */
	public synchronized byte[] openPacket(byte[] srcBuff, int srcLen) {
		// Frame: 0x02, two-byte big-endian length, cmd, subcmd, indicator, seq, data, 0x03,
		// four-byte big-endian CRC32. Assumes srcLen is at least 5.
		if ((srcBuff[0] != 0x02) || (srcBuff[srcLen - 5] != 0x03)) {
			return new byte[0];
		}
		// The length field counts cmd, subcmd, indicator, seq and data; 8 more bytes cover STX,
		// length, ETX and CRC. E.g. 3 data bytes give field 7 and a 15-byte frame.
		int packLen = ((int) (srcBuff[1] & 0xFF) << 8 | (int) (srcBuff[2] & 0xFF)) + 8;

		if (srcLen != packLen) {
			return new byte[0];
		}

		// Only request packets are accepted here; responses and broadcasts give an empty result.
		if (srcBuff[5] != INDCATOR_REQUEST) {
			return new byte[0];
		}

		CRC32 checkSum = new CRC32();
		// The CRC covers everything from the length field through ETX, excluding STX and the CRC
		// itself.
		checkSum.update(srcBuff, 1, srcLen - 5);

		long mm = checkSum.getValue();
		byte[] check = new byte[4];
		check[0] = (byte) ((mm >> 24) & 0xFF);
		check[1] = (byte) ((mm >> 16) & 0xFF);
		check[2] = (byte) ((mm >> 8) & 0xFF);
		check[3] = (byte) (mm & 0xFF);
		
		byte[] superCheck = Arrays.copyOfRange(srcBuff, srcLen-4, srcLen);
		
		if (!Arrays.equals(check, superCheck)) {
			return new byte[0];
		}
		
		// Output is cmd, subcmd, a one-byte data length, then the data; the copy uses the data
		// length itself, since lengths over 127 go negative in the byte.
		byte[] destBuff = new byte[srcLen - 10+1];
		System.arraycopy(srcBuff, 3, destBuff, 0, 2);
		destBuff[2] = (byte)(srcLen-10-2);
		System.arraycopy(srcBuff, 7, destBuff, 3, srcLen-10-2);
		return destBuff;
	}

	/**
	 * @See 打包程序，组装好数据包，并计算校验和，得到最终报文
	 * @param cmdType 命令
	 * @param subCmd 子命令
	 * @param indicator 包类型
	 * @param seqNo 包序号
	 * @param dataBuff 包体数据
	 * @param dataLen 包体长度
	 * @param packBuff 返回的整包缓存
	 * @return 整个数据包的长度
	 */
	public int makePacket(byte deviceID, byte subCmdID, byte indicator, byte seqNo, byte data[], int nLen, byte packetOut[] )
	{
		// [STX]1Byte + [LEN]2Byte + [DEV]1Byte + [CMD]1Byte + [IND]1Byte + [SEQ]1Byte
		// + [DATA]n(0)Byte + [ETX]1Byte + [CRC32]4Bytes
		// 长度
		int nLenDataOut = 0;
		// The length field adds the four device/command/indicator/sequence bytes, e.g. 3 data
		// bytes give 7.
		nLenDataOut += nLen + 4;
		packetOut[0] = 2;				// [STX]
		packetOut[1] = (byte)(nLenDataOut >> 8);
		packetOut[2] = (byte)(nLenDataOut);
		packetOut[3] = deviceID;				// [DEV]1Byte
		packetOut[4] = subCmdID;				// [CMD]1Byte
		packetOut[5] = indicator;				// [IND]1Byte
		packetOut[6] = seqNo;				// [SEQ]1Byte
		if( nLen > 0 )
		{
			System.arraycopy(data, 0, packetOut, 7, nLen);	// [DATA]n(0)Bytes
		}
		int index = 7 + nLen;					// 数据指针指到[ETX]

		packetOut[index++] = 3;				// [ETX]
		CRC32 crc32 = new CRC32();
		crc32.update(packetOut, 1, index-1);	// CRC32运算
		long crcValue = crc32.getValue();
		packetOut[index++] = (byte)((crcValue>>24)&0xFF);				// 高字节
		packetOut[index++] = (byte)((crcValue>>16)&0xFF);
		packetOut[index++] = (byte)((crcValue>>8)&0xFF);
		packetOut[index++] = (byte)((crcValue>>0)&0xFF);

		// Returns the full frame size, nLen plus 12; packetOut must be at least that long.
		return index;
	}

	/**
	 * @See 拆包程序，将数据包中的相应数据拆出来，并计算校验和，得到加密卡返回的具体数据 
	 * @param cmdType 命令
	 * @param subCmd 子命令
	 * @param indicator 包类型
	 * @param seqNo 包序号
	 * @param packBuff 返回的整包缓冲
	 * @param packLen 整包的长度
	 * @param dataBuff 返回的数据部分缓存
	 * @return 数据部分的长度，小于0为错误
	 */
	public int verifyPakcet(byte cmdType, byte subCmd, byte indicator, byte seqNo, byte[] packBuff, int packLen, byte[] dataBuff){
		// Header fields are checked before the CRC, so a mismatch is reported as the first field
		// that differs; the indicator must be a response whatever the indicator argument is.
		if(packBuff[3] != cmdType) {
			return ERROR_SPCOMM_CMD;
		}else if(packBuff[4] != subCmd) {
			return ERROR_SPCOMM_SUBCMD;
		} else if(packBuff[5] != INDCATOR_REPONSE) {
			return ERROR_SPCOMM_IND;
		} else if(packBuff[6] != seqNo) {
			return ERROR_SPCOMM_SEQ;
		}else {
			CRC32 checkSum = new CRC32();
			checkSum.update(packBuff, 1, packLen-5);
			
			long mm = checkSum.getValue();
	        byte[] check = new byte[4];
	        check[0] = (byte)((mm >> 24) & 0xFF);
	        check[1] = (byte)((mm >> 16) & 0xFF);
	        check[2] = (byte)((mm >>  8) & 0xFF);
	        check[3] = (byte)(mm & 0xFF);
	        if(packBuff[packLen-5] != 0x03) {
	        	return ERROR_SPCOMM_ETX;
	        }else if(!Arrays.equals(check, Arrays.copyOfRange(packBuff, packLen-4, packLen))) {
	        	return ERROR_SPCOMM_CRC;
	        }else {
				// Data length is packLen minus the 12 framing bytes; dataBuff may be null to get
				// only the length.
				if ((packLen > 12) && dataBuff != null) {
					System.arraycopy(packBuff, 7, dataBuff, 0, packLen - 12);
				}
				return packLen - 12; // 拆包成功
	        }
		}
	}

	/**
	 * @See 组装数据包，通过加密卡服务发送接收，校验校验和，交互成功后返回加密卡数据部分，
	 * 
	 * @param cmd 命令
	 * @param subCmd 子命令
	 * @param indicator 包类型
	 * @param sendBuff 输入数据包体缓存
	 * @param sendLen 数据包体长度
	 * @param retBuff 返回包体缓存
	 * @param retBuffLen 返回包体缓存长度
	 * @return 返回数据字段长度，小于0为错误
	 */
	public synchronized int 	packetComm(byte subCmdID, byte cmd, byte indicator,
										   byte[] dataIn, int nLen, byte[] dataOut, int timeout)
	{
		int ret = -100;
		try {
			String Tag="SPComm";
			String logRtn="";
			if( dataIn !=null  )
				logRtn=BytesUtil.bytes2HexString(BytesUtil.subBytes(dataIn,0,	nLen));
			// Logs the header bytes in hex followed by the request data.
			Log.d(Tag,String.format("%02X%02X%02X",new Object[]{Byte.valueOf(subCmdID),Byte.valueOf(cmd),Byte.valueOf(indicator)}) +logRtn);
			ret = spManager.getIPosManager().packetComm(
					subCmdID,
					cmd,
					indicator,
					dataIn,
					nLen,
					dataOut,
					timeout);
			// Only a positive count is treated as response data; zero and negatives are logged as
			// the status.
			if( ret >0 )
			{
				logRtn=BytesUtil.bytes2HexString(BytesUtil.subBytes( dataOut,0,	ret));
				Log.d(Tag,logRtn);
			}else{Log.d(Tag,"packetComm ret ="+ret);}
		} catch (RemoteException e) {
			e.printStackTrace();
			ret = ERROR_SPCOMM;
		}
		return ret;
	}
}
