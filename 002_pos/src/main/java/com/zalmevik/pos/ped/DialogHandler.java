/*
 * Any message ends the loop, whatever it holds; construction must happen on the thread that will
 * call Looper.loop(), because the handler binds to that thread's Looper.
 */
package com.zalmevik.pos.ped;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Bound to the thread that runs showDialog; its message, sent by endDialog, throws out of the
 * nested Looper.loop() so that showDialog returns the dialog's result.
 */
final class DialogHandler extends Handler {
	private final InputPassword dialog;

	DialogHandler(InputPassword dialog) {
		super(Looper.myLooper());
		this.dialog = dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		throw new RuntimeException("InputPassword ended: " + dialog.getDialogResult());
	}
}
