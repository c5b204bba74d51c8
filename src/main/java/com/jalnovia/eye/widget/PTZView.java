/*
 * Translucent white overlay that shades a band at each active edge. startAnim and stopAnim add or
 * remove a direction in a set and redraw, so several bands can show at once and repeated calls
 * change nothing.
 */
package com.jalnovia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.EnumSet;

/** Overlay of a PTZ window: marks the edge the camera is turning to. */
public class PTZView extends View {

	public enum Type {
		Top, Bottom, Left, Right
	}

	private final EnumSet<Type> shown = EnumSet.noneOf(Type.class);
	private final Paint paint = new Paint();

	public PTZView(Context context) {
		super(context);
		paint.setColor(Color.argb(120, 255, 255, 255));
	}

	public void startAnim(Type type) {
		shown.add(type);
		invalidate();
	}

	public void stopAnim(Type type) {
		shown.remove(type);
		invalidate();
	}

	/** Clears every mark. */
	public void gone() {
		shown.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Each band is one eighth of the view: on a 400 by 240 view, Top and Bottom are 30 px
		// tall, and Left and Right are 50 px wide.
		int bw = w / 8;
		int bh = h / 8;
		if (shown.contains(Type.Top)) {
			canvas.drawRect(0, 0, w, bh, paint);
		}
		if (shown.contains(Type.Bottom)) {
			canvas.drawRect(0, h - bh, w, h, paint);
		}
		if (shown.contains(Type.Left)) {
			canvas.drawRect(0, 0, bw, h, paint);
		}
		if (shown.contains(Type.Right)) {
			canvas.drawRect(w - bw, 0, w, h, paint);
		}
	}
}
