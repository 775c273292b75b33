/*
 * Runs on the Timer's thread when the timeout elapses. It cancels and nulls the shared timer and
 * task so it fires only once, then ends the dialog with result 3.
 */
package com.zalmevik.pos.ped;

import java.util.Timer;
import java.util.TimerTask;

final class TimeoutTask extends TimerTask
{

	private InputPassword owner;

	TimeoutTask(InputPassword paramInputPassword)
	{
		owner = paramInputPassword;
	}

	@Override
	public final void run() {
		try
		{
			if(((Timer)(owner.timer)) != null)
			{
				((Timer)(owner.timer)).cancel();
				owner.timer = null;
			}
			if(((TimerTask)(owner.timerTask)) != null)
			{
				((TimerTask)(owner.timerTask)).cancel();
				owner.timerTask = null;
			}
			owner.endDialog(3);
			return;
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
			System.out.println("exception...");
		}
	}

}
