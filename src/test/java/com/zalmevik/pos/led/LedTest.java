/*
 * Checks LED control against the simulated LEDs, read back through pos.leds.state. Led.setStatus
 * takes a bit mask of LEDs and a state code, while ClssLed has one call per colour. assertLeds
 * compares all four LEDs every time, so a call that changes an LED outside its target also fails.
 */
package com.zalmevik.pos.led;

import static cn.com.android.pos.LedUnit.BLUE;
import static cn.com.android.pos.LedUnit.FLASHING;
import static cn.com.android.pos.LedUnit.GREEN;
import static cn.com.android.pos.LedUnit.OFF;
import static cn.com.android.pos.LedUnit.ON;
import static cn.com.android.pos.LedUnit.RED;
import static cn.com.android.pos.LedUnit.YELLOW;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.zalmevik.pos.TerminalTest;
import com.zalmevik.pos.emvproc.ClssLed;

public class LedTest extends TerminalTest {
	private void assertLeds(int blue, int yellow, int green, int red) {
		assertEquals("blue", blue, pos.leds.state(BLUE));
		assertEquals("yellow", yellow, pos.leds.state(YELLOW));
		assertEquals("green", green, pos.leds.state(GREEN));
		assertEquals("red", red, pos.leds.state(RED));
	}

	@Test
	public void setStatusSetsTheLedsOfTheMask() {
		Led led = new Led();
		// Mask 0x05 sets bits 0 and 2, which switch on blue and green, and state 1 means on.
		assertEquals(Led.LED_OK, led.setStatus((byte) 0x05, (byte) 1, (byte) 0, (byte) 0));
		assertLeds(ON, OFF, ON, OFF);
		// Mask 0x0C (bits 2 and 3) makes green and red flash with state 2. Blue is outside the
		// mask and stays on.
		assertEquals(Led.LED_OK, led.setStatus((byte) 0x0C, (byte) 2, (byte) 1, (byte) 30));
		assertLeds(ON, OFF, FLASHING, FLASHING);
	}

	@Test
	public void aMaskOrStateTheLedsDoNotHaveIsRefused() {
		Led led = new Led();
		// Bit 0x10 names no LED, and state 3 is not a known state. Both calls are refused and
		// change nothing.
		assertEquals(Led.LED_FAIL_RESP, led.setStatus((byte) 0x10, (byte) 1, (byte) 0, (byte) 0));
		assertEquals(Led.LED_FAIL_RESP, led.setStatus((byte) 0x01, (byte) 3, (byte) 0, (byte) 0));
		assertLeds(OFF, OFF, OFF, OFF);
	}

	@Test
	public void clssLedColours() throws Exception {
		ClssLed leds = new ClssLed();
		leds.BuleOn();
		assertLeds(ON, OFF, OFF, OFF);
		leds.YellowOn();
		assertLeds(ON, ON, OFF, OFF);
		leds.GreenFlash();
		assertLeds(ON, ON, FLASHING, OFF);
		leds.AllOff();
		assertLeds(OFF, OFF, OFF, OFF);
		// red lights for 200 ms, then all go off
		leds.BuleOn();
		// RedOn only returns after its 200 ms, so it runs on its own thread. The loop polls for up
		// to one second until red is on, then checks that blue was switched off at that point.
		Thread red = new Thread(leds::RedOn);
		red.start();
		long until = System.nanoTime() + 1_000_000_000L;
		while (pos.leds.state(RED) != ON && System.nanoTime() < until)
			Thread.sleep(5);
		assertLeds(OFF, OFF, OFF, ON);
		// join waits up to a second for RedOn to finish, after which every LED must be off.
		red.join(1000);
		assertLeds(OFF, OFF, OFF, OFF);
	}
}
