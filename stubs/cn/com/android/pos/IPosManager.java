/*
 * Stand-in: the interface of the terminal's "pos" system service, written from the SDK's own
 * calls (only the methods they make). The terminal itself is not here; PosService in this
 * folder answers for it under Robolectric.
 */
package cn.com.android.pos;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the service's calls; Stub only registers itself under the descriptor for local lookup.
 */
public interface IPosManager extends IInterface {
	int packetComm(byte cmd, byte subCmd, byte indicator, byte[] in, int inLen, byte[] out, int timeout)
			throws RemoteException;

	int OpenUsbTtyPort(int port) throws RemoteException;

	void CloseUsbTtyPort(int port) throws RemoteException;

	int SetUsbTtyPortParams(int port, byte[] params, int len) throws RemoteException;

	int ReadUsbTtyPort(int port, byte[] buf, int len) throws RemoteException;

	int WriteUsbTtyPort(int port, byte[] buf, int len) throws RemoteException;

	int FlushUsbTtyPort(int port) throws RemoteException;

	int TcdrainUsbTtyPort(int port) throws RemoteException;

	boolean OpenPosScanBar() throws RemoteException;

	boolean ClosePosScanBar() throws RemoteException;

	int ReadPosScanBar(byte[] buf, int len) throws RemoteException;

	int SetPosScanBarParams(byte[] params, int len) throws RemoteException;

	int GetBatteryVoltage() throws RemoteException;

	int SetPrintVoltage(String state) throws RemoteException;

	void setHI98Time(int year, int month, int day, int hour, int minute, int second);

	void Ped_GetPin(String title, boolean flag, int keyboardMode, String maskStr, String pan, byte algoMode,
			byte[] initData, byte[] pinData, byte minLen, byte maxLen, int timeOutMs, byte keyIndex, byte pinStyle);

	int getPedPinResult(byte[] pinBlock);

	void cancelPedPin() throws RemoteException;

	abstract class Stub extends Binder implements IPosManager {
		private static final String DESCRIPTOR = "cn.com.android.pos.IPosManager";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPosManager asInterface(IBinder binder) {
			if (binder == null)
				return null;
			// A binder from another process gives null here, unlike generated AIDL stubs, which
			// wrap it in a Proxy.
			return (IPosManager) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
