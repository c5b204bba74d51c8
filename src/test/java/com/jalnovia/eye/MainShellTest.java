/*
 * Robolectric tests of MainActivity's sliding menu after a cloud login. They cover the menu rows,
 * which fragment slot a row shows, Back handling, logout to LoginActivity, the settings fragment's
 * rows and the warning shown when the connection moves from Wi-Fi to mobile data only. tapRow
 * clicks a row through the ListView and then waits once. Fragments are read through getFrg, where
 * row 6 shows slot 5. Constants.isClickedContinue is static and records the warning's answer, so
 * setUp clears it before each test.
 */
package com.jalnovia.eye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;

import com.jalnovia.eye.activity.AboutActivity;
import com.jalnovia.eye.activity.LoginActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.activity.PassProtectActivity;
import com.jalnovia.eye.app.AndroidApplication;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.fragment.ConfigFragment;
import com.jalnovia.eye.utils.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Issue 6: the side menu, content switching, Back, logout, the mobile-data warning and the settings page. */
@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

	@Before
	public void setUp() {
		Constants.isClickedContinue = false;
	}

	private static MainActivity cloudMain(String user) {
		AppTestSupport.register(user, "shellpw1", user + "@example.com");
		return AppTestSupport.loginToMain(user, "shellpw1");
	}

	private static ListView menu(MainActivity main) {
		return (ListView) main.findViewById(R.id.menu_list);
	}

	private static void tapRow(MainActivity main, int position) {
		ListView lv = menu(main);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		AppTestSupport.waitFor(() -> true);
	}

	@Test
	public void cloudMenuHasEightRowsAndSwitchesContent() {
		MainActivity main = cloudMain("menu_u");
		ListView lv = menu(main);
		// A cloud user sees 8 rows, and row 3 is the alarm row that guests do not get.
		assertEquals(8, lv.getAdapter().getCount());
		assertEquals(main.getString(R.string.alarmmanager_menu), lv.getAdapter().getItem(3));
		final boolean[] closed = new boolean[1];
		main.setOnContentShowCompletedListener(() -> closed[0] = true);
		// The menu is opened first, so tapping row 6 both switches the content and closes the
		// menu. The listener's flag shows that the close completed.
		main.toggle();
		tapRow(main, 6);
		AppTestSupport.waitFor(() -> closed[0]);
		assertFalse(main.isMenuShowing());
		assertTrue(main.getFrg(5) instanceof ConfigFragment);
		assertTrue(main.getFrg(5).isVisible());
		assertTrue(main.getFrg(0).isHidden());
		assertEquals(6, Constants.rightMenuLastSelectedPosition);
		View row = lv.getAdapter().getView(6, null, lv).findViewById(R.id.menu_item);
		// The tapped row is remembered in a static position, and its background color shows it as
		// selected.
		assertEquals(main.getResources().getColor(R.color.rigth_menu_selected_bg),
				((ColorDrawable) row.getBackground()).getColor());
		// The settings title's menu button opens the menu.
		main.getFrg(5).getView().findViewById(R.id.iv_menu).performClick();
		assertTrue(main.isMenuShowing());
	}

	@Test
	public void shownRowTogglesMenuAndBackClosesItThenAsksToExit() {
		MainActivity main = cloudMain("back_u");
		assertFalse(main.isMenuShowing());
		// Row 0 is already the content on show, so tapping it opens the menu instead of switching.
		tapRow(main, 0);
		assertTrue(main.isMenuShowing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isMenuShowing());
		// The first Back closes the open menu. Only the second Back asks to exit, and its positive
		// button finishes the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.isExit), shadowOf(exit).getMessage().toString());
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(main::isFinishing);
	}

	@Test
	public void logoutReturnsToLogin() {
		MainActivity main = cloudMain("logout_u");
		assertTrue(AndroidApplication.getInstance().getPc().IsLogin());
		tapRow(main, 7);
		AppTestSupport.started(LoginActivity.class);
		assertTrue(main.isFinishing());
		// Row 7 logs out: IsLogin turns false, and the click-cancel flag is stored, which
		// noAutoLoginAfterLogout in LoginTest relies on.
		assertFalse(AndroidApplication.getInstance().getPc().IsLogin());
		assertTrue(SpUtil.getInstance(main).getIsClickedCancel());
	}

	@Test
	public void settingsRowsStartTheirScreens() {
		// With no update pending, the settings page hides the "new" mark next to About.
		SpUtil.getInstance(RuntimeEnvironment.getApplication()).setIsNeedVersionUpdate(false);
		MainActivity main = cloudMain("config_u");
		tapRow(main, 6);
		View config = main.getFrg(5).getView();
		AppTestSupport.waitFor(() -> config.findViewById(R.id.linearLayout1) != null);
		assertEquals(View.GONE, config.findViewById(R.id.iv_about_new).getVisibility());
		// Two of the settings rows start PassProtectActivity and AboutActivity.
		config.findViewById(R.id.linearLayout1).performClick();
		AppTestSupport.started(PassProtectActivity.class);
		config.findViewById(R.id.linearLayout5).performClick();
		AppTestSupport.started(AboutActivity.class);
	}

	/** Puts the device on Wi-Fi or on mobile data only, and tells the app. */
	private static void network(Context context, boolean onWifi, boolean tell) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		NetworkInfo.State wifiState = onWifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(onWifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, wifiState);
		// Mobile data is always reported as connected. Wi-Fi is connected or disconnected by
		// onWifi, and the active network is whichever of the two is in use.
		shadowOf(cm).setActiveNetworkInfo(onWifi ? wifi : mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (tell) {
			// The app is told only when tell is set, so a state prepared before login raises no
			// warning.
			context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			AppTestSupport.waitFor(() -> true);
		}
	}

	@Test
	public void mobileDataWarningOnceInPreview() throws Exception {
		// A warning left open by an earlier test of this process would block new ones.
		Field open = MainActivity.class.getDeclaredField("builder");
		open.setAccessible(true);
		// set(null, null) works because the field is static.
		open.set(null, null);
		// Wi-Fi is set before login without telling the app, so no warning exists when main opens.
		network(RuntimeEnvironment.getApplication(), true, false);
		MainActivity main = cloudMain("net_u");
		assertTrue(Constants.isInPreviewOrPlaybackModule);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		network(main, false, true);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.network_to_mobile_warning), shadowOf(warning).getMessage().toString());
		// The negative button is the continue answer, and it sets isClickedContinue.
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppTestSupport.waitFor(() -> Constants.isClickedContinue);
		// Resetting the shadow's record means a null below proves that no new dialog was shown on
		// the second switch to mobile.
		ShadowAlertDialog.reset();
		network(main, false, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
