/*
 * Stand-in (terminal, not the device's code): the printer (cmd 0x04), its paper and the battery.
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class PrinterUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}

	int batteryVoltage() {
		return 0;
	}

	int setPrintVoltage(String state) {
		return -1;
	}
}
