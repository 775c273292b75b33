/*
 * Drives a contactless card reader module through the channel returned by SPComm.getInstance().
 * Each operation builds a small payload and sends it with packetComm, using fixed first and third
 * bytes 2 and 47 and a command byte per operation, with a 3 or 5 second timeout. The first four
 * response bytes, decoded by bytes2Int, are a status where 0 means success. A negative packetComm
 * result is stored in lastErrorCode and reported as PICC_FAIL_COMM, and a nonzero status becomes
 * an operation-specific code. piccDetect records the card type that getCardType returns.
 */
package com.zalmevik.pos.picc;

import android.util.Log;

import com.zalmevik.pos.apdutrans.ApduResp;
import com.zalmevik.pos.apdutrans.ApduSend;
import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

import java.util.Arrays;

public class PiccCard {
	/**
	 * Holds either the raw negative result of packetComm or one of the PICC_* codes, and is read
	 * back through piccGetErrCode.
	 */
	private int lastErrorCode = 0;
	private SPComm spComm = null;
	/**
	 * Card type byte from the last successful piccDetect; it stays 0 until then.
	 */
	private byte type = 0;
	
	/*错误代码*/
	public static final int PICC_OK = 0;
	public static final int PICC_FAIL = -10700;
	public static final int PICC_FAIL_RESP = -10701;		//返回错误
	public static final int PICC_FAIL_CONFLICT = -10702;
	public static final int PICC_FAIL_PRESENT = -10703;
	public static final int PICC_FAIL_REMOVE = -10704;
	public static final int PICC_FAIL_COMM = -10705;		//通讯错误
	public static final int PICC_FAIL_FOUNDCARD = -10706;	//没有发现卡
	
	public  static final int PICC_MF_OFFSET = -20;
	public static final int MF_FAILED_AUTH = -10721;
	public static final int MF_FAILED_READ = -10722;
	public static final int MF_FAILED_WRITE = -10723;
	public static final int MF_FAILED_INIT = -10724;
	public static final int MF_FAILED_ADD = -10725;
	public static final int MF_FAILED_SUB = -10726;
	
	public PiccCard()
	{
		spComm = SPComm.getInstance();
	}
	
	
	public int  piccGetErrCode()       
	{
		return  lastErrorCode;
	}
	
	/*
	 * 功能描述:打开非接触式读卡模块
	 * 输入参数:无
	 * 输出参数:无
	 * 返回参数:错误码
	 */
	public int piccOpen()
	{
		int iRet;
		byte[] pRespData= new byte[256];
		
		// Only this method checks spComm before sending.
		if(spComm==null)
		{
			Log.d("PiccCard","sp is null");
			return PICC_FAIL_COMM;
		}
		else{
			Log.d("PiccCard","sp will be open");
			
		}
		// Command byte 1 carries no payload; only the 4-byte status of the reply is examined.
		iRet = spComm.packetComm((byte) 2,(byte) 1,
							(byte) 47,null, 0,
							pRespData, 3000);
		if (iRet < 0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		// Any nonzero status is collapsed into PICC_FAIL_RESP, so the module's own status value is
		// not kept.
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));
		if (iRet != PICC_OK)
		{
			lastErrorCode = PICC_FAIL_RESP;
			iRet = PICC_FAIL_RESP;
			return iRet;
		}
		lastErrorCode = PICC_OK;
		return lastErrorCode;		
		
	}
	
	/* 
	 * 功能描述:关闭非接触式读卡模块
	 * 输入参数:无
	 * 输出参数:无
	 * 返回参数:无
	 */
	public void piccClose()
	{
		int iRet;
		byte[] pRespData= new byte[256];
		
		// With no return value, the outcome of the close can be read only through piccGetErrCode.
		iRet = spComm.packetComm((byte) 2,(byte) 2,
								(byte) 47,null, 0,
								pRespData, 3000);
		if (iRet < 0)
		{
			lastErrorCode = iRet;
			return ;
		}
		
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));
		if (iRet != PICC_OK)
		{
			lastErrorCode = PICC_FAIL_RESP;			
			return ;
		}		
		// Reached only when the close succeeded; a failure keeps its code for piccGetErrCode.
		lastErrorCode = PICC_OK;
		return ;
	}	
	
	/* 
	 * 功能描述: 寻卡,获取卡类型
	 * 输入参数: bMode: 寻卡模式
	 * 输出参数: pCardType: 卡类型
	 *   pUid: 长度字节及其后的UID
	 *   pAtr: 首字节置0
	 *   pOther: 第3字节为后续数据长度
	 * 返回参数: 错误码  
	 */
	public int piccDetect(byte bMode,
					byte[] pCardType,byte[] pUid,byte[] pAtr,byte[] pOther)
	{
		
		int iRet;
		
		byte[] pRespData=new byte[512];

		byte[] send= new byte[3];
		// Only send[0] is transmitted because the length passed is 1.
		send[0]=bMode;
		
		iRet = spComm.packetComm((byte) 2,(byte) 3,
								(byte) 47,send, 1,
								pRespData, 3000);
		if (iRet < 0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));
		
		if ( iRet == 0 )
		{
			lastErrorCode = PICC_OK;	
			// The reply is laid out as a 4-byte status, a type byte at 4, a UID length byte at 5
			// followed by the UID, then a length byte for the other data and that data. For
			// example, a UID length of 4 copies 5 bytes into pUid, moves index to 10, takes
			// pOther[2] from byte 10 and copies the other data from byte 11.
			type=pRespData[4];
			if (pCardType!=null) pCardType[0] = type;		
			int index = 5;
			int len = 0;
			len = pRespData[index];
			
			// 长度字节连同UID一起复制
			if (len>0) System.arraycopy(pRespData,index,pUid, 0, 1+len);
			index += (len+1);
			
			pAtr[0]=0;
			
			
			pOther[0] = 0;
			pOther[1] = 0;
			pOther[2] = pRespData[index++];
			// Masked to 0..255 so that lengths above 127 are copied in full.
			len = (pOther[2] & 0xFF);
			if (len!=0) System.arraycopy(pRespData,index,pOther, 3,len);
			return lastErrorCode;
		}
		else if ( 1 == iRet )
		{
			lastErrorCode = PICC_FAIL_FOUNDCARD;
			return lastErrorCode;
		}
		else if ( 2 == iRet )
		{
			lastErrorCode = PICC_FAIL_CONFLICT;
			return lastErrorCode;
		}
		else{
			lastErrorCode = PICC_FAIL_RESP;
			return lastErrorCode;
		}		
	}


	/* 
	 * 功能描述: 确定卡已经离开读卡场
	 * 输入参数: bTickTime: 发送给读卡模块的参数
	 * bTimeOut: 未使用
	 * 返回参数: 错误码  
	 */
	public int piccRemove(byte bTickTime,byte bTimeOut) 
	{
		
		int iRet;
		
		byte[] pRespData= new byte[256];
		byte[] send=new byte[3];
		send[0] = bTickTime;		
		iRet = spComm.packetComm((byte) 2, (byte) 4,
				(byte) 47, send, 1,pRespData, 3000);

		if (iRet < 0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));
		

		// A nonzero status means the card is still in the field. A zero status is reported as
		// PICC_FAIL_REMOVE rather than PICC_OK, so callers test for that code to learn the card
		// has left.
		if ( iRet != 0 )
		{
			lastErrorCode = PICC_FAIL_PRESENT;
			return lastErrorCode;
		}
		lastErrorCode = PICC_FAIL_REMOVE;
		return lastErrorCode;
	}
		

	/* 
	 * 功能描述: 发送ISO命令
	 * 输入参数: bDevice: 设备号
	 * in: APDU命令
	 * 输出参数: out: SW1、SW2（标准的状态字节）和响应数据 
	 * 返回参数: 错误码  
	 */
	public int piccIsoCommand(byte bDevice,ApduSend in,ApduResp out)
	{
		
		int iRet;
		int iRespLen;
		
		byte[] pRespData=new byte[300];
		// The frame is the command header, one lc byte, the first lc bytes of the input data and
		// the two bytes from short2Bytes(le). For a 4-byte header and lc 2, that gives 4+1+2+2 = 9
		// bytes.
		int lc = (in.getLc() & 0xFF);
		// 命令头 + lc + 数据 + le
		byte[] pTxData = BytesUtil.mergeBytes(in.getCommand(), new byte[]{(byte) lc},
				BytesUtil.subBytes(in.getDataIn(), 0, lc), BytesUtil.short2Bytes(in.getLe()));
	
		iRet = spComm.packetComm((byte) 2, (byte) 5,
				(byte) 47, pTxData, pTxData.length,pRespData, 5000);
		if (iRet < 0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		
		// The non-negative packetComm result is taken as the number of response bytes received.
		iRespLen = iRet;
		
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));
		
		if ( iRet != 0 )
		{
			lastErrorCode = PICC_FAIL_RESP;
			return lastErrorCode;
		}
		
		// Six bytes is the minimum: four status bytes plus SW1 and SW2. With 10 bytes, the data is
		// bytes 4..7 and the status words are bytes 8 and 9.
		if (iRespLen<6)
		{
			lastErrorCode = PICC_FAIL_RESP;
			return lastErrorCode;
		}
		out.setSWA(pRespData[iRespLen-2]);
		out.setSWB(pRespData[iRespLen-1]);
		out.setDataOut(BytesUtil.subBytes(pRespData,4,iRespLen-6));
		return 0;
		
	}	
	
	/* 
	 * 功能描述: 校验密码
	 * 输入参数: bPwdType: 密码类型。为0时，用A密码；否则用B密码
	 * pPwd: 密码
	 * bBlock: 数据块号
	 * 输出参数: 无
     * 返回参数: 错误码
	 */

	public int mfAuthBlock (byte bPwdType,byte bBlock,byte[] pPwd,byte[] pOther)
	{
		
		byte[] pRespData=new byte[256];
		
		//pOther=NULL,if lc=0
		byte[] pTxData = BytesUtil.mergeBytes(new byte[]{(byte)((bPwdType == 0) ? 0x60 : 0x61)}, new byte[]{bBlock},
				Arrays.copyOf(pPwd, 6), new byte[]{(byte)(pOther != null ? pOther.length : 0)}, pOther != null ? pOther : new byte[0]);
		
		int iRet=spComm.packetComm((byte) 2,(byte) 7,(byte) 47, pTxData,pTxData.length, pRespData,5000); 
				
		if (iRet<0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
	
		iRet = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData, 0, 4));	
		
		// A failed status returns MF_FAILED_AUTH without updating lastErrorCode, which only
		// changes here on a transport failure.
		if (iRet==0)
		{
			return iRet;
		}else {
			return MF_FAILED_AUTH;
		}
		
	}
	
	/* 
	 * 功能描述: 读数据块
	 * 输入参数: bBlock: 数据块号
	 * 输出参数: pData: 数据缓冲区
     * 返回参数: 错误码
	 */

	public int mfReadBlock (byte bBlock,BytesArray pData)
	{	
		int iRet=0;
		
		byte[] pTxData=new byte[1];  pTxData[0]=bBlock;
		byte[] pRespData=new byte[256];
		
		iRet=spComm.packetComm((byte) 2,(byte) 8,(byte) 47, pTxData,(int)pTxData.length, pRespData,5000); 
					
		if (iRet<0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		int bResp = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData,0,4));
		
		if (bResp==0)
		{
			// The 16 bytes after the status are the block contents.
			pData.setData(BytesUtil.subBytes(pRespData, 4, 16));
			return bResp;
		}else {
			return MF_FAILED_READ;	
		}
	
	}
	/* 
	 * 功能描述: 写数据块
	 * 输入参数: bBlock: 数据块号,pData: 数据缓冲区
	 * 输出参数: 无
     * 返回参数: 错误码
	 */

	public int mfWriteBlock (byte bBlock,byte[] pData)
	{	
		int iRet=0;
		byte[] pRespData=new byte[256];
		
		byte[] pTxData=new byte[1+16];  
		pTxData[0]=bBlock;
		// Arrays.copyOf zero-pads a shorter pData, or truncates a longer one, to exactly 16 bytes.
		System.arraycopy(Arrays.copyOf(pData,16),0,pTxData,1,16);
	
		iRet=spComm.packetComm((byte) 2,(byte) 9,(byte) 47, pTxData,(int)pTxData.length, pRespData,5000); 
						
		if (iRet<0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		int bResp=BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData,0,4));
		
		if (bResp==0)
		{
			return bResp;
		}else {
			return MF_FAILED_WRITE;	
		}			
		
	}

	/* 
	 * 功能描述: 初始化数据块为值块
	 * 输入参数: bBlock: 数据块号,pValue: 初始化的值
	 * 输出参数: 无
     * 返回参数: 错误码
	 */	
	public int mfInitValue (byte bBlock,int pValue)
	{
		
		int iRet=0;
		
		
		int idx=0;
		byte[] pData= new byte[16];
		// The four value bytes are stored in the reverse of the order int2Bytes returns.
		byte[] pTemp=BytesUtil.int2Bytes(pValue);
		pData[idx++]=pTemp[3];
		pData[idx++]=pTemp[2];
		pData[idx++]=pTemp[1];
		pData[idx++]=pTemp[0];
	
		// 值块格式: 值, 值取反, 值, 地址, 地址取反, 地址, 地址取反
		for (;idx<8;idx++)
			pData[idx]=(byte) (~pData[idx-4]);	
		for (;idx<12;idx++)	
			pData[idx]=pData[idx-8];
		
		pData[12]=bBlock;
		pData[13]=(byte) (~bBlock);
		pData[14]=bBlock;
		pData[15]=(byte) (~bBlock);
		
		// Every failure of mfWriteBlock, including PICC_FAIL_COMM, is reported as MF_FAILED_INIT.
		iRet=mfWriteBlock(bBlock, pData);
		
		
		if (iRet==0)
		{
			return iRet;
		}else {
			return MF_FAILED_INIT;
		}

	}	
	/* 
	 * 功能描述: 加值
	 * 输入参数: bBlock: 数据块号,pValue: 加的值
	 * 输出参数: 无
     * 返回参数: 错误码
	 */

	public int mfAddValue (byte bBlock,int pValue)
	{	
		int iRet=0;
		byte[] pRespData=new byte[256];
		
		byte[] pTxData=new byte[1+4];
		pTxData[0]=bBlock;
		// The value bytes go out in int2Bytes order, unlike the reversed order that mfInitValue
		// writes.
		System.arraycopy(BytesUtil.int2Bytes(pValue),0,pTxData,1,4);
					
		iRet=spComm.packetComm((byte) 2,(byte) 10,(byte) 47, pTxData,(int)pTxData.length, pRespData,5000); 
							
		if (iRet<0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		int bResp = BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData,0,4));
		
		if (bResp==0)
		{
			return bResp;
		}else {
			return MF_FAILED_ADD;	
		}			
					
	}
		
	/* 
	 * 功能描述: 减值
	 * 输入参数: bBlock: 数据块号,pValue: 减的值
	 * 输出参数: 无
     * 返回参数: 错误码
	 */

	public	int mfReduceValue (byte bBlock,int pValue)
	{
		int iRet=0;
		byte[] pRespData=new byte[256];
		
		byte[] pTxData=new byte[1+4];
		pTxData[0]=bBlock;
		System.arraycopy(BytesUtil.int2Bytes(pValue),0,pTxData,1,4);
							
		// This builds the same 5-byte frame as mfAddValue but sends it with command byte 11.
		iRet=spComm.packetComm((byte) 2,(byte) 11,(byte) 47, pTxData,(int)pTxData.length, pRespData,5000); 
								
		if (iRet<0)
		{
			lastErrorCode = iRet;
			return PICC_FAIL_COMM;
		}
		
		int bResp=BytesUtil.bytes2Int(BytesUtil.subBytes(pRespData,0,4));

		if (bResp==0)
		{
			return 0;
		}else {
			return MF_FAILED_SUB;
		}		


		
	}

	/**
	 * This is 0 until a piccDetect call succeeds, and afterwards the type from the latest success.
	 */
	public byte getCardType()
	{
		return type;
	}
	
}
