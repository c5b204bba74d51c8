/*
 * Three NumberPicker wheels give a year from 2000 to 2099, a month from 1 to 12 and a day capped
 * at the chosen month's length. Each completed step on any wheel goes through wheelListener, which
 * refits the day range before telling the outside listener. setCalendar loads all three values and
 * then tells that listener once.
 */
package com.jalnovia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.jalnovia.eye.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Year, month and day wheels. The listener hears one onScrollCompleted per setCalendar and per
 * step of a wheel.
 */
public class DatePicker extends LinearLayout {

	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private NumberPicker.OnScrollListener listener;

	private final NumberPicker.OnScrollListener wheelListener = new NumberPicker.OnScrollListener() {
		@Override
		public void onScrollStateChange(NumberPicker view, int scrollState) {
		}

		@Override
		public void onScrollCompleted() {
			// Runs on every step, so the listener always reads a day already clamped to the month
			// now shown.
			fitDays();
			if (listener != null) {
				listener.onScrollCompleted();
			}
		}
	};

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		inflate(context, R.layout.date_picker, this);
		yearPicker = (NumberPicker) findViewById(R.id.date_year);
		monthPicker = (NumberPicker) findViewById(R.id.date_month);
		dayPicker = (NumberPicker) findViewById(R.id.date_day);
		yearPicker.setMaxValue(2099);
		yearPicker.setMinValue(2000);
		monthPicker.setMaxValue(12);
		monthPicker.setMinValue(1);
		dayPicker.setMaxValue(31);
		dayPicker.setMinValue(1);
		yearPicker.setOnScrollListener(wheelListener);
		monthPicker.setOnScrollListener(wheelListener);
		dayPicker.setOnScrollListener(wheelListener);
	}

	public void setOnScrollListener(NumberPicker.OnScrollListener listener) {
		this.listener = listener;
	}

	public void setCalendar(Calendar calendar) {
		yearPicker.setValue(calendar.get(Calendar.YEAR));
		monthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		// Fitting before setting the day keeps a shorter month from clipping it: from February
		// 2023 (max 28), loading 31 March widens the max to 31 first, so 31 is kept.
		fitDays();
		dayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		if (listener != null) {
			listener.onScrollCompleted();
		}
	}

	/** The day wheel ends at the last day of the chosen month. */
	private void fitDays() {
		// getMonth is zero-based, as GregorianCalendar expects. Lowering the max clamps the day
		// too, so 31 January stepped to February 2023 becomes 28.
		Calendar month = new GregorianCalendar(getYear(), getMonth(), 1);
		dayPicker.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public int getYear() {
		return yearPicker.getValue();
	}

	/** Zero-based, as Calendar.MONTH. */
	public int getMonth() {
		return monthPicker.getValue() - 1;
	}

	public int getDay() {
		return dayPicker.getValue();
	}
}
