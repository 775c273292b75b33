/*
 * Stand-in (terminal, not the device's code): the service's own PIN pad.
 * Part of PosService; see its header.
 *
 * Ped_GetPin puts up the prompt (start); getPedPinResult answers -99 while the customer has not
 * finished, then the PIN block that the PED computes for the typed PIN (PedUnit.pinBlock, under
 * the PIN key keyIndex, 3DES when algoMode is 1, with the PAN field of pan), or Ped's code for a
 * cancelled prompt, a timeout or a missing key. The test types the PIN with type().
 */
package cn.com.android.pos;

import java.security.GeneralSecurityException;

public class PinPad {
	static final int PENDING = -99;
	private static final int FAILED = -10401, TIMED_OUT = -10403, CANCELLED = -10405, NO_KEY = -10406;

	private final PedUnit ped;
	private String typed;
	private int status = FAILED;
	private byte[] pinBlock;
	private long deadline;
	private String pan;
	private byte algoMode, keyIndex, pinStyle;

	PinPad(PedUnit ped) {
		this.ped = ped;
	}

	/** The customer types pin and confirms it, at the prompt that is up or else at the next one. */
	public synchronized void type(String pin) {
		typed = pin;
	}

	/** Waits up to ms for the prompt to be up; true when it is. */
	public synchronized boolean awaitPrompt(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (status != PENDING && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return status == PENDING;
	}

	synchronized void start(String title, boolean flag, int keyboardMode, String maskStr, String pan, byte algoMode,
			byte[] initData, byte[] pinData, byte minLen, byte maxLen, int timeOutMs, byte keyIndex, byte pinStyle) {
		this.pan = pan;
		this.algoMode = algoMode;
		this.keyIndex = keyIndex;
		this.pinStyle = pinStyle;
		deadline = System.currentTimeMillis() + timeOutMs;
		status = PENDING;
		notifyAll();
	}

	synchronized int result(byte[] pinBlock) {
		if (status == PENDING && typed != null)
			enter();
		else if (status == PENDING && System.currentTimeMillis() >= deadline)
			status = TIMED_OUT;
		if (status == 0)
			System.arraycopy(this.pinBlock, 0, pinBlock, 0, this.pinBlock.length);
		return status;
	}

	synchronized void cancel() {
		if (status == PENDING)
			status = CANCELLED;
	}

	private void enter() {
		// the PAN field: 0000 and the 12 digits before the check digit
		byte[] panField = ("0000" + pan.substring(pan.length() - 13, pan.length() - 1)).getBytes();
		try {
			pinBlock = ped.pinBlock((byte) (keyIndex - 1), algoMode == 1, typed, panField, pinStyle - 1);
			status = 0;
		} catch (PedUnit.Refusal r) {
			status = r.status == PedUnit.NO_KEY ? NO_KEY : FAILED;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		typed = null;
	}
}
