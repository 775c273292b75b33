/*
 * Stand-in (terminal, not the device's code): the four LEDs (cmd 0x02 sub 0x06).
 * Part of PosService; see its header.
 * The request is 4 bytes: a mask of the LEDs it sets (0x01 blue, 0x02 yellow, 0x04 green,
 * 0x08 red), their new state (0 off, 1 on, 2 flashing), then two flashing parameters, as
 * emvproc.ClssLed sends them. Other subs of cmd 0x02 belong to the contactless reader.
 */
package cn.com.android.pos;

public class LedUnit implements PosService.Unit {
	public static final int BLUE = 0, YELLOW = 1, GREEN = 2, RED = 3;
	public static final int OFF = 0, ON = 1, FLASHING = 2;

	private final int[] states = new int[4];

	/** The state (OFF, ON, FLASHING) of an LED (BLUE, YELLOW, GREEN, RED). */
	public synchronized int state(int led) {
		return states[led];
	}

	@Override
	public synchronized byte[] answer(int cmd, int subCmd, byte[] in) {
		if (subCmd != 0x06)
			return null;
		if (in.length != 4)
			return PosService.reply(2);
		int mask = in[0] & 0xFF, state = in[1] & 0xFF;
		if (mask == 0 || mask > 0x0F || state > FLASHING)
			return PosService.reply(2);
		for (int led = BLUE; led <= RED; led++)
			if ((mask & 1 << led) != 0)
				states[led] = state;
		return PosService.reply(0);
	}
}
