/*
 * Wraps the system service registered as "pos" in a lazily created, process-wide instance and
 * exposes its USB tty port calls with int status codes. The service handle is looked up once in
 * the constructor. Each port method first returns early when that handle is null, and maps a
 * RemoteException or a failing service return to one of the ERROR_SPCOMM_* codes. readUsbTtyPort
 * and writeUsbTtyPort loop over partial transfers until the requested count is reached or the
 * elapsed time passes the timeout. Each transferred chunk is logged as hex through logHex.
 */
package com.zalmevik.pos.spcomm;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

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
	private static SPManager instance = null;

	private SPManager()
	{
		// If no service is registered under "pos", this leaves posManager null, which is why each
		// port method tests for null.
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}
	
	public static SPManager getInstance()
	{
		// Locking on the class object means concurrent first calls create only one SPManager.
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
	/**
	 * @param desc
	 *            描述
	 * @param bytes
	 *            数据
	 * @param len
	 *            打印长度
	 */
	public void logHex(String desc, byte[] bytes,int len) {
		// Logs desc followed by at most len bytes, capped at the array length. When bytes is null,
		// only desc is logged.
		String str = desc;
		if (bytes != null) {
			str += BytesUtil.bytes2HexString(BytesUtil.subBytes(bytes, 0,
					Math.min(bytes.length,len)));
		}
		Log.d(TAG, str);
	}
	/*
	 * 打开usb-tty串口
	 *  */
	public int openUsbTtyPort(int nSerialNumber)
	{
		// ret starts at -1, so a RemoteException, which leaves it unchanged, is reported as
		// ERROR_SPCOMM_OPEN.
		int ret = -1;
		try {
			if(posManager == null)
				return ERROR_SPCOMM_SERV;
			ret = posManager.OpenUsbTtyPort(nSerialNumber);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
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
	
	/**
	 * 设置tty串口参数
	 *  */
	public int setUsbTtyPortParams(int ch, int baud, int dataBits,
			int parity, int stopBits) {
		int	ret = -1;
		try {
			if(posManager == null){
				return ERROR_SPCOMM_SERV;
			}
			
			// This is a 20-byte block of four ints at offsets 0, 4, 8 and 12, and the last four
			// bytes stay zero.
			byte[] cmd = new byte[20];
			byte[] tmp;
			tmp = BytesUtil.int2Bytes(305397761);
			System.arraycopy(tmp, 0, cmd, 0, 4);
			tmp = BytesUtil.int2Bytes(baud);
			System.arraycopy(tmp, 0, cmd, 4, 4);
			tmp = BytesUtil.int2Bytes(dataBits);
			System.arraycopy(tmp, 0, cmd, 8, 4);
			// Parity goes in the high byte and stop bits in the low byte. For example, parity 1
			// and stopBits 1 give 0x0101, which is 257.
			tmp = BytesUtil.int2Bytes(parity << 8 | stopBits);// 奇偶校验和停止位
			System.arraycopy(tmp, 0, cmd, 12, 4);
			ret = posManager.SetUsbTtyPortParams(ch, cmd, 20);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if(ret < 0 ){
			return ERROR_SPCOMM_SETPARA;
		}
		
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
	public int readUsbTtyPort(int ch, byte[] buff, int bytesToRead,
			long timeout) {
		int		bytesRead = 0;
		int 	bytesBuff = 0;
		// Each service call asks only for the bytes still missing, into a buffer 30 bytes larger
		// than the full request.
		byte[] cacheBuff = new byte[bytesToRead+30];
		long	startTimeMs = System.currentTimeMillis(), endTimeMs;

		do{
			try {
				if(posManager == null){
					return ERROR_SPCOMM_SERV;
				}
				
			   	bytesBuff = posManager.ReadUsbTtyPort(ch, cacheBuff, bytesToRead - bytesRead);
		        if(bytesBuff > 0){
		        	logHex("ttyRead:", cacheBuff, bytesBuff);
			    	// If the service returns more than is still needed, only the remainder is
			    	// copied, so buff is never written past bytesToRead. For example, with
			    	// bytesToRead 10, reads of 6 and then 5 copy 6 and then 4.
			    	if(bytesBuff + bytesRead > bytesToRead){
						System.arraycopy(cacheBuff, 0, buff, bytesRead, bytesToRead - bytesRead);
			    	}else{
						System.arraycopy(cacheBuff, 0, buff, bytesRead, bytesBuff);
			    	}
					bytesRead = Math.min(bytesRead + bytesBuff, bytesToRead);
		        	if(bytesRead >= bytesToRead){
		        		return bytesRead;
		        	}
		        }
		        endTimeMs = System.currentTimeMillis();
		        // The timeout is checked only after a read attempt, so at least one attempt is
		        // always made. On timeout, bytes already copied stay in buff, but the caller gets
		        // ERROR_SPCOMM_RDTIMEO instead of a count.
		        if ((endTimeMs - startTimeMs) > timeout) {
		            return ERROR_SPCOMM_RDTIMEO;
		        }
				
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_SPCOMM_READ;
			}

		}while(bytesRead < bytesToRead);
	     
		return bytesRead;
	}
	
	/**
	 * 写数据到tty串口
	 */
	public int writeUsbTtyPort(int ch, byte[] buff, int bytesToWrite,
			long timeout) {
		int bytesWritten = 0, writeRet = 0;
		long startTimeMs = System.currentTimeMillis(), endTimeMs;

		do{
			try {
				// Each pass resends only the unwritten tail, starting at bytesWritten.
				byte[] cache = BytesUtil.subBytes(buff, bytesWritten, bytesToWrite - bytesWritten);
				if(posManager == null){
					return ERROR_SPCOMM_SERV;
				}
				
		    	writeRet = posManager.WriteUsbTtyPort(ch, cache, bytesToWrite - bytesWritten);
		    	if (writeRet < 0) {
		    		return ERROR_SPCOMM_WRITE;
		    	}else{
		    		logHex("ttyWrite:", cache, writeRet);
		    	}
		    	// A zero writeRet makes no progress, so the loop repeats until the timeout check
		    	// returns ERROR_SPCOMM_WRTIMEO.
		    	bytesWritten += writeRet;
			 	if(bytesWritten == bytesToWrite){
		        	return bytesWritten;
		    	}
		        endTimeMs = System.currentTimeMillis();
		        if ((endTimeMs - startTimeMs) > timeout) {
		            return ERROR_SPCOMM_WRTIMEO;
		        }
			 	
			} catch (RemoteException e) {
				e.printStackTrace();
				return ERROR_SPCOMM_WRITE;
			}
		}while(bytesWritten != bytesToWrite);

		return bytesWritten;
	}
	
	/**
	 * 刷新串口数据
	 */
	public int flushUsbTtyPort(int ch) {
		int ret = -1;
		try {
			if(posManager == null){
				// A missing service is reported here as ERROR_SPCOMM_OTHER, not ERROR_SPCOMM_SERV.
				return ERROR_SPCOMM_OTHER;
			}
			
			ret = posManager.FlushUsbTtyPort(ch);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Any non-zero result, including the -1 left by a RemoteException, becomes
		// ERROR_SPCOMM_OTHER.
		if(ret != 0 ){
			return ERROR_SPCOMM_OTHER;
		}else{
			return ERROR_SUCCESS;
		}
		
	}
	
	/**
	 * 排干串口数据
	 */
	public int tcdrainUsbTtyPort(int ch) {
		int ret = -1;
		try {
			if(posManager == null){
				return ERROR_SPCOMM_OTHER;
			}
			
			ret = posManager.TcdrainUsbTtyPort(ch);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// This follows the same rule as flushUsbTtyPort: only a service return of exactly 0 counts
		// as success.
		if(ret != 0 ){
			return ERROR_SPCOMM_OTHER;
		}else{
			return ERROR_SUCCESS;
		}
		
	}
}
