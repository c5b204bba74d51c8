package com.jalnovia.eye.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovia.eye.R;

import java.util.Locale;

/**
 * A wheel of whole numbers between a minimum and a maximum, stepped by its up and down buttons.
 * A step past either end wraps round to the other end.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	public interface OnScrollListener {
		/**
		 * Called before onScrollCompleted when a step wraps: WRAP_FORWARD from the maximum to the
		 * minimum, WRAP_BACKWARD from the minimum to the maximum.
		 */
		void onScrollStateChange(NumberPicker view, int scrollState);

		/** Called once after each step. */
		void onScrollCompleted();
	}

	public static final int WRAP_FORWARD = 0;
	public static final int WRAP_BACKWARD = 1;

	private int minValue;
	private int maxValue;
	private int value;
	private final TextView input;
	private OnScrollListener listener;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.number_picker, this);
		input = (TextView) findViewById(R.id.numberpicker_input);
		findViewById(R.id.increment).setOnClickListener(this);
		findViewById(R.id.decrement).setOnClickListener(this);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.listener = listener;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		setValue(value);
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		setValue(value);
	}

	/** Sets the value, kept within the range, without telling the listener. */
	public void setValue(int value) {
		this.value = Math.max(minValue, Math.min(maxValue, value));
		input.setText(String.format(Locale.US, "%02d", this.value));
	}

	public int getValue() {
		return value;
	}

	@Override
	public void onClick(View v) {
		int next = value + (v.getId() == R.id.increment ? 1 : -1);
		int wrap = -1;
		if (next > maxValue) {
			next = minValue;
			wrap = WRAP_FORWARD;
		} else if (next < minValue) {
			next = maxValue;
			wrap = WRAP_BACKWARD;
		}
		setValue(next);
		if (listener != null) {
			if (wrap >= 0) {
				listener.onScrollStateChange(this, wrap);
			}
			listener.onScrollCompleted();
		}
	}
}
