/*
 * getIdentifier returns 0 when nothing matches, so a misspelled name or type such as "layout"
 * yields id 0 rather than an exception.
 */
package com.zalmevik.pos.ped;

import android.content.Context;

/**
 * Resource ids looked up by name in the context's own package, so the SDK needs no R class.
 */
public class MResource {
	public static int getIdByName(Context context, String className, String name) {
		return context.getResources().getIdentifier(name, className, context.getPackageName());
	}
}
