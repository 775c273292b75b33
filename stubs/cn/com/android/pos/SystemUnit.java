/*
 * Stand-in (terminal, not the device's code): the SP's system commands (cmd 0x00, 0xA2, 0xA3 0x21) and the service's clock.
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class SystemUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}

	void setTime(int year, int month, int day, int hour, int minute, int second) {
	}
}
