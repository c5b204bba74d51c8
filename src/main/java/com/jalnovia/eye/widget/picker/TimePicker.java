/*
 * Holds an hour wheel (0 to 23) and a minute wheel (0 to 59) and relays their events to one
 * outside listener. setCalendar loads both values without wheel events, then reports one completed
 * step; each step on a wheel is passed on as it comes.
 */
package com.jalnovia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalnovia.eye.R;

import java.util.Calendar;

/**
 * Hour (0-23) and minute wheels. The listener hears one onScrollCompleted per setCalendar and per
 * step; the hour wheel (R.id.time_hours) also reports its wraps past midnight through
 * onScrollStateChange.
 */
public class TimePicker extends LinearLayout {

	private final NumberPicker hourPicker;
	private final NumberPicker minutePicker;
	private NumberPicker.OnScrollListener listener;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.time_picker, this);
		hourPicker = (NumberPicker) findViewById(R.id.time_hours);
		minutePicker = (NumberPicker) findViewById(R.id.time_minutes);
		// Only the maxima are set; each minimum stays at NumberPicker's initial 0.
		hourPicker.setMaxValue(23);
		minutePicker.setMaxValue(59);
		NumberPicker.OnScrollListener wheelListener = new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				// Minute wraps are dropped, so only hour wraps, which cross midnight, reach the
				// listener: stepping up from 23 gives WRAP_FORWARD with value 0, stepping down
				// from 0 gives WRAP_BACKWARD with 23.
				if (view == hourPicker && listener != null) {
					listener.onScrollStateChange(view, scrollState);
				}
			}

			@Override
			public void onScrollCompleted() {
				if (listener != null) {
					listener.onScrollCompleted();
				}
			}
		};
		hourPicker.setOnScrollListener(wheelListener);
		minutePicker.setOnScrollListener(wheelListener);
	}

	public void setOnScrollListener(NumberPicker.OnScrollListener listener) {
		this.listener = listener;
	}

	public void setCalendar(Calendar calendar) {
		hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minutePicker.setValue(calendar.get(Calendar.MINUTE));
		if (listener != null) {
			listener.onScrollCompleted();
		}
	}

	public int getHourOfDay() {
		return hourPicker.getValue();
	}

	public int getMinute() {
		return minutePicker.getValue();
	}
}
