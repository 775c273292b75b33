package com.zalmevik.pos.spcomm;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

/**
 * Singleton around the "pos" service for the USB serial port; calls return SPManager error codes,
 * and a null service gives ERROR_SPCOMM_SERV where checked.
 */
public class SPManager {
	public final static String TAG				=	"SPManager";
	public final static int ERROR_SUCCESS		=	0;				// 成功
	public final static int ERROR_SPCOMM		=	-100;			// spcomm错误
	public final static int ERROR_SPCOMM_SERV	=	-101;			// 服务未启动
	public final static int ERROR_SPCOMM_OPEN	=	-102;			// 打开串口失败
	public final static int ERROR_SPCOMM_SETPARA=	-103;			// 设置串口参数失败
	public final static int ERROR_SPCOMM_WRITE	=	-104;			// 串口写访问失败
	public final static int ERROR_SPCOMM_READ	=	-105;			// 串口读访问失败
	public final static int ERROR_SPCOMM_WRTIMEO=	-106;			// 串口写访问超时
	public final static int ERROR_SPCOMM_RDTIMEO=	-107;			// 串口读访问超时
	public final static int ERROR_SPCOMM_OTHER	=	-108;			// 其它

	private IPosManager posManager = null;

	private static SPManager sharedInstance = null;
	private static Object lock = SPManager.class;

	private SPManager()
	{
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}
	
	public static SPManager getInstance()
	{
		synchronized (lock)
		{
			if (sharedInstance == null)
			{
				sharedInstance = new SPManager();
			}
			return sharedInstance;
		}
	}

	public IPosManager getIPosManager()
	{
		return posManager;
	}
	
	/*
	 * 打印byte数组
	 */
	public void logHex(String tag, byte[] buf, int count)
	{
		String str = "";
		if( buf != null )
			str = BytesUtil.bytes2HexString(BytesUtil.subBytes(buf, 0, Math.min(buf.length, count)));
		Log.d(TAG, tag + str);
	}
	/*
	 * 打开usb-tty串口
	 *  */
	public int openUsbTtyPort(int nSerialNumber)
	{
		int ret = -1;
		try {
			if(posManager == null)
				return ERROR_SPCOMM_SERV;
			ret = posManager.OpenUsbTtyPort(nSerialNumber);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A RemoteException leaves ret at -1 and is reported as an open failure.
		if( ret < 0 )
			return ERROR_SPCOMM_OPEN;
		else
			return ERROR_SUCCESS;
	}

		/*
	 * 关闭tty串口
	 *  */
	public void closeUsbTtyPort(int nSerialNumber)
	{
		try {
			if(posManager == null)
				return;
			posManager.CloseUsbTtyPort(nSerialNumber);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * 设置tty串口参数
	 *  */
	public int setUsbTtyPortParams(int nSerialNumber, int speed, int databit, int stopbit, int parity)
	{
		int nRet = -1;
		try {
			if(posManager == null)
				return ERROR_SPCOMM_SERV;
			byte []data = new byte[20];
			// Fixed leading word of the 20-byte parameter block, followed by speed, data bits, and
			// stop bits in the high byte over parity in the low byte; the last four bytes stay
			// zero.
			byte []temp = BytesUtil.int2Bytes(305397761);
			System.arraycopy(temp, 0, data, 0, 4);
			temp = BytesUtil.int2Bytes(speed);
			System.arraycopy(temp, 0, data, 4, 4);
			temp = BytesUtil.int2Bytes(databit);
			System.arraycopy(temp, 0, data, 8, 4);
			temp = BytesUtil.int2Bytes((stopbit<<8)|parity);
			System.arraycopy(temp, 0, data, 12, 4);
			nRet = posManager.SetUsbTtyPortParams(nSerialNumber, data, 20);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if( nRet < 0 )
			return ERROR_SPCOMM_SETPARA;
		else
			return ERROR_SUCCESS;
	}
	/***********************************************************
	 * 从tty串口读数据
	 * 输入:
	 * 				bytesBuf：读缓冲
	 * 				maxDataCount：读缓冲长度
	 * 				timeout：读超时(ms)
	 * 输出:
	 * 				返回实际读到的数据长度
	 ***********************************************************/
	
	public int readUsbTtyPort(int nSerialNumber, byte []byteBuf, int maxDataCount, long timeout)
	{
		int ret = 0, totalLen = 0;
		// Thirty spare bytes leave room when the service returns more than asked.
		byte []tempBytes  = new byte[maxDataCount+30];
		long	startTime, endTime;
		long duringTime = 0;
		startTime = System.currentTimeMillis();
		do {
			try {
				if(posManager == null)
					return ERROR_SPCOMM_SERV;
				ret = posManager.ReadUsbTtyPort(nSerialNumber, tempBytes, maxDataCount-totalLen);
				if (ret > 0) {
					logHex("ttyRead:", tempBytes, ret);
					// Any excess beyond maxDataCount is dropped rather than overflowing byteBuf.
					if (totalLen + ret > maxDataCount)
						System.arraycopy(tempBytes, 0, byteBuf, totalLen, maxDataCount - totalLen);
					else
						System.arraycopy(tempBytes, 0, byteBuf, totalLen, ret);
					totalLen += ret;
					if (totalLen >= maxDataCount)
						return totalLen;
				}
				endTime = System.currentTimeMillis();
				// The timeout is checked only after each read call, so a blocking read can exceed
				// it.
				if ((endTime - startTime) > timeout)
					return ERROR_SPCOMM_RDTIMEO;
				if (totalLen >= maxDataCount)
					break;
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_SPCOMM_READ;
			}

		} while (true);
		
		return totalLen;
	}
	
	/*
	 * 写数据到tty串口
	 */
	public int writeUsbTtyPort(int nSerialNumber, byte []byteBuf, int dataLen, long timeout)
	{
		int ret = 0, totalLen = 0;
		long	startTime, endTime;
		long duringTime = 0;
		startTime = System.currentTimeMillis();
		do{
			try {
				// The remainder is resent each pass, but the full dataLen is passed as the length.
				byte []subData = BytesUtil.subBytes(byteBuf, totalLen, dataLen-totalLen);
				if(posManager == null)
					return ERROR_SPCOMM_SERV;
				ret = posManager.WriteUsbTtyPort(nSerialNumber, subData, dataLen);
				if (ret < 0)
					return ERROR_SPCOMM_WRITE;
				logHex("ttyWrite:", subData, ret);
				totalLen += ret;
				if( totalLen == dataLen )
					return totalLen;
				endTime = System.currentTimeMillis();
				// Timeout applies only after a partial write; a zero-byte return keeps looping
				// until it expires.
				if(( endTime - startTime ) > timeout )
					return ERROR_SPCOMM_WRTIMEO;
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_SPCOMM_WRITE;
			}

		}while( totalLen != dataLen );
		return totalLen;
	}
	
	/*
	 * 刷新串口数据
	 */
	public int flushUsbTtyPort(int nSerialNumber)
	{
		int ret = -1;
		do {
			try {
				if(posManager == null)
					break;
				ret = posManager.FlushUsbTtyPort(nSerialNumber);
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = ERROR_SPCOMM_OTHER;
			}
		} while (false);
		// Only a service result of exactly 0 counts as success; a missing service also reports
		// ERROR_SPCOMM_OTHER.
		return ret == 0 ? ERROR_SUCCESS : ERROR_SPCOMM_OTHER;
	}
	
	/*
	 * 排干串口数据
	 */
	public int tcdrainUsbTtyPort(int nSerialNumber)
	{
		int ret = -1;
		do {
			try {
				if(posManager == null)
					break;
				ret = posManager.TcdrainUsbTtyPort(nSerialNumber);
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = ERROR_SPCOMM_OTHER;
			}
		} while (false);
		return ret == 0 ? ERROR_SUCCESS : ERROR_SPCOMM_OTHER;
	}
}
