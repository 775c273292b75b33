package com.zalmevik.pos.spcomm;

import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import cn.com.android.pos.IPosManager;

import com.zalmevik.pos.util.BytesUtil;

/**
 * Singleton holding the "pos" service handle; tty helpers map service results to the
 * ERROR_SPCOMM_* codes.
 */
public class SPManager {

	public static final String TAG = "SPManager";
	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_SPCOMM = ERROR_SUCCESS - 100;

	public static final int ERROR_SPCOMM_SERV = ERROR_SPCOMM - 1;
	public static final int ERROR_SPCOMM_OPEN = ERROR_SPCOMM - 2;
	public static final int ERROR_SPCOMM_SETPARA = ERROR_SPCOMM - 3;
	public static final int ERROR_SPCOMM_WRITE = ERROR_SPCOMM - 4;
	public static final int ERROR_SPCOMM_READ = ERROR_SPCOMM - 5;
	public static final int ERROR_SPCOMM_WRTIMEO = ERROR_SPCOMM - 6;
	public static final int ERROR_SPCOMM_RDTIMEO = ERROR_SPCOMM - 7;
	public static final int ERROR_SPCOMM_OTHER = ERROR_SPCOMM - 8;

	private IPosManager posManager = null;
	
	private SPManager() {
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}

	private static SPManager instance = null;
	private static Object lock = SPManager.class;
	public static SPManager getInstance() {
		synchronized (lock) {
			if (instance == null) {
				instance = new SPManager();
			}
		}
		return instance;
	}
	
	public IPosManager getIPosManager(){
		return posManager;
	}
	/**
	 * @param desc
	 *            描述
	 * @param bytes
	 *            数据
	 * @param len
	 *            打印长度
	 */
	public void logHex(String desc, byte[] bytes,int len) {
		String str = desc;
		if (bytes != null) {
			str += BytesUtil.bytes2HexString(BytesUtil.subBytes(bytes, 0,
					Math.min(bytes.length,len)));
		}
		Log.d(TAG, str);
	}

	public int openUsbTtyPort(int ch) {
		int ret =-1;
		try {
			if(posManager == null) {
				return ERROR_SPCOMM_SERV;
			}
			ret = posManager.OpenUsbTtyPort(ch);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(ret <0 ){
			return ERROR_SPCOMM_OPEN;
		}
		
		return ERROR_SUCCESS;
	}

	public void closeUsbTtyPort(int ch){
		try {
			if(posManager == null){
				return ;
			}
			posManager.CloseUsbTtyPort(ch);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int setUsbTtyPortParams(int ch, int baud, int dataBits,
			int parity, int stopBits) {
		int	ret = -1;
		try {
			if(posManager == null){
				return ERROR_SPCOMM_SERV;
			}
			
			byte[] cmd = new byte[20];
			byte[] tmp;
			// Same header word that CommPort writes as 0x12340001.
			tmp = BytesUtil.int2Bytes(305397761);
			System.arraycopy(tmp, 0, cmd, 0, 4);
			tmp = BytesUtil.int2Bytes(baud);
			System.arraycopy(tmp, 0, cmd, 4, 4);
			tmp = BytesUtil.int2Bytes(dataBits);
			System.arraycopy(tmp, 0, cmd, 8, 4);
			// Parity goes in the second lowest byte and stop bits in the lowest byte of bytes
			// 12-15.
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

	public int readUsbTtyPort(int ch, byte[] buff, int bytesToRead,
			long timeout) {
		int		bytesRead = 0;
		int 	bytesBuff = 0;
		// Scratch buffer is 30 bytes longer than the request; copies into buff are clamped to
		// bytesToRead.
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
			    	if(bytesBuff + bytesRead > bytesToRead){
						System.arraycopy(cacheBuff, 0, buff, bytesRead, bytesToRead - bytesRead);
			    	}else{
						System.arraycopy(cacheBuff, 0, buff, bytesRead, bytesBuff);
			    	}
					bytesRead += bytesBuff;
		        	if(bytesRead >= bytesToRead){
		        		return bytesRead;
		        	}
		        }
		        endTimeMs = System.currentTimeMillis();
		        // timeout is in milliseconds, checked after each read; 0 or less allows only one
		        // read.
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

	public int writeUsbTtyPort(int ch, byte[] buff, int bytesToWrite,
			long timeout) {
		int bytesWritten = 0, writeRet = 0;
		long startTimeMs = System.currentTimeMillis(), endTimeMs;

		do{
			try {
				// Each pass resends only the part not yet written.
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
		    	bytesWritten += writeRet;
			 	// Success needs the exact total; a service reporting more than was left never
			 	// matches and loops until timeout.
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

	
	public int flushUsbTtyPort(int ch) {
		int ret = -1;
		try {
			if(posManager == null){
				return ERROR_SPCOMM_OTHER;
			}
			
			ret = posManager.FlushUsbTtyPort(ch);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Any nonzero result, and a RemoteException, which leaves ret at -1, become
		// ERROR_SPCOMM_OTHER.
		if(ret != 0 ){
			return ERROR_SPCOMM_OTHER;
		}else{
			return ERROR_SUCCESS;
		}
		
	}
	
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
		if(ret != 0 ){
			return ERROR_SPCOMM_OTHER;
		}else{
			return ERROR_SUCCESS;
		}
		
	}
}
