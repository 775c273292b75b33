package com.zalmevik.pos.scanner;

import android.os.RemoteException;
import android.os.ServiceManager;

import cn.com.android.pos.IPosManager;

/**
 * Thin wrapper over the "pos" system service; every call returns SCANNER_OK/SCANNER_ERROR or -1 on
 * a missing service or a remote failure.
 */
public class Scanner
{
	private IPosManager posManager = null;
	/**
	 * The four control frames share a three-byte prefix and differ only in the last byte, which
	 * selects setup, stop, start or reset.
	 */
	private final byte setupCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x01};
	private final byte stopCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x02};
	private final byte startCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x03};
	private final byte resetCommand[] = {(byte)0xAA, (byte)0xCC, (byte)0xDD, (byte)0x04};

	public final int	SCANNER_OK						=		0;
	public final int	SCANNER_ERROR					=		-1;

	public Scanner() {
		// posManager stays null when the service is not registered; each method then reports an
		// error instead of throwing.
		posManager = IPosManager.Stub.asInterface(ServiceManager.getService("pos"));
	}

	public int Scanner_Open() {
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

	/**
	 * Returns the byte count from the read, or -1 when setup/start fails or the wait is
	 * interrupted.
	 */
	public int Scanner_ReadData(byte[] data, int lenIn ) {
		int ret = 0;
		// discard any stale data before configuring the scanner
		byte[] data_dmy = new byte[100];
		ReadPosScanBar(data_dmy, data_dmy.length);
		
		ret = SetPosScanBarParams(setupCommand, setupCommand.length);

		// Start is sent only when setup returned a non-negative result.
		if (0 <= ret) {
			ret = SetPosScanBarParams(startCommand, startCommand.length);
		}
		
		if (-1 == ret) {
			return -1;
		}
		
		try {
			// Gives the scanner one second to decode before the read; the call blocks the calling
			// thread for that long.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return -1;
		}

		return ReadPosScanBar(data, lenIn);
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
				// Always sends four bytes, ignoring bufSize, so every command array must be at
				// least four bytes long.
				ret = posManager.SetPosScanBarParams(byteBuf, 4);
			} catch (RemoteException e) {
				e.printStackTrace();
				ret = -1;
			}
		}
		return ret;
	}
}
