package com.zalmevik.pos.ped;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Removes the character before the cursor from both the masked field and the stored digits.
 */
final class DeleteKeyListener implements OnClickListener{

	private InputPassword owner;

	DeleteKeyListener(InputPassword paramInputPassword)
	{
		owner = paramInputPassword;
	}


	public final void onClick(View paramView)
	{
		// With the cursor at 0, l-1 is -1 and the call throws; that is caught and printed, so
		// nothing changes.
		try{
			int l = owner.passwordEdit.getSelectionStart();
			owner.editable.delete(l-1, l);
			// The digit at the same position goes, so the two texts keep the same length.
			owner.dialogEditText = (owner.dialogEditText.substring(0, l-1) + owner.dialogEditText.substring(l));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
