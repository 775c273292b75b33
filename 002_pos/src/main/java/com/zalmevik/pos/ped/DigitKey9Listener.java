/*
 * Records a press of keyButton9: a star goes in at the cursor, and the button's label is appended
 * to dialogEditText.
 */
package com.zalmevik.pos.ped;

import android.view.View;
import android.view.View.OnClickListener;

final class DigitKey9Listener implements OnClickListener
{

	private InputPassword owner;

	DigitKey9Listener(InputPassword paramInputPassword)
	{
		owner = paramInputPassword;
	}

	public final void onClick(View paramView)
	{
		int l = owner.passwordEdit.getSelectionStart();
		// The label is read on each press, so a shuffled layout records the digit shown.
		String s = owner.keyButton9.getText().toString();
		owner.editable.insert(l, "*");
		owner.dialogEditText = (owner.dialogEditText + s);
	}

}
