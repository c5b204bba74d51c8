/*
 * Robolectric tests of the start and login screens: startup handling of stored settings,
 * auto-login and the protect-number dialog, cloud and guest login, the remember and auto-login
 * boxes, the server dialog, registration and the find-password screen. Stored state goes through
 * SpUtil for the application, and accounts are created with AppTestSupport.register. A test first
 * writes the state it needs and then calls start(). Constants.server and Constants.port are static
 * and some tests change them, so setUp saves them and tearDown puts them back.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalnovia.eye.activity.FindPassWordActivity;
import com.jalnovia.eye.activity.LoginActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.fragment.RegisterFragment;
import com.jalnovia.eye.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5 (start, login, guest, boxes, server dialog, register, find password) and the start check of issue 7. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Hold the values of the two static settings from before the test, for tearDown to restore and
	 * for a test to compare against.
	 */
	private String server;
	private int port;

	@Before
	public void setUp() {
		server = Constants.server;
		port = Constants.port;
		// This static flag keeps its value between tests in one process, so it is set false before
		// each one.
		RegisterFragment.isFromLogintoRegister = false;
	}

	@After
	public void tearDown() {
		Constants.server = server;
		Constants.port = port;
	}

	private static SpUtil sp() {
		return SpUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static LoginActivity start() {
		// setup() runs create, start and resume, so any startup checks have already run when this
		// returns.
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	private static void waitToast(String text) {
		// This waits until the newest toast equals the given text, for messages that arrive after
		// asynchronous work.
		AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void startLoadsSavedServerAndLogsInTheStoredUser() {
		AppTestSupport.register("auto_u", "autopw1", "auto@example.com");
		sp().setServerAddress("localhost");
		// The port is stored as the string "9911" and is expected in Constants.port as the int
		// 9911 once startup has run.
		sp().setServerPort("9911");
		sp().setUserName("auto_u");
		sp().setLocalUserName("auto_u");
		sp().setPassword("autopw1");
		sp().setRemenberPass(true);
		sp().setAutoLogin(true);
		// With remember and auto-login on and the click-cancel flag unset, startup logs in without
		// a click, starts MainActivity and finishes itself.
		LoginActivity login = start();
		assertEquals("localhost", Constants.server);
		assertEquals(9911, Constants.port);
		AppTestSupport.started(MainActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void noAutoLoginAfterLogout() {
		AppTestSupport.register("auto_out", "autopw2", "out@example.com");
		sp().setUserName("auto_out");
		sp().setPassword("autopw2");
		sp().setRemenberPass(true);
		sp().setAutoLogin(true);
		// The click-cancel flag is the one logout stores. With it set, startup still fills in the
		// password but does not log in.
		sp().setIsClickedCancel(true);
		LoginActivity login = start();
		assertEquals("autopw2", text(login, R.id.et_pwd_login));
		// After one wait, nothing has started and the login screen is still open.
		AppTestSupport.waitFor(() -> true);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void cloudLoginStartsMain() {
		AppTestSupport.register("cloud_u", "cloudpw1", "cloud@example.com");
		MainActivity main = AppTestSupport.loginToMain("cloud_u", "cloudpw1");
		assertFalse(main.isFinishing());
		assertEquals("cloud_u", sp().getUserName());
		// A cloud login stores the user name and leaves the local-login flag false.
		assertFalse(sp().isLocalLogin());
	}

	@Test
	public void wrongPasswordToastsAndStays() {
		AppTestSupport.register("wrong_u", "rightpw1", "wrong@example.com");
		LoginActivity login = start();
		type(login, R.id.et_username, "wrong_u");
		type(login, R.id.et_pwd_login, "badpw");
		login.findViewById(R.id.bt_login).performClick();
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// Only the prefix is compared, because the toast can carry more text after the failure
		// message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.loginfail)));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void emptyNameOrPasswordToasts() {
		LoginActivity login = start();
		type(login, R.id.et_username, "");
		login.findViewById(R.id.bt_login).performClick();
		// The toasts are checked right after the click without waiting, so these field checks
		// happen on the click itself. An empty name is reported before the password is looked at.
		assertEquals(str(R.string.input_username), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_username, "someone");
		type(login, R.id.et_pwd_login, "");
		login.findViewById(R.id.bt_login).performClick();
		assertEquals(str(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void guestLoginGivesMenuWithoutAlarms() {
		MainActivity main = AppTestSupport.guestToMain();
		assertTrue(sp().isLocalLogin());
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// A guest sees 7 rows, and none of them is the alarm row, whereas a cloud user sees 8
		// rows, as MainShellTest checks.
		assertEquals(7, menu.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			assertFalse(str(R.string.alarmmanager_menu).equals(menu.getAdapter().getItem(i)));
		}
	}

	@Test
	public void boxesAndRestoreOnNextStart() {
		AppTestSupport.register("keep_u", "keeppw1", "keep@example.com");
		LoginActivity login = start();
		CheckBox remember = (CheckBox) login.findViewById(R.id.cb_login_remember_psw);
		CheckBox auto = (CheckBox) login.findViewById(R.id.cb_login_auto_login);
		auto.performClick();
		// Checking auto-login also checks remember and stores auto-login.
		assertTrue(remember.isChecked());
		assertTrue(sp().getAutoLogin());
		remember.performClick();
		// Unchecking remember also unchecks auto-login and stores false. Remember is then checked
		// again, so the login below keeps the name and password for the next start.
		assertFalse(auto.isChecked());
		assertFalse(sp().getAutoLogin());
		remember.performClick();
		type(login, R.id.et_username, "keep_u");
		type(login, R.id.et_pwd_login, "keeppw1");
		login.findViewById(R.id.bt_login).performClick();
		AppTestSupport.started(MainActivity.class);

		LoginActivity again = start();
		// The second start reads the saved name and password back into the form.
		assertEquals("keep_u", text(again, R.id.et_username));
		assertEquals("keeppw1", text(again, R.id.et_pwd_login));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_login_remember_psw)).isChecked());
	}

	@Test
	public void serverDialogChecksAndStores() {
		LoginActivity login = start();
		login.findViewById(R.id.iv_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText address = (EditText) dialog.findViewById(R.id.et_address_alert2);
		EditText portField = (EditText) dialog.findViewById(R.id.et_port_alert2);
		// The dialog opens with the current Constants.server filled in.
		assertEquals(Constants.server, address.getText().toString());
		address.setText("");
		dialog.findViewById(R.id.bt_ok_alert2).performClick();
		// An empty address is reported first, and then an empty port.
		assertEquals(str(R.string.empty_address), ShadowToast.getTextOfLatestToast());
		address.setText("localhost");
		portField.setText("");
		dialog.findViewById(R.id.bt_ok_alert2).performClick();
		assertEquals(str(R.string.empty_port), ShadowToast.getTextOfLatestToast());
		// The dialog stays open while any check fails.
		assertTrue(dialog.isShowing());
		portField.setText("9100");
		dialog.findViewById(R.id.bt_ok_alert2).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("localhost", sp().getServerAddress());
		assertEquals("9100", sp().getServerPort());
		// A valid entry closes the dialog, stores both values as strings and parses the port into
		// Constants.port.
		assertEquals(9100, Constants.port);
	}

	@Test
	public void serverDialogAsksAgainForAPortTooLongForAnInt() {
		LoginActivity login = start();
		login.findViewById(R.id.iv_setting).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_port_alert2)).setText("99999999999");
		dialog.findViewById(R.id.bt_ok_alert2).performClick();
		assertEquals(str(R.string.empty_port), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// The port is reported with the same message as an empty one, the dialog stays, and
		// Constants.port keeps the value saved in setUp.
		assertEquals(port, Constants.port);
	}

	private static LoginActivity openRegister() {
		LoginActivity login = start();
		login.findViewById(R.id.bt_to_regist).performClick();
		// The wait ends once the register button exists in the login activity's view tree, where
		// the register form is hosted.
		AppTestSupport.waitFor(() -> login.findViewById(R.id.bt_regist_in_regist) != null);
		return login;
	}

	private static void fillRegister(Activity a, String name, String pwd, String confirm, String email) {
		type(a, R.id.et_username_register, name);
		type(a, R.id.et_pwd_register, pwd);
		type(a, R.id.et_pwd_confirm_register, confirm);
		type(a, R.id.et_email_register, email);
		a.findViewById(R.id.bt_regist_in_regist).performClick();
	}

	@Test
	public void registerThenLoginWithTheNewAccount() {
		LoginActivity login = openRegister();
		// An address whose domain has several dots is taken.
		fillRegister(login, "new_u", "newpw12", "newpw12", "new@mail.example.co.uk");
		AppTestSupport.waitFor(() -> login.findViewById(R.id.et_username) != null
				&& "new_u".equals(text(login, R.id.et_username)));
		assertEquals("newpw12", text(login, R.id.et_pwd_login));
		// After a successful register, the login form comes back with the new name and password
		// filled in and a toast that starts with the keep-your-account text.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(str(R.string.keep_your_account)));
		login.findViewById(R.id.bt_login).performClick();
		AppTestSupport.started(MainActivity.class);
		assertEquals("new_u", sp().getUserName());
	}

	@Test
	public void registerChecksAndFailureToast() {
		AppTestSupport.register("taken_u", "takenpw1", "taken@example.com");
		LoginActivity login = openRegister();
		fillRegister(login, "short_u", "12345", "12345", "s@example.com");
		// Five characters fail the length check, so the six-character passwords below pass it.
		assertEquals(str(R.string.pwd_length), ShadowToast.getTextOfLatestToast());
		fillRegister(login, "mis_u", "abcdef", "abcdeg", "m@example.com");
		assertEquals(str(R.string.different_password), ShadowToast.getTextOfLatestToast());
		fillRegister(login, "mail_u", "abcdef", "abcdef", "not-a-mail");
		// The length, match and email checks give their toasts at once. The taken name is only
		// rejected after the register request, so that toast is waited for.
		assertEquals(str(R.string.email_error), ShadowToast.getTextOfLatestToast());
		fillRegister(login, "taken_u", "abcdef", "abcdef", "t@example.com");
		AppTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(str(R.string.REGIST_FAIL)));
		// A failed register leaves the register form on screen.
		assertTrue(login.findViewById(R.id.bt_regist_in_regist).isShown());
	}

	@Test
	public void findPasswordReportsTheEmail() {
		AppTestSupport.register("lost_u", "lostpw1", "lost@example.com");
		LoginActivity login = start();
		type(login, R.id.et_username, "lost_u");
		login.findViewById(R.id.bt_loss_password).performClick();
		Intent intent = AppTestSupport.started(FindPassWordActivity.class);
		// The typed user name travels to the find-password screen as the "username" extra and
		// fills its field.
		assertEquals("lost_u", intent.getStringExtra("username"));
		FindPassWordActivity find = Robolectric.buildActivity(FindPassWordActivity.class, intent).setup().get();
		assertEquals("lost_u", text(find, R.id.et_find_username));
		find.findViewById(R.id.bt_send_to_email).performClick();
		// The message is the email_has_sent string formatted with the address registered for that
		// user.
		waitToast(find.getString(R.string.email_has_sent, "lost@example.com"));
		type(find, R.id.et_find_username, "");
		find.findViewById(R.id.bt_send_to_email).performClick();
		assertEquals(str(R.string.input_username), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startAsksForTheProtectNumberWhileOn() {
		sp().setPasswordProtect(true);
		sp().setPasswordProtectNumber("4321");
		LoginActivity login = start();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EditText number = (EditText) dialog.findViewById(R.id.et_pass_protect_alert);
		number.setText("1111");
		dialog.findViewById(R.id.pass_protect_ok_alert2).performClick();
		// A wrong number gives PASS_ERROR and keeps the dialog open. The right number closes it
		// and leaves the login screen running.
		assertEquals(str(R.string.PASS_ERROR), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		number.setText("4321");
		dialog.findViewById(R.id.pass_protect_ok_alert2).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(login.isFinishing());

		LoginActivity cancelled = start();
		ShadowDialog.getLatestDialog().findViewById(R.id.pass_protect_cancel_alert2).performClick();
		// Cancel on the protect dialog finishes the activity. The second start asked again, so
		// protection stays on after a correct entry.
		assertTrue(cancelled.isFinishing());
	}

	@Test
	public void startDoesNotAskWhileProtectIsOff() {
		sp().setPasswordProtectNumber("4321");
		start();
		// A stored number alone does not bring up the dialog; the protect flag must be on too.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
