/*
 * Stand-in (terminal, not the device's code): the EMV kernel (cmd 0x10 to 0x16, 0x5A).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class EmvUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
