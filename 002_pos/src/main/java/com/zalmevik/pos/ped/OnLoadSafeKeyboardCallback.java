/*
 * Only success is reported; the interface has no failure path.
 */
package com.zalmevik.pos.ped;

import android.graphics.Bitmap;

/** Receives the ten key images that Ped.loadSafeKeyboard drew, in key order 0 to 9. */
public interface OnLoadSafeKeyboardCallback {
	void onSuccess(Bitmap[] keys);
}
