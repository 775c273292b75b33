/*
 * Wraps a Led with one method per lamp, each passing its own mask bit to setStatus; RedOn and
 * GreenOn block the calling thread for 200 ms and then switch every lamp off.
 */
package com.zalmevik.pos.emvproc;

import com.zalmevik.pos.led.Led;

public class ClssLed {
	private Led led;
	public ClssLed()
	{
		led = new Led();
	}
	//蓝灯亮
	public void BuleOn()
	{
		led.setStatus((byte)1, (byte)1,(byte)0, (byte)0);
	}
	//黄灯亮
	public void YellowOn()
	{
	
		led.setStatus((byte)2, (byte)1,(byte)0, (byte)0);
	}
	//关闭所有灯
	public void AllOff()
	{
	
		// The mask ORs the four bits the other methods use, so one call gives all lamps a second
		// argument of 0.
		led.setStatus((byte)(0x01|0x02|0x04|0x08), (byte)0,(byte)0, (byte)0);
	}
	//红灯亮200毫秒
	public void RedOn() {
		// Unlike GreenOn, this clears every lamp first, so red is lit alone.
		AllOff();
		led.setStatus((byte)8, (byte)1,(byte)0, (byte)0);
		
		try {
			//闪烁灯200毫秒关闭，
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		AllOff();
	}
	//绿灯亮200毫秒
	public void GreenOn() {
		led.setStatus((byte)4, (byte)1, (byte)0,(byte)0);
		
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		AllOff();
	}
	//绿灯闪烁
	public void GreenFlash()
	{
		led.setStatus((byte) 4, (byte)2, (byte)1, (byte)30);
	}
	
}
