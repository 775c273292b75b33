package com.zalmevik.pos.port;

import android.os.RemoteException;
import android.os.ServiceManager;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

/**
 * Thin wrapper over the "pos" system service; each call records its raw service result or an error
 * code in lastErrCode, read back by Port_GetErrCode.
 */
public class CommPort {

	public final static  int PORT_FIAL 				= -10300;
	/**
	 * Error codes step down from PORT_FIAL, so ERROR_SPCOMM_SERV is -10301 and ERROR_PORT_CLOSE is
	 * -10309.
	 */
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
	
	private IPosManager posManager = null;
	private int    lastErrCode = 0;
	
	public CommPort() {
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}
	
	/**
	 * 获取最新的错误代码
	 * @return 错误代码
	 */
	public int Port_GetErrCode() {
		return lastErrCode;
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
		// Stays PORT_FIAL if the remote call throws, so a RemoteException is reported as an open
		// failure.
		int ret = PORT_FIAL;
		try {
			if (posManager == null ) {
				lastErrCode = ERROR_SPCOMM_SERV;
				return lastErrCode;
				
			}
		    ret = posManager.OpenUsbTtyPort(port);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(ret < 0) {
			lastErrCode = ret;
			// The caller gets ERROR_PORT_OPEN while lastErrCode keeps the service's own negative
			// code.
			return ERROR_PORT_OPEN;
		}
		// 20-byte parameter block: bytes 0-3 a fixed header word, 4-7 the baud, 11 data bits, 14
		// parity, 15 stop bits; other bytes stay zero.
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
		// A short or null format falls back per field to 8 data bits, parity 'N' and 1 stop bit.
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
		// Reset so a RemoteException from the parameter call counts as failure rather than reusing
		// the open result.
		ret = PORT_FIAL;
		try {
			ret = posManager.SetUsbTtyPortParams(port, params, params.length);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(ret < 0){
			lastErrCode = ret;
			return ERROR_PORT_SETPARA;
		}
		
		lastErrCode = PORT_OK;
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
	public int Port_Send(int port, byte[] sBuff, int wLen) {
		
		int ret = PORT_FIAL;
		try {
			if (posManager == null ) {
				lastErrCode = ERROR_SPCOMM_SERV;
				return lastErrCode;
			}
		    // A negative write result is kept in lastErrCode; a non-negative one is returned as
		    // the byte count, which may be less than wLen.
		    ret = posManager.WriteUsbTtyPort(port, sBuff, wLen);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(ret < 0) {
			lastErrCode = ret;
			return ERROR_PORT_WRITE;
		}
		
		lastErrCode = PORT_OK;
		return ret;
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
	public int Port_Recv(int port, byte[] revBuff, int revLen, long timeOut) {
		long recTimes = 0;
		int recLen    = 0;   //已经接收数据长度
		int readLen = 0;
		long temp    = 0;
		
		// Scratch buffer is 30 bytes larger than revLen; copies into revBuff are clamped so
		// revBuff never receives more than revLen bytes.
		byte[] cacheBuff = new byte[revLen+30];
		recTimes = System.currentTimeMillis();
		
		try {
			if (posManager == null ) {
				lastErrCode = ERROR_SPCOMM_SERV;
				return lastErrCode;
			}
			
			do{
				readLen = posManager.ReadUsbTtyPort(port, cacheBuff, revLen - recLen);
				if(readLen > 0) {
					
					// If the service returns more than was asked, only the missing bytes are
					// copied, but recLen still grows by readLen and the return can exceed revLen.
					if(readLen + recLen > revLen){
						System.arraycopy(cacheBuff, 0, revBuff, recLen, revLen - recLen);
					}else{
						System.arraycopy(cacheBuff, 0, revBuff, recLen, readLen);
					}
					
		    		recLen  += readLen;
					if(recLen >= revLen) {
						lastErrCode = PORT_OK;
						return  recLen;
					}
				}
				// With timeOut 0 one read is made and whatever arrived is returned, possibly 0.
				if(timeOut == 0) {
					lastErrCode = PORT_OK;
					return recLen;
				}
				
				// Negative timeOut polls with no delay until revLen bytes arrive.
				if(timeOut < 0) {
					continue;
				}
				temp = System.currentTimeMillis();
				// timeOut is in seconds; e.g. 3 allows just over 3000 ms since the first read
				// before ERROR_PORT_RDTIMEOUT.
				if(temp - recTimes > timeOut*1000) {
					lastErrCode = ERROR_PORT_RDTIMEOUT;
					return  ERROR_PORT_RDTIMEOUT;
				 }
			}while(recLen < revLen);

		} catch (RemoteException e) {
			e.printStackTrace();
			lastErrCode = ERROR_PORT_READ;
			return ERROR_PORT_READ;
		}
		lastErrCode = PORT_OK;
		return  recLen;
	}

	/**
	 * @see	 关闭串口
	 * @param port: COM号
	 * 
	 * @retval PORT_OK 成功
	 * @retval <0	 错误
	 */
	public int Port_Close(int port) {
		try {
			if (posManager == null ) {
				lastErrCode = ERROR_SPCOMM_SERV;
				return lastErrCode;
			}
		    // The close call's return value is ignored; only a RemoteException is treated as
		    // failure.
		    posManager.CloseUsbTtyPort(port);
		} catch (RemoteException e) {
			e.printStackTrace();
			lastErrCode = ERROR_PORT_CLOSE;
			return lastErrCode;
		}
		
		lastErrCode = PORT_OK;
		return PORT_OK;
	}

	/**
	 * @see 通过 TcdrainUsbTtyPort 处理端口缓冲区
	 * @param port: COM号
	 * 
	 * @retval 0	成功
	 * @retval <0 	错误
	 */
	public int Port_ClrBuf(int port) {
		int ret = 0;
		try {
			if(posManager != null){
				ret = posManager.TcdrainUsbTtyPort(port);
				if (ret == 0) {
					lastErrCode = PORT_OK;
					return PORT_OK;
				} else {
					lastErrCode = ret;
					return  ERROR_PORT_CLRBUF;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Reached when the service is missing or threw; both report ERROR_PORT_CLRBUF.
		lastErrCode = ERROR_PORT_CLRBUF;
		return ERROR_PORT_CLRBUF;
	}

	/**
	 * @see 清空缓冲区,清除对应缓冲区的数据
	 * 
	 * @param port:  COM号
	 * @retval 0	 成功
	 * @retval <0 	  错误
	 */
	public int Port_Flush(int port) {
		int ret = 0;
		try {
			if(posManager != null){
				ret = posManager.FlushUsbTtyPort(port);
				if (ret == 0) {
					lastErrCode = PORT_OK;
					return PORT_OK;
				} else {
					lastErrCode = ret;
					return  ERROR_PORT_FLUSH;
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		lastErrCode = ERROR_PORT_FLUSH;
		return ERROR_PORT_FLUSH;
	}
}
