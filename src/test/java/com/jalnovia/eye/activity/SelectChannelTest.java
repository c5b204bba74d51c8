/*
 * Tests the search-parameter screen, started with the extras the playback screen sends. open
 * stores the start and end in the static Constants fields and passes the shown channels, the
 * choice mode and the mode flags, with the intent sent through AppTestSupport.parcel. The tests
 * then click the channel-type list, the start and end buttons, and the increment and decrement
 * buttons inside the picker wheels, and they check the labels, the result intent and Constants.
 * The picker keeps the end after the start. When the end is pushed more than three days out, the
 * start is pulled along, and when the hour wraps past midnight the day changes with it.
 */
package com.jalnovia.eye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.Player.Core.PlayerSearchCore;
import com.jalnovia.eye.AppTestSupport;
import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.ChoiceMode;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Search parameters as the playback screen asks for them (job 1 of issue 11). */
@RunWith(RobolectricTestRunner.class)
public class SelectChannelTest {

	/** The intent PlaybackFragment.selectDevice sends, carried through a parcel as between activities. */
	private SelectChannelActivity open(ConcurrentHashMap<Integer, Device> shown, String start, String end) {
		// These fields are static and the screen reads its starting range from them, so each test
		// sets both, null included. As the range test shows, the screen also writes the start back
		// here.
		Constants.startTime = start;
		Constants.endTime = end;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectChannelActivity.class);
		intent.putExtra("choiceMode", ChoiceMode.MULTIPLE);
		intent.putExtra("isFromPlayBack", true);
		intent.putExtra("selectDevs", shown);
		intent.putExtra("isPicMode", false);
		return Robolectric.buildActivity(SelectChannelActivity.class, AppTestSupport.parcel(intent)).setup().get();
	}

	private static void step(SelectChannelActivity a, int wheel, int button) {
		// Each wheel has its own increment and decrement buttons under shared ids, so the button
		// is looked up inside the wheel view and never in the whole activity.
		a.findViewById(wheel).findViewById(button).performClick();
	}

	private static String text(SelectChannelActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void returnsShownChannelChosenTypeAndRange() {
		Device ch = new Device();
		ch.setDevicename("yard_CH1");
		ch.setDeviceId("dev-yard-1");
		ConcurrentHashMap<Integer, Device> shown = new ConcurrentHashMap<Integer, Device>();
		shown.put(0, ch);
		// The single shown channel at key 0 becomes the channel the screen offers, and its name is
		// the label.
		SelectChannelActivity a = open(shown, "2024-05-01 10:00", "2024-05-02 10:00");
		assertEquals("yard_CH1", text(a, R.id.tv_channel_name));

		a.findViewById(R.id.rl_channel_type).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_types).getVisibility());
		// Ticking the third type sets the label to channel_type3; the result later carries the
		// alarm record type for it.
		a.findViewById(R.id.cb_type3).performClick();
		assertEquals(a.getString(R.string.channel_type3), text(a, R.id.tv_type_name));

		// Opening the picker hides the type list, so only one of the two panels is open at a time.
		a.findViewById(R.id.rb_starttime).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_picker).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_types).getVisibility());
		// One step on the minute wheel moves the start from 10:00 to 10:01.
		step(a, R.id.time_minutes, R.id.increment);
		assertEquals("2024-05-01 10:01", text(a, R.id.rb_starttime));

		a.findViewById(R.id.to_playback).performClick();
		assertTrue(a.isFinishing());
		// The screen closes with result code 200, and the result holds the chosen devices as a
		// serializable list plus the file type and range.
		assertEquals(200, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		@SuppressWarnings("unchecked")
		List<Device> devs = (List<Device>) data.getSerializableExtra("selectedDevices");
		assertEquals(1, devs.size());
		assertEquals("dev-yard-1", devs.get(0).getDeviceId());
		assertEquals(PlayerSearchCore.NPC_D_MON_REC_FILE_TYPE_ALARM, data.getIntExtra("fileType", -1));
		assertEquals("2024-05-01 10:01", data.getStringExtra("startTime"));
		// The end was never touched, so it comes back as it was given.
		assertEquals("2024-05-02 10:00", data.getStringExtra("endTime"));
	}

	@Test
	public void noChannelToastsSelectChannel() {
		// An empty map with null times: with no channel shown, the confirm button only raises a
		// toast.
		SelectChannelActivity a = open(new ConcurrentHashMap<Integer, Device>(), null, null);
		a.findViewById(R.id.to_playback).performClick();
		assertEquals(a.getString(R.string.select_chanel), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void endStaysAfterStartAndAtMostThreeDaysAway() {
		SelectChannelActivity a = open(new ConcurrentHashMap<Integer, Device>(), "2024-05-01 10:00",
				"2024-05-02 10:00");
		a.findViewById(R.id.rb_starttime).performClick();
		// The start moves one day, from 05-01 10:00 to 05-02 10:00, which equals the end, so the
		// end is pushed one minute past it to 05-02 10:01.
		step(a, R.id.date_day, R.id.increment);
		assertEquals("2024-05-02 10:00", text(a, R.id.rb_starttime));
		assertEquals("2024-05-02 10:01", text(a, R.id.rb_endtime));

		a.findViewById(R.id.rb_endtime).performClick();
		// Four days onto the end gives 05-06 10:01. The start is pulled up to 05-03 10:01, exactly
		// three days before, and Constants.startTime follows.
		for (int i = 0; i < 4; i++) {
			step(a, R.id.date_day, R.id.increment);
		}
		assertEquals("2024-05-06 10:01", text(a, R.id.rb_endtime));
		assertEquals("2024-05-03 10:01", text(a, R.id.rb_starttime));
		assertEquals("2024-05-03 10:01", Constants.startTime);
	}

	@Test
	public void hourWheelCarriesTheDayOverMidnight() {
		SelectChannelActivity a = open(new ConcurrentHashMap<Integer, Device>(), "2024-05-31 23:30",
				"2024-06-02 12:00");
		a.findViewById(R.id.rb_starttime).performClick();
		// 23:30 plus one hour crosses both midnight and the month end, giving 06-01 00:30; one
		// decrement gives back 05-31 23:30.
		step(a, R.id.time_hours, R.id.increment);
		assertEquals("2024-06-01 00:30", text(a, R.id.rb_starttime));
		step(a, R.id.time_hours, R.id.decrement);
		assertEquals("2024-05-31 23:30", text(a, R.id.rb_starttime));
	}
}
