package com.zalmevik.pos.port;

import android.os.RemoteException;
import android.os.ServiceManager;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

/**
 * Thin wrapper over the "pos" system service's USB tty calls; each method records the raw cause in
 * lastPortError and returns its own category code.
 */
public class CommPort {

	private IPosManager posManager = null;
	private int lastPortError = 0;
	
	public static final int PORT_FIAL = -10300;
	
	/*错误码*/
	public static final int ERROR_SPCOMM_SERV = -10301;		//pos service unavailable
	public static final int ERROR_PORT_OPEN = -10302;
	public static final int ERROR_PORT_SETPARA = -10303;
	public static final int ERROR_PORT_WRITE = -10304;
	public static final int ERROR_PORT_RDTIMEOUT = -10305;
	public static final int ERROR_PORT_READ = -10306;
	public static final int ERROR_PORT_CLRBUF = -10307;
	public static final int ERROR_PORT_FLUSH = -10308;
	public static final int ERROR_PORT_CLOSE = -10309;
	
	public static final int PORT_OK = 0;
	
	public CommPort()
	{
		// posManager is null when the service is not available, and every method checks for that
		// before calling it.
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));	
	}
	
	public int Port_GetErrCode()
	{
		return lastPortError;
	}
	
	public int PortConnect(int uPort, int uBaudRate, byte[] lpCfgData)
	{
		int iRet = PORT_FIAL;
		byte[] mCfg = new byte[20];
		byte databits = 8;
		byte chkmode = 'N';	//N,E,O
		byte stopbits = 1;
		byte[] bint;
		
		try {
			if(posManager == null)
			{
				lastPortError = ERROR_SPCOMM_SERV;
				return lastPortError;
			}
			iRet = posManager.OpenUsbTtyPort(uPort);		
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(iRet < 0)
		{
			lastPortError = iRet;
			return ERROR_PORT_OPEN;
		}
		// 配置块: 标志(0-3), 波特率(4-7), 数据位(11), 校验(14), 停止位(15)
		bint = BytesUtil.int2Bytes(305397761);
		System.arraycopy(bint, 0, mCfg, 0, 4);
		bint = BytesUtil.int2Bytes(uBaudRate);
		System.arraycopy(bint, 0, mCfg, 4, 4);
		// lpCfgData may set data bits, parity and stop bits in that order; values it leaves out
		// keep the defaults 8, 'N' and 1.
		if(lpCfgData != null && lpCfgData.length > 0)
		{
			databits = lpCfgData[0];
			if(lpCfgData.length > 1)
				chkmode = lpCfgData[1];
			if(lpCfgData.length > 2)
				stopbits = lpCfgData[2];
		}
		
		mCfg[11] = databits;
		mCfg[14] = chkmode;
		mCfg[15] = stopbits;
		

		try {
			iRet = posManager.SetUsbTtyPortParams(uPort, mCfg, mCfg.length);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(iRet < 0)
		{
			lastPortError = iRet;
			return ERROR_PORT_SETPARA;
		}
		
		lastPortError = PORT_OK;
		return PORT_OK;
	}

	public int Port_Send(int uPort, byte[] lpSendData, int uSendLen)
	{
		int iRet = PORT_FIAL;
		try {
			if(posManager == null)
			{
				lastPortError = ERROR_SPCOMM_SERV;
				return lastPortError;
			}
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

	public int Port_Recv(int uPort, byte[] lpRcvData, int uRcvLen, long uTimeouts)
	{
		int iRet = PORT_FIAL;
		int iCnt = 0;
		long s1,s2;
		// The 30 spare bytes let one read return a little more than requested without overrunning
		// tmpBuf; the extra is dropped.
		byte[] tmpBuf = new byte[uRcvLen+30];
		s1 = System.currentTimeMillis();
		if(posManager == null)
		{
			lastPortError = ERROR_SPCOMM_SERV;
			return lastPortError;
		}
		try {
			do{
				// Asks only for the bytes still missing, so iCnt reaches uRcvLen without a second
				// read overshooting.
				iRet = posManager.ReadUsbTtyPort(uPort, tmpBuf, uRcvLen-iCnt);
				if(iRet > 0)
				{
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
					s2 = System.currentTimeMillis();
					// uTimeouts is in seconds. A timeout discards the bytes already read and
					// returns an error code instead of a count.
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
		// Reached only after a RemoteException inside the read loop.
		lastPortError = ERROR_PORT_READ;
		return lastPortError;
	}
	
	public int Port_Close(int uPort)
	{
		if(posManager == null)
		{
			lastPortError = ERROR_SPCOMM_SERV;
			return lastPortError;
		}
		try {
			posManager.CloseUsbTtyPort(uPort);
		} catch (RemoteException e) {
			e.printStackTrace();
			lastPortError = ERROR_PORT_CLOSE;
			return lastPortError;
		}
		lastPortError = PORT_OK;
		return PORT_OK;
	}
	
	public int Port_ClrBuf(int uPort)
	{
		int iRet = PORT_FIAL;
		if(posManager == null)
		{
			// With no service, this reports ERROR_PORT_CLRBUF rather than ERROR_SPCOMM_SERV,
			// unlike open, send and close.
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
