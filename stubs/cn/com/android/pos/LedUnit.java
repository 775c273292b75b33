/*
 * Stand-in (terminal, not the device's code): the four LEDs (cmd 0x02 sub 0x06).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class LedUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
