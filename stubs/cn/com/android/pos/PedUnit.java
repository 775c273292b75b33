/*
 * Stand-in (terminal, not the device's code): the PED key store and its cryptography (cmd 0xA3, 0xA4).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class PedUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
