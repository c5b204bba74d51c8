package com.jalnovia.eye.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The play cell's image: the same view as the file grid's {@link com.jalnovia.eye.image.MyImageView}. */
public class MyImageView extends com.jalnovia.eye.image.MyImageView {

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
