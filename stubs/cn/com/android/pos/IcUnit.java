/*
 * Stand-in (terminal, not the device's code): the IC and PSAM slots and SLE4442 cards (cmd 0x01).
 * Part of PosService; see its header.
 */
package cn.com.android.pos;

public class IcUnit implements PosService.Unit {
	@Override
	public byte[] answer(int cmd, int subCmd, byte[] in) {
		return null;
	}
}
