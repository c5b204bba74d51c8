/*
 * Feeds every touch on the image view to a pinch detector. Zoom is a scale clamped to the range 1
 * through 4. It is kept as a base matrix that fits the drawable to the view, computed when zoom
 * leaves 1, and a supplementary matrix of pinches and drags; apply() shows their product.
 * Returning to scale 1 clears the zoom and restores the chosen scale type.
 */
package com.jalnovia.eye.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch zoom and, while zoomed, one-finger panning of the image of an ImageView. Until the first
 * zoom the view keeps its own scale type.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
	private static final float MAX_SCALE = 4f;

	private final ImageView imageView;
	private final ScaleGestureDetector scaleDetector;
	private ImageView.ScaleType scaleType;
	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private float scale = 1f;
	private float lastX, lastY;

	public PhotoViewAttacher(ImageView imageView) {
		this.imageView = imageView;
		this.scaleType = imageView.getScaleType();
		scaleDetector = new ScaleGestureDetector(imageView.getContext(), this);
		imageView.setOnTouchListener(this);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		this.scaleType = scaleType;
		// While zoomed the view has to stay in MATRIX mode, so the new type is only stored until
		// reset applies it.
		if (scale == 1f) {
			imageView.setScaleType(scaleType);
		}
	}

	/** Detaches from the view and shows the image unzoomed again. */
	public void cleanup() {
		imageView.setOnTouchListener(null);
		reset();
	}

	private void reset() {
		scale = 1f;
		suppMatrix.reset();
		imageView.setScaleType(scaleType);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only when zoomed, with one finger and no pinch running, so the moves of a pinch
			// are not taken as drags.
			if (scale > 1f && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				suppMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				apply();
			}
			// The last position is updated on every move, even without panning, so a pan that
			// starts after a pinch does not jump.
			lastX = event.getX();
			lastY = event.getY();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float factor = detector.getScaleFactor();
		// Clamped: at scale 3 a factor of 2 gives 4, and at scale 1.2 a factor of 0.5 gives 1,
		// which resets.
		float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		if (newScale == 1f) {
			reset();
			return true;
		}
		if (scale == 1f) {
			baseMatrix.reset();
			Drawable d = imageView.getDrawable();
			if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
				baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
						new RectF(0, 0, imageView.getWidth(), imageView.getHeight()),
						scaleType == ImageView.ScaleType.FIT_XY ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
			}
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
		}
		// Posting the ratio moves the total scale from old to new about the focus point; going
		// from 2 to 3 posts 1.5.
		suppMatrix.postScale(newScale / scale, newScale / scale, detector.getFocusX(), detector.getFocusY());
		scale = newScale;
		apply();
		return true;
	}

	private void apply() {
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		imageView.setImageMatrix(m);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
