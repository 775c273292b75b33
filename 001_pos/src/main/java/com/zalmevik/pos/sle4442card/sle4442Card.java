/*
 * Sends commands for a memory card through the shared SPComm link and turns each reply into a
 * status code. Every public method builds a small request payload and sends it with packetComm
 * under group 1, using its own command number and timeout. It then reads the first four reply
 * bytes as a result code with BytesUtil.bytes2Int. Any card data follows at offset 4, or for
 * Sle_Init after a length byte at offset 4. Each command call stores its outcome in errCode, which
 * Sle_GetErrCode reads back.
 */
package com.zalmevik.pos.sle4442card;

import android.util.Log;

import com.zalmevik.pos.spcomm.SPComm;
import com.zalmevik.pos.util.BytesArray;
import com.zalmevik.pos.util.BytesUtil;

public class sle4442Card {
	
	/**
	 * Set once in the constructor from SPComm.getInstance(), and every command goes through it.
	 */
	private SPComm spComm = null;

	/**
	 * Holds the outcome of the last command that reached packetComm: an SLE_* code, or the raw
	 * negative packetComm result when communication failed. Calls rejected by a parameter check
	 * leave it unchanged.
	 */
	private int errCode = 0;
	
	public static final int SLE_OK								=	0;					/* 成功 */
	public static final int SLE_FAIL							=	-10100;				/* 失败 */
	public static final int SLE_FAIL_RESP						=	-10101;				/* 失败 响应数据数据错误*/
	public static final int SLE_FAIL_REMOVE						=	-10102;				/* 失败 卡片被拔出*/
	public static final int SLE_FAIL_COMM						=	-10103;				/* 通信错误*/
	public static final int SLE_FAIL_CARDTYPE					=	-10104;				/* 卡类型错误*/
	public static final int SLE_FAIL_PARAMETER					=	-10105;				/* 参数错误*/

	public sle4442Card() {
		spComm = SPComm.getInstance();
	}
	/**
	 * Sends nothing; it prints errCode to standard output and returns it.
	 */
	public int 	Sle_GetErrCode()
	{
		System.out.println(errCode);
		return errCode;
	}
	/*
	 * 检测卡片是否还在插槽内
	 */
	public int 	Sle_Detect(byte byteVCC, byte byteWorkFreq )
	{
		byte rspData[]=new byte[100];

		byte reqData[] = new byte[2];
		reqData[0] = byteVCC;
		reqData[1] = byteWorkFreq;
		// Command 1 sends the VCC and work-frequency bytes with a 2000 ms timeout.
		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 1,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				2000);
		if(ret<0) {
			// The raw transport error is kept here while the method returns SLE_FAIL_COMM, so
			// callers can still get the real cause from Sle_GetErrCode.
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		// This is the only method that maps result code 1 to SLE_FAIL_REMOVE.
		if( resultCode == 0 )
			errCode = SLE_OK;
		else if( resultCode == 1 )
			errCode = SLE_FAIL_REMOVE;
		else if( resultCode == 2 )
			errCode = SLE_FAIL_CARDTYPE;
		else
			errCode = SLE_FAIL_RESP;
		
		return errCode;

	}
	/*
	 * 初始化卡片
	 */
	public int 	Sle_Init(byte byteVCC, byte byteWorkFreq, byte[] bytesOut )
	{
		byte rspData[]=new byte[200];

		byte reqData[] = new byte[2];
		reqData[0] = byteVCC;
		reqData[1] = byteWorkFreq;
		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 2,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				3000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 ) {
			errCode = SLE_OK;
			// The reply is a 4-byte result code, a length byte at offset 4, and that many data
			// bytes from offset 5. bytesOut must have room for len bytes.
			byte len = rspData[4];
			if (len > 0) {
				System.arraycopy(rspData, 5, bytesOut, 0, len);
			}
			byte[] sbuf = bytesOut;
			String teststr = "";
			for(int i = 0; i < len; i++){
				// "%2X" pads with a space, and the replace turns it into a zero, so byte 0x0A logs
				// as "0A ".
				teststr += String.format("%2X", sbuf[i]).replace(" ", "0") + " ";
			}
			Log.d("SLE4442", teststr);

		}
		else if( resultCode == 2 )
			errCode = SLE_FAIL_CARDTYPE;
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 关闭卡片
	 */
	public int 	Sle_Close(byte byteVCC, byte byteWorkFreq)
	{
		byte rspData[]=new byte[100];

		byte reqData[] = new byte[2];
		reqData[0] = byteVCC;
		reqData[1] = byteWorkFreq;
		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 3,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				3000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		// Uses the same mapping as Sle_Init but carries no data: result 2 gives SLE_FAIL_CARDTYPE,
		// and any other non-zero code gives SLE_FAIL_RESP.
		if( resultCode == 0 )
			errCode = SLE_OK;
		else if( resultCode == 2 )
			errCode = SLE_FAIL_CARDTYPE;
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 密码认证
	 */
	public int 	sle4442_pwd_Auth( byte[] bytesIn )
	{
		byte reqData[] = new byte[3];
		// Only the first three bytes of bytesIn are sent. A shorter array makes arraycopy throw.
		System.arraycopy(bytesIn, 0, reqData, 0, 3);
		byte rspData[]=new byte[256];

		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 5,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		// Any non-zero code, including 2, becomes SLE_FAIL_RESP.
		if( resultCode == 0 ) {
			errCode = SLE_OK;
		}
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 读取主存储区 
	 */
	public int 	sle4442_read_mainStorageArea( byte byteAddr, int nLen, BytesArray ba )
	{
		// byteAddr is read as unsigned, so addresses 128-255 are valid.
		if( (byteAddr & 0xFF) > 255 )
			return SLE_FAIL_PARAMETER;
		if( nLen <= 0 || nLen > 256 )
			return SLE_FAIL_PARAMETER;
		// Together with the length check, this keeps the read inside a 256-byte area. For example,
		// address 240 with nLen 16 ends at 256 and passes, while nLen 17 is rejected.
		if( ((byteAddr & 0xFF) + nLen) > 256 )
			return SLE_FAIL_PARAMETER;

		byte reqData[] = new byte[3];
		reqData[0] = byteAddr;
		// The length is split into a high byte and a low byte. For example, 256 becomes 1,0 and 32
		// becomes 0,32.
		reqData[1] = (byte)(nLen/256);
		reqData[2] = (byte)(nLen%256);
		byte rspData[]=new byte[300];

		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 6,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 ) {
			// The data starts right after the 4-byte result code. rspData has 300 bytes, which
			// holds 4 + 256.
			ba.setData(BytesUtil.subBytes(rspData, 4, nLen));
			errCode = SLE_OK;
		}
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 写入主存储区 
	 */
	public int 	sle4442_write_mainStorageArea( byte byteAddr, int nLen, byte[] bytesIn )
	{
		if( (byteAddr & 0xFF) > 255 )
			return SLE_FAIL_PARAMETER;
		if( nLen <= 0 || nLen > 256 )
			return SLE_FAIL_PARAMETER;
		if( ((byteAddr & 0xFF) + nLen) > 256 )
			return SLE_FAIL_PARAMETER;

		// The request is the 3-byte address/length header followed by nLen data bytes. bytesIn
		// must hold at least nLen bytes.
		byte reqData[] = new byte[3+nLen];
		reqData[0] = byteAddr;
		reqData[1] = (byte)(nLen/256);
		reqData[2] = (byte)(nLen%256);
		System.arraycopy(bytesIn, 0, reqData, 3, nLen);
		byte rspData[]=new byte[256];

		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 7,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 )
			errCode = SLE_OK;
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 读取安全存储区 
	 */
	public int 	sle4442_read_safeStorageArea( BytesArray bytesOut )
	{
		byte rspData[]=new byte[256];

		// Command 8 sends no payload.
		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 8,
				SPComm.INDCATOR_REQUEST,
				null,
				0,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 ) {
			// Exactly four bytes after the result code are handed to bytesOut.
			bytesOut.setData(BytesUtil.subBytes(rspData, 4, 4));
			errCode = SLE_OK;
		}
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 写入安全存储区 
	 */
	public int 	sle4442_write_safeStorageArea( byte[] bytesIn )
	{
		byte reqData[] = new byte[3];
		// Like password authentication, only three bytes of bytesIn are sent.
		System.arraycopy(bytesIn, 0, reqData, 0, 3);
		byte rspData[]=new byte[256];

		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 9,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 )
			errCode = SLE_OK;
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 读取保护存储区 
	 */
	public int 	sle4442_read_protectStorageArea( BytesArray bytesOut )
	{
		byte rspData[]=new byte[256];

		// Command 10 has the same shape as the safe-area read and also returns four bytes.
		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 10,
				SPComm.INDCATOR_REQUEST,
				null,
				0,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 ) {
			bytesOut.setData(BytesUtil.subBytes(rspData, 4, 4));
			errCode = SLE_OK;
		}
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
	/*
	 * 写入保护存储区
	 */
	public int 	sle4442_write_protectStorageArea( byte byteAddr, byte byteData )
	{
		// byte is signed, so raw values 0x80 to 0xFF are negative and rejected here. Only 0 to 31
		// pass.
		if( byteAddr < 0 || byteAddr > 31 )
			return SLE_FAIL_PARAMETER;

		byte reqData[] = new byte[2];
		reqData[0] = byteAddr;
		reqData[1] = byteData;
		byte rspData[]=new byte[256];

		int ret = spComm.packetComm(
				(byte) 1,
				(byte) 11,
				SPComm.INDCATOR_REQUEST,
				reqData,
				reqData.length,
				rspData,
				5000);
		if(ret<0) {
			errCode =ret;
			return SLE_FAIL_COMM;
		}

		int resultCode = BytesUtil.bytes2Int(BytesUtil.subBytes(rspData, 0, 4));
		if( resultCode == 0 )
			errCode = SLE_OK;
		else
			errCode = SLE_FAIL_RESP;

		return errCode;
	}
}
