/*
 * Tests the password-protect screens. Each test starts PassProtectActivity, clicks its checkbox or
 * modify row, and then builds the next screen from the intent that click recorded, so the tests
 * follow the app's own navigation. Text is typed into the edit fields and the save icon is
 * clicked. Each wrong step must raise a given toast and keep the screen open; the right step must
 * close the screen and change the values SpUtil holds. Back on the main screen, a pause and resume
 * makes it read those values again into the checkbox and the modify row. The last two tests write
 * their starting flag and number into SpUtil before the main screen is built.
 */
package com.jalnovia.eye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 1-3: password protect set, changed and cancelled from PassProtectActivity. */
@RunWith(RobolectricTestRunner.class)
public class PassProtectTest {

	/**
	 * This is the preference helper for the test application, where the assertions read the
	 * protect flag and number after each save.
	 */
	private static SpUtil sp() {
		return SpUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The screen a click on main started, set up with the intent the app sent. */
	private static <T extends Activity> T started(Activity main, Class<T> cls) {
		// This reads the intent of the last startActivity on main. If nothing was started, next is
		// null and getComponent throws; the assert fails the test if a different screen was
		// started.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		// The target is built with that same intent, so any extras main put in reach the new
		// screen; setup runs it through create, start and resume.
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * When a toast is given, the save must be refused: the latest toast must match and the screen
	 * must still be open. When it is null nothing is checked here, so callers assert isFinishing
	 * themselves.
	 */
	private static void save(Activity a, String toast) {
		a.findViewById(R.id.iv_save).performClick();
		if (toast != null) {
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
		}
	}

	private static boolean checked(Activity a) {
		return ((CheckBox) a.findViewById(R.id.cb_pass_protect)).isChecked();
	}

	@Test
	public void tickingSetsTheNumberAfterTwoMatchingEntries() {
		// The controller is kept so the test can pause and resume main later and make it refresh.
		ActivityController<PassProtectActivity> c = Robolectric.buildActivity(PassProtectActivity.class).setup();
		PassProtectActivity main = c.get();
		assertFalse(checked(main));
		// Back from the setting screen leaves protection off.
		main.findViewById(R.id.cb_pass_protect).performClick();
		started(main, PasswordProtectSettingActivity.class).findViewById(R.id.iv_back).performClick();
		// Pause then resume makes main read the stored state again; after a plain back, nothing
		// was saved, so the box stays clear.
		c.pause().resume();
		assertFalse(checked(main));

		main.findViewById(R.id.cb_pass_protect).performClick();
		PasswordProtectSettingActivity set = started(main, PasswordProtectSettingActivity.class);
		save(set, set.getString(R.string.input_pwd));
		type(set, R.id.et_input_pass, "1234");
		save(set, set.getString(R.string.input_pwd));
		// This confirmation differs from 1234 in one digit, so the save gives different_password
		// and stores nothing, as the next assert shows.
		type(set, R.id.et_confirm_pass, "1235");
		save(set, set.getString(R.string.different_password));
		assertFalse(sp().getPasswordProtect());
		type(set, R.id.et_confirm_pass, "1234");
		// Matching entries save with no toast and close the screen.
		save(set, null);
		assertTrue(set.isFinishing());
		assertTrue(sp().getPasswordProtect());
		assertEquals("1234", sp().getPasswordProtectNumber());

		c.pause().resume();
		assertTrue(checked(main));
		// With protection on, the modify row's label is drawn in black.
		assertEquals(main.getResources().getColor(R.color.black),
				((TextView) main.findViewById(R.id.tv_modify_pass_protect)).getCurrentTextColor());
	}

	@Test
	public void changingNeedsTheOldNumber() {
		sp().setPasswordProtect(true);
		sp().setPasswordProtectNumber("1234");
		PassProtectActivity main = Robolectric.buildActivity(PassProtectActivity.class).setup().get();
		main.findViewById(R.id.linearlayout_modify_pass_protect).performClick();
		ModifyPasswordActivity mod = started(main, ModifyPasswordActivity.class);
		// The same error text is expected for an empty old number and for a wrong one.
		String wrong = mod.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR);
		save(mod, wrong);
		type(mod, R.id.et_input_old_pass, "9999");
		type(mod, R.id.et_input_new_pass, "5678");
		type(mod, R.id.et_confirm_new_pass_protect, "5678");
		save(mod, wrong);
		type(mod, R.id.et_input_old_pass, "1234");
		// The old number is now right, but an empty confirmation gives input_pwd before the two
		// new numbers are compared.
		type(mod, R.id.et_confirm_new_pass_protect, "");
		save(mod, mod.getString(R.string.input_pwd));
		type(mod, R.id.et_confirm_new_pass_protect, "5670");
		save(mod, mod.getString(R.string.different_password));
		// A mismatch leaves the stored number as it was.
		assertEquals("1234", sp().getPasswordProtectNumber());
		type(mod, R.id.et_confirm_new_pass_protect, "5678");
		save(mod, null);
		assertTrue(mod.isFinishing());
		assertEquals("5678", sp().getPasswordProtectNumber());
		// Changing the number leaves protection switched on.
		assertTrue(sp().getPasswordProtect());
	}

	@Test
	public void untickingCancelsOnlyWithTheRightNumber() {
		sp().setPasswordProtect(true);
		sp().setPasswordProtectNumber("1234");
		ActivityController<PassProtectActivity> c = Robolectric.buildActivity(PassProtectActivity.class).setup();
		PassProtectActivity main = c.get();
		// The flag was stored before setup, so the box starts ticked.
		assertTrue(checked(main));
		// Clicking a ticked box opens the cancel screen; it does not clear protection by itself.
		main.findViewById(R.id.cb_pass_protect).performClick();
		CancelPassActivity cancel = started(main, CancelPassActivity.class);
		type(cancel, R.id.et_input_pass_cancel, "4321");
		save(cancel, cancel.getString(R.string.NPC_D_MPI_MON_ERROR_USER_PWD_ERROR));
		assertTrue(sp().getPasswordProtect());
		type(cancel, R.id.et_input_pass_cancel, "1234");
		save(cancel, null);
		assertTrue(cancel.isFinishing());
		assertFalse(sp().getPasswordProtect());

		c.pause().resume();
		assertFalse(checked(main));
		// While off, the modify row opens nothing.
		main.findViewById(R.id.linearlayout_modify_pass_protect).performClick();
		// Null means the click started no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
