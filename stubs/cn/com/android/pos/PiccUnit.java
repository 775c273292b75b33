/*
 * Stand-in (terminal, not the device's code): the contactless reader and its card (cmd 0x02 but sub 0x06).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class PiccUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
