/*
 * Ends the password dialog with result 4 when the cancel key is pressed. It first cancels the
 * shared timeout timer and task and nulls them, so a pending timeout cannot end the dialog a
 * second time.
 */
package com.zalmevik.pos.ped;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.Timer;
import java.util.TimerTask;

final class CancelKeyListener implements OnClickListener{
	private InputPassword owner;

	CancelKeyListener(InputPassword paramInputPassword) {
		owner = paramInputPassword;
	}

	public final void onClick(View paramView) {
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
		owner.endDialog(4);//用户取消
	}

}
