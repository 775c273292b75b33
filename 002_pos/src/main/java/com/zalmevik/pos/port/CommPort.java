/*
 * Turns the "pos" system service's USB tty calls into serial-port operations that return fixed
 * negative error codes. The constructor looks the service up once. Each method checks that the
 * service was found, makes one remote call, and records the outcome in lastPortError, which
 * Port_GetErrCode returns. PortConnect opens the port and then applies the line settings, closing
 * the port again if the settings are refused.
 */
package com.zalmevik.pos.port;

import android.os.RemoteException;
import android.os.ServiceManager;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

public class CommPort {

	/**
	 * Base for the error codes below, which count down from it; for example, ERROR_PORT_OPEN is
	 * -10302. Methods also use it as their starting result, so a RemoteException leaves a negative
	 * value behind.
	 */
	public final static  int PORT_FIAL 				= -10300;
	public final static  int ERROR_SPCOMM_SERV	 	= PORT_FIAL -1 ;
	public final static  int ERROR_PORT_OPEN 		= PORT_FIAL -2;
	public final static  int ERROR_PORT_SETPARA     = PORT_FIAL -3;
	public final static  int ERROR_PORT_WRITE       = PORT_FIAL -4;
	public final static  int ERROR_PORT_RDTIMEOUT   = PORT_FIAL -5;
	public final static  int ERROR_PORT_READ        = PORT_FIAL -6;
	public final static  int ERROR_PORT_CLRBUF      = PORT_FIAL -7;
	public final static  int ERROR_PORT_FLUSH       = PORT_FIAL -8;
	public final static  int ERROR_PORT_CLOSE       = PORT_FIAL -9;
	
	public final static   int PORT_OK 				= 0;
	
	/**
	 * Stays null when the "pos" service could not be found, and every method checks it before
	 * making a remote call.
	 */
	private IPosManager posManager = null;
	private int    lastErrCode = 0;
	/**
	 * Holds either one of the constants above or the service's own raw return code, and each call
	 * overwrites it.
	 */
	private int lastPortError = 0;

	public CommPort()
	{
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));	
	}

	/**
	 * 获取最新的错误代码
	 * @return 错误代码
	 */
	public int Port_GetErrCode()
	{
		// After a failed call this can be the service's raw negative code rather than the ERROR_
		// constant that the call returned.
		return lastPortError;
	}

	/**
	 * @see 打开指定的 COM 口
	 * 
	 * @param	port:  COM 端口号
	 * @param	baud:  波特率
	 * @param	format:通信参数
	 * 			在使用本函数前必须为format正确赋值,各字节代表含义如下:
	 * 				format[0]= DataLen  :N[5~8] 数据长度  5,6,7, or 8
	 * 				format[1]= Parity   :{N[o],O[dd],E[ven],M[ark],S[pace]} 校验  默认N
	 * 				format[2]= StopBits :{1,1.5,2} 停止位 1,1.5 or 2
	 * 
	 * @retval 	PORT_OK		成功
	 * @retval <0			出错
	 */
	public int PortConnect(int port , int baud,byte[] format) {
		// Starting at PORT_FIAL means that a RemoteException from the open call falls into the ret
		// < 0 branch.
		int ret = PORT_FIAL;
		try {
			if (posManager == null ) {
				lastPortError = ERROR_SPCOMM_SERV;
				return lastPortError;
				
			}
		    ret = posManager.OpenUsbTtyPort(port);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(ret < 0) {
			lastPortError = ret;
			// The caller gets ERROR_PORT_OPEN while lastPortError keeps the service's own negative
			// code.
			return ERROR_PORT_OPEN;
		}
		// The 20-byte parameter block holds the fixed 0x12340001 value in bytes 0-3, the baud rate
		// in bytes 4-7, data bits at 11, parity at 14 and stop bits at 15; all other bytes stay
		// zero.
		byte[] params = new byte[20];
		byte[] temp   = null;
		temp = BytesUtil.int2Bytes(0x12340001);
		System.arraycopy(temp, 0, params, 0, 4);
		//波特率
		temp = BytesUtil.int2Bytes(baud);
		System.arraycopy(temp, 0, params, 4, 4);
		
		// 数据位
		byte dataLen = 8;
		byte check = 'N';
		byte stopBits = 1;
		// Defaults of 8, 'N' and 1 fill in whatever format leaves out; for example, format {7,'E'}
		// gives 7 data bits, 'E' parity and 1 stop bit, and a null format keeps all three
		// defaults.
		if (format != null && format.length > 0) {
			dataLen = format[0];
			if (format.length > 1) {
				check = format[1];
			}
			if (format.length > 2) {
				stopBits = format[2];
			}
		}
		params[11] = dataLen;
		// 校验
		params[14] = check;
		// 停止位
		params[15] = stopBits;
		// ret is non-negative after a successful open, so without this reset a RemoteException
		// from the settings call would look like success.
		ret = PORT_FIAL;
		try {
			ret = posManager.SetUsbTtyPortParams(port, params, params.length);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(ret < 0){
			// Closes the port that was just opened, and lastPortError is set afterwards because
			// Port_Close overwrites it.
			Port_Close(port);
			lastPortError = ret;
			return ERROR_PORT_SETPARA;
		}
		
		lastPortError = PORT_OK;
		return PORT_OK;
	}

	/**
	 * @see	发送
	 * 
	 * @param	port: COM 号
	 * @param	sBuff:发送数据缓冲区
	 * @param 	wLen: 发送数据长度
	 * 
	 * @retval 	>=0	发送长度
	 * @retval 	<0	错误
	 */
	public int Port_Send(int uPort, byte[] lpSendData, int uSendLen)
	{
		int iRet = PORT_FIAL;
		try {
			if(posManager == null)
			{
				lastPortError = ERROR_SPCOMM_SERV;
				return lastPortError;
			}
			// A non-negative service result is passed back unchanged as the number of bytes sent.
			iRet = posManager.WriteUsbTtyPort(uPort, lpSendData, uSendLen);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(iRet < 0)
		{
			lastPortError = iRet;
			return ERROR_PORT_WRITE;
		}
		lastPortError = PORT_OK;
		return iRet;
	}

	/**
	 * @see	 接收
	 * @param  port: COM 号
	 * @param  revBuff:   接收数据缓冲区
	 * @param  revLen:    要接收数据的长度
	 * @param  timeOut:   接收超时(秒), 0 不等待, <0 一直等待
	 *
	 * @retval >=0		接收数据长度
	 * @retval <0		错误
	 */
	public int Port_Recv(int uPort, byte[] lpRcvData, int uRcvLen, long uTimeouts)
	{
		int iRet = PORT_FIAL;
		int iCnt = 0;
		long s1,s2;
		// Scratch buffer; each read lands at its start and is then appended to lpRcvData at offset
		// iCnt.
		byte[] tmpBuf = new byte[uRcvLen+30];
		s1 = System.currentTimeMillis();
		if(posManager == null)
		{
			lastPortError = ERROR_SPCOMM_SERV;
			return lastPortError;
		}
		try {
			do{
				// Requests only the bytes still missing from the uRcvLen total.
				iRet = posManager.ReadUsbTtyPort(uPort, tmpBuf, uRcvLen-iCnt);
				if(iRet < 0)
				{
					lastPortError = iRet;
					return ERROR_PORT_READ;
				}
				if(iRet > 0)
				{
					// Clips an overshooting read so that lpRcvData gets at most uRcvLen bytes,
					// although iCnt still grows by the full iRet.
					if(iRet+iCnt > uRcvLen)
						System.arraycopy(tmpBuf,0,lpRcvData,iCnt,uRcvLen-iCnt);
					else
						System.arraycopy(tmpBuf,0,lpRcvData,iCnt,iRet);
					iCnt += iRet;
					if(iCnt >= uRcvLen)
					{
						lastPortError = PORT_OK;
						return iCnt;
					}
				}
				// 超时为0时只读一次，小于0时一直等待
				if( uTimeouts == 0)
				{
					lastPortError = PORT_OK;
					return iCnt;
				}
				else if( uTimeouts < 0){
					continue;
				}
				else{
					// Elapsed time is measured from entry in milliseconds. For example, with
					// uTimeouts 3 the call returns ERROR_PORT_RDTIMEOUT once more than 3000 ms
					// pass without uRcvLen bytes, and any partial count is lost.
					s2 = System.currentTimeMillis();
					if(s2-s1 > uTimeouts*1000)
					{
						lastPortError = ERROR_PORT_RDTIMEOUT;
						return lastPortError;
					}
				}
			} while(iCnt < uRcvLen);
			lastPortError = PORT_OK;
			return iCnt;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached only after a RemoteException during reading.
		lastPortError = ERROR_PORT_READ;
		return lastPortError;
	}

	/**
	 * @see	 关闭串口
	 * @param port: COM号
	 * 
	 * @retval PORT_OK 成功
	 * @retval <0	 错误
	 */
	public int Port_Close(int uPort)
	{
		if(posManager == null)
		{
			lastPortError = ERROR_SPCOMM_SERV;
			return lastPortError;
		}
		try {
			// The service's return value is not checked; only a RemoteException counts as failure.
			posManager.CloseUsbTtyPort(uPort);
		} catch (RemoteException e) {
			e.printStackTrace();
			lastPortError = ERROR_PORT_CLOSE;
			return lastPortError;
		}
		lastPortError = PORT_OK;
		return PORT_OK;
	}

	/**
	 * @see 通过 TcdrainUsbTtyPort 处理端口缓冲区
	 * @param port: COM号
	 * 
	 * @retval 0	成功
	 * @retval <0 	错误
	 */
	public int Port_ClrBuf(int uPort)
	{
		int iRet = PORT_FIAL;
		if(posManager == null)
		{
			// A missing service reports this method's own code here rather than ERROR_SPCOMM_SERV.
			lastPortError = ERROR_PORT_CLRBUF;
			return ERROR_PORT_CLRBUF;
		}
		try {
			 iRet = posManager.TcdrainUsbTtyPort(uPort);
		} catch (RemoteException e) {
			e.printStackTrace();
			lastPortError = ERROR_PORT_CLRBUF;
			return ERROR_PORT_CLRBUF;
		}
		// Only exactly 0 is success; any other result, positive included, goes into lastPortError
		// and comes back as ERROR_PORT_CLRBUF.
		if(iRet == 0)
		{
			lastPortError = PORT_OK;
			return PORT_OK;
		}
		else{
			lastPortError = iRet;
			return ERROR_PORT_CLRBUF;
		}
	}

	/**
	 * @see 清空缓冲区,清除对应缓冲区的数据
	 * 
	 * @param port:  COM号
	 * @retval 0	 成功
	 * @retval <0 	  错误
	 */
	public int Port_Flush(int uPort)
	{
		int iRet = PORT_FIAL;
		if(posManager == null)
		{
			lastPortError = ERROR_PORT_FLUSH;
			return ERROR_PORT_FLUSH;
		}
		try {
			iRet = posManager.FlushUsbTtyPort(uPort);
		} catch (RemoteException e) {
			e.printStackTrace();
			lastPortError = ERROR_PORT_FLUSH;
			return ERROR_PORT_FLUSH;
		}
		// As in Port_ClrBuf, any nonzero result is stored and mapped to ERROR_PORT_FLUSH.
		if(iRet == 0)
		{
			lastPortError = PORT_OK;
			return PORT_OK;
		}
		else{
			lastPortError = iRet;
			return ERROR_PORT_FLUSH;
		}
	}
}
