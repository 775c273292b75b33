/*
 * Stand-in (terminal, not the device's code): the service's own PIN pad.
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class PinPad {
	private final PedUnit ped;

	PinPad(PedUnit ped) {
		this.ped = ped;
	}

	void start(String title, boolean flag, int keyboardMode, String maskStr, String pan, byte algoMode,
			byte[] initData, byte[] pinData, byte minLen, byte maxLen, int timeOutMs, byte keyIndex, byte pinStyle) {
	}

	int result(byte[] pinBlock) {
		return -1;
	}

	void cancel() {
	}
}
