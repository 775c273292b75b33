/*
 * Tests the InputPassword PIN dialog under Robolectric by clicking its on-screen keypad buttons.
 * enter returns showDialog's code through a FutureTask and leaves the dialog field set. The tests
 * then read the entered digits, the masked text and the key labels from that field after the
 * dialog has ended.
 */
package com.zalmevik.pos.ped;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.zalmevik.pos.TerminalTest;

/**
 * showDialog loops on its thread until the dialog ends, so each test plays the app on a thread of
 * its own with a looper: it builds the dialog there, posts the key presses and shows the dialog.
 */
public class InputPasswordTest extends TerminalTest {
	/**
	 * These are the showDialog results the tests expect for confirm, timeout and cancel.
	 */
	private static final int CONFIRMED = 1, TIMED_OUT = 3, CANCELLED = 4;
	private Activity activity;
	private InputPassword dialog;

	@Before
	public void makeActivity() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private Button key(String name) {
		// Buttons are found by the resource id named "new_keyboard_btn" plus the key name, such as
		// new_keyboard_btn7 or new_keyboard_btn_conf. MResource resolves the name at run time.
		return (Button) dialog.findViewById(MResource.getIdByName(activity, "id", "new_keyboard_btn" + name));
	}

	/** Shows the dialog, presses the keys (0-9, _del, _conf, _cancel; |n puts the cursor at n) in turn; showDialog's result. */
	private int enter(int minLength, int maxLength, int timeOutSeconds, int shuffleMode, boolean allowEmpty,
			String... keys) throws Exception {
		FutureTask<Integer> app = new FutureTask<>(() -> {
			// The looper must exist before the dialog and the Handler are built, because the
			// Handler binds to this thread's looper.
			Looper.prepare();
			dialog = new InputPassword(activity, "Enter PIN", "12.00", (byte) minLength, (byte) maxLength,
					(short) timeOutSeconds, shuffleMode, allowEmpty);
			Handler handler = new Handler(Looper.myLooper());
			for (String name : keys)
				handler.post(() -> {
					if (name.startsWith("|"))
						dialog.passwordEdit.setSelection(Integer.parseInt(name.substring(1)));
					else
						key(name).performClick();
				});
			return dialog.showDialog();
		});
		new Thread(app).start();
		// The wait is capped at ten seconds, so a dialog that never ends fails the test with a
		// TimeoutException instead of hanging the run.
		return app.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void digitsTypedAndConfirmedAreShowDialogsResult() throws Exception {
		assertEquals(CONFIRMED, enter(4, 6, 30, 0, false, "1", "9", "8", "4", "_conf"));
		assertEquals("1984", dialog.getDialogEditText());
		// The digits are kept in clear for getDialogEditText, while the field itself shows one
		// star per digit.
		assertEquals("****", dialog.passwordEdit.getText().toString());
		TextView amount = (TextView) dialog.findViewById(MResource.getIdByName(activity, "id", "new_pay_Amount"));
		// The amount appears with three leading spaces and a currency character appended.
		assertEquals("   12.00元", amount.getText().toString());
	}

	@Test
	public void deleteTakesBackTheLastDigit() throws Exception {
		assertEquals(CONFIRMED, enter(4, 6, 30, 0, false, "1", "2", "3", "_del", "4", "5", "6", "_conf"));
		assertEquals("12456", dialog.getDialogEditText());
		// with the cursor after the first star, the first digit goes
		assertEquals(CONFIRMED, enter(2, 6, 30, 0, false, "1", "2", "3", "|1", "_del", "_conf"));
		assertEquals("23", dialog.getDialogEditText());
	}

	@Test
	public void confirmBelowTheMinimumLeavesTheDialogOpenUnlessEmptyIsAllowed() throws Exception {
		// The first confirm, with two digits against a minimum of four, is ignored and entry goes
		// on.
		assertEquals(CONFIRMED, enter(4, 6, 30, 0, false, "1", "2", "_conf", "3", "4", "_conf"));
		assertEquals("1234", dialog.getDialogEditText());
		// Even with allowEmpty, one digit is still below the minimum and confirm is ignored. Once
		// the digit is deleted, confirming the empty entry ends the dialog.
		assertEquals(CONFIRMED, enter(4, 6, 30, 0, true, "1", "_conf", "_del", "_conf"));
		assertEquals("", dialog.getDialogEditText());
	}

	@Test
	public void digitsPastTheMaximumAreCutOff() throws Exception {
		// 7 and 8 arrive after six digits and are dropped.
		assertEquals(CONFIRMED, enter(4, 6, 30, 0, false, "1", "2", "3", "4", "5", "6", "7", "8", "_conf"));
		assertEquals("123456", dialog.getDialogEditText());
	}

	@Test
	public void cancelAndTimeoutEndTheDialogWithTheirCodes() throws Exception {
		assertEquals(CANCELLED, enter(4, 6, 30, 0, false, "1", "2", "_cancel"));
		// With a one-second timeout and no key presses, the dialog ends by timing out.
		assertEquals(TIMED_OUT, enter(4, 6, 1, 0, false));
	}

	@Test
	public void shuffledKeysRecordTheDigitTheyShow() throws Exception {
		// Shuffle mode 1 relabels the digit buttons. Clicking the buttons whose ids end in 0 to 3
		// records the labels those buttons show, not the digits in their ids.
		assertEquals(CONFIRMED, enter(4, 6, 30, 1, false, "0", "1", "2", "3", "_conf"));
		String labels = "";
		for (int i = 0; i < 10; i++)
			labels += key(String.valueOf(i)).getText();
		char[] digits = labels.toCharArray();
		Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));
		assertEquals(labels.substring(0, 4), dialog.getDialogEditText());
	}
}
