/*
 * Base class for SDK tests: one static PosService is reset and registered under "pos" in the
 * constructor and again before each test method.
 */
package com.zalmevik.pos;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import cn.com.android.pos.IPosManager;
import cn.com.android.pos.PosService;

/**
 * Registers the terminal stand-in under "pos" before each test, with its state reset. SPManager
 * and SPComm keep the first service they see, so every test registers the same one, already when
 * it is made, before its fields make SDK objects.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTest {
	protected static PosService pos;

	protected TerminalTest() {
		// Runs before the subclass's field initializers, which may already call SDK getInstance
		// methods.
		registerTerminal();
	}

	@Before
	public void registerTerminal() {
		if (pos == null)
			pos = new PosService();
		pos.reset();
		ShadowServiceManager.addBinderService("pos", IPosManager.class, pos);
	}
}
