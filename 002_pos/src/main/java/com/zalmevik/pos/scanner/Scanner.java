/*
 * Drives the barcode scanner through the "pos" system service, which the constructor looks up
 * once. Open and close switch the scanner and map the service's boolean result to SCANNER_OK or
 * SCANNER_ERROR. Scanner_ReadData first discards pending data, sends two four-byte command frames,
 * waits one second, and then returns the raw read result. If the service is missing or a
 * RemoteException occurs, the helpers yield -1.
 */
package com.zalmevik.pos.scanner;

import android.os.RemoteException;
import android.os.ServiceManager;

import cn.com.android.pos.IPosManager;

/**
 * @Sample
 * private Scanner scanner;
 * scanner = new Scanner();
 * int ret = scanner.Scanner_Open();
 * byte[] buffer = new byte[128];
 * ret = scanner.Scanner_ReadData(buffer, 128);
 * if(ret > 0){
 *  your code ...
 * }
 * ret = scanner.Scanner_Close();
 * 
 */

public class Scanner {
	/**
	 * Scanner_ReadData sends scanParamsFirst and then scanParamsThird, passing the bytes to the
	 * service exactly as given.
	 */
	private final byte[] scanParamsFirst = { (byte) 0xAA, (byte) 0xCC,
			(byte) 0xDD, 0x01 };
	private final byte[] scanParamsSecond = { (byte) 0xAA, (byte) 0xCC,
			(byte) 0xDD, 0x02 };
	private final byte[] scanParamsThird = { (byte) 0xAA, (byte) 0xCC,
			(byte) 0xDD, 0x03 };
	private final byte[] scanParamsFourth = { (byte) 0xAA, (byte) 0xCC,
			(byte) 0xDD, 0x04 };
	private final byte setupCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x01};
	private final byte stopCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x02};
	private final byte startCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x03};
	private final byte resetCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x04};
	
	private IPosManager posManager = null;

	public final int SCANNER_OK     =  0;
	public final int SCANNER_ERROR  = -1;

	public Scanner() {
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}

	/**
	 * 扫描打开
	 * @return SCANNER_OK          正确
	 *         SCANNER_ERROR     	错误
	 */
	public int Scanner_Open() {
		// Starting at false makes both a missing service and a RemoteException return
		// SCANNER_ERROR.
		boolean ret = false;
		if (null != posManager) {
			try {
				ret = posManager.OpenPosScanBar();
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		if (true == ret) {
			return SCANNER_OK;
		} else {
			return SCANNER_ERROR;
		}
	}

	/**
	 * 扫描关闭
	 * @return SCANNER_OK          正确
	 *         SCANNER_ERROR     	错误
	 */
	public int Scanner_Close() {
		boolean ret = false;
		if (null != posManager) {
			try {
				ret = posManager.ClosePosScanBar();
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = false;
			}
		}
		if (true == ret) {
			return SCANNER_OK;
		} else {
			return SCANNER_ERROR;
		}
	}

	/*
	 * 扫描
	 * @param bfData  数据缓冲区指针
	 * @param dwLen   缓冲区长度
	 * @return >0	 长度
	 *         ==0	没有条码读上来
	 *         <0	错误
	 */
	public int Scanner_ReadData(byte[] bfData, int  dwLen) {
		int ret;
		// Reads and throws away up to 100 bytes, so that data left from an earlier scan is not
		// returned for this one.
		ReadPosScanBar(new byte[100],100);
		
		 ret = SetPosScanBarParams(scanParamsFirst, 4);
		if(ret >= 0 ){
			// The third frame is sent only if the first one returned a non-negative result.
			ret = SetPosScanBarParams(scanParamsThird, 4);
		}
		
		// Only -1, the value the helpers give for a missing service or a RemoteException, stops
		// the read at this point.
		if(ret == -1){
			return SCANNER_ERROR;
		}
		
		try {
			// The one-second pause between the frames and the read means that every successful
			// call takes at least a second.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return SCANNER_ERROR;
		}
		
		 // Returns a positive length, 0 when no barcode was read, or a negative error.
		 ret = ReadPosScanBar(bfData, dwLen);
	
		return ret;
	}
	
	private int ReadPosScanBar(byte[] byteBuf, int bufSize) {
		int ret = -1;
		if (null != posManager) {
			try {
				ret = posManager.ReadPosScanBar(byteBuf, bufSize);
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = -1;
			}
		}
		return ret;
	}
	
	private int SetPosScanBarParams(byte byteBuf[], int bufSize) {
		int ret = -1;
		if (null != posManager) {
			try {
				// Always sends exactly four bytes, which matches the length of every frame in this
				// class.
				ret = posManager.SetPosScanBarParams(byteBuf, 4);
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = -1;
			}
		}
		return ret;
	}

}
