/*
 * Handles the confirm key. If enough stars are shown, it trims the hidden digits to maxLength,
 * stops the shared timeout timer and task, and ends the dialog with result 1.
 */
package com.zalmevik.pos.ped;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.Timer;
import java.util.TimerTask;

final class ConfirmKeyListener implements OnClickListener
{
	private InputPassword owner;

	ConfirmKeyListener(InputPassword paramInputPassword)
	{
		owner = paramInputPassword;
	}

	public final void onClick(View paramView)
	{
		//当密码长度小于长度范围，需再次输入密码
		if(owner.PassWordLessThanMinLen())
		{
			// Too few stars keeps the dialog open. With allowEmpty, only a fully empty field ends
			// it, so 1 to minLength-1 stars do nothing.
			if(!owner.allowEmpty){
				//还是显示输入密码界面
				return;
			}
			else{
				if(owner.passwordEdit.getText().toString().length() == 0)
				{
					owner.dialogEditText = "";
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
					owner.endDialog(1);
					return;
				}
			}
		}
		else
		{
			//当密码长度大于范围值时，取范围内的长度位数密码
			if(owner.PassWordMoreThanMaxLen())
			{			
				// For example, maxLength 6 and digits 1234567 give 123456, matching the six stars
				// the length-capped field can show.
				owner.dialogEditText = owner.dialogEditText.substring(0,owner.maxLength);
			}	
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
			owner.endDialog(1);
		}
	}

}
