package com.jalnovia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Player.Source.TVideoFile;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.utils.DensityUtil;
import com.jalnovia.eye.utils.VideoUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Horizontal time ruler with a fixed mark in the middle. The time under the mark moves with a
 * drag; on release it is reported through onValueChangeEnd. One ruler span is 60 / SCALE_NUM
 * minutes wide.
 */
public class ScalePanel extends View {

	public interface OnValueChangeListener {
		void onValueChange(float v);

		void onValueChangeEnd(Calendar c);
	}

	/** Picture mode marks each file as a single tick instead of a span. */
	public boolean isPicMode;

	private OnValueChangeListener listener;
	private List<TVideoFile> data;
	/** Time under the centre mark, in ms. */
	private long centreTime = System.currentTimeMillis();
	private float msPerPx;
	private final int spanPx;
	private boolean dragging;
	private float lastX;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final SimpleDateFormat labelFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final SimpleDateFormat tickFormat = new SimpleDateFormat("HH:mm", Locale.US);

	public ScalePanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		spanPx = DensityUtil.dip2px(context, 60);
		paint.setTextSize(DensityUtil.dip2px(context, 11));
		initOffSet();
		updateLabel();
	}

	public void setValueChangeListener(OnValueChangeListener listener) {
		this.listener = listener;
	}

	/** Marks the recorded files on the ruler; null clears them. */
	public void setTimeData(List<TVideoFile> data) {
		this.data = data;
		invalidate();
	}

	/** Puts the time under the mark, unless the user is dragging. */
	public void setCalendar(Calendar calendar) {
		if (dragging || calendar == null) {
			return;
		}
		centreTime = calendar.getTimeInMillis();
		updateLabel();
		invalidate();
	}

	/** Recomputes the scale from Constants.SCALE_NUM. */
	public void initOffSet() {
		msPerPx = 60f * 60 * 1000 / Constants.SCALE_NUM / spanPx;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;
			lastX = event.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - lastX;
			lastX = event.getX();
			centreTime -= (long) (dx * msPerPx);
			updateLabel();
			invalidate();
			if (listener != null) {
				listener.onValueChange(dx);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (listener != null) {
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(centreTime);
				listener.onValueChangeEnd(c);
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	/** The time under the mark is also the view's description. */
	private void updateLabel() {
		setContentDescription(labelFormat.format(centreTime));
	}

	private float toX(long time) {
		return getWidth() / 2f + (time - centreTime) / msPerPx;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float textSize = paint.getTextSize();
		List<TVideoFile> files = data;
		if (files != null) {
			paint.setColor(Color.rgb(0x3C, 0x9B, 0xE6));
			for (TVideoFile file : files) {
				float start = toX(VideoUtil.getFileStartTime(file).getTimeInMillis());
				if (isPicMode) {
					canvas.drawRect(start - 1, textSize * 2, start + 1, h, paint);
				} else {
					float end = toX(VideoUtil.getFileEndTime(file).getTimeInMillis());
					canvas.drawRect(start, textSize * 2, end, h, paint);
				}
			}
		}
		paint.setColor(Color.DKGRAY);
		long spanMs = (long) (msPerPx * spanPx);
		long first = centreTime - (long) (w / 2f * msPerPx);
		long tick = first - first % spanMs;
		for (; toX(tick) <= w; tick += spanMs) {
			float x = toX(tick);
			canvas.drawLine(x, h - textSize, x, h, paint);
			canvas.drawText(tickFormat.format(tick), x + 2, h - textSize - 2, paint);
		}
		paint.setColor(Color.RED);
		canvas.drawRect(w / 2f - 1, 0, w / 2f + 1, h, paint);
		canvas.drawText(String.valueOf(getContentDescription()), w / 2f + 4, textSize, paint);
	}
}
