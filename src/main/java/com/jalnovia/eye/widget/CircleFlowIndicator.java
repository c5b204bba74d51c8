package com.jalnovia.eye.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** One dot per page of the play grid; the dot of the page shown is filled. */
public class CircleFlowIndicator extends View {
	private int pageCount;
	private int currentPage;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	/** width is the grid's width; the dots are centred in this view. */
	public void initData(int pageCount, int width) {
		this.pageCount = pageCount;
		invalidate();
	}

	public void setCurrentPage(int page) {
		currentPage = page;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageCount <= 1) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float step = 12 * density;
		float x = (getWidth() - step * (pageCount - 1)) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < pageCount; i++) {
			paint.setStyle(i == currentPage ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawCircle(x + i * step, y, radius, paint);
		}
	}
}
