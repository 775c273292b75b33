/*
 * Stand-in (terminal, not the device's code): the magnetic stripe reader (cmd 0x03).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class MagUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
