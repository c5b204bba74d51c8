package com.jalnovia.eye.widget.simplemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.jalnovia.eye.activity.MainActivity;

/**
 * Side menu: a menu pane on the left and a content pane over it. Showing the menu moves the
 * content right by the menu width; closing moves it back, and once closed MainActivity.onClosed()
 * is called, after the work already posted (e.g. a fragment transaction) has run.
 */
public class XMenu extends FrameLayout {

	private final FrameLayout menuPane;
	private final FrameLayout contentPane;
	private boolean menuShowing;

	public XMenu(Context context) {
		super(context);
		menuPane = new FrameLayout(context);
		contentPane = new FrameLayout(context);
		addView(menuPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(contentPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuPane.setVisibility(View.INVISIBLE);
	}

	/** Inflates the layout into the content pane at once. */
	public void setContent(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, contentPane, true);
	}

	/** Inflates the layout into the menu pane at once. */
	public void setMenu(int layoutRes) {
		LayoutInflater.from(getContext()).inflate(layoutRes, menuPane, true);
	}

	public void setMenuWidth(int width) {
		menuPane.getLayoutParams().width = width;
		menuPane.requestLayout();
		if (menuShowing) {
			contentPane.setTranslationX(width);
		}
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		menuShowing = true;
		menuPane.setVisibility(View.VISIBLE);
		contentPane.setTranslationX(menuPane.getLayoutParams().width);
	}

	/** Closes the menu; onClosed follows once the pending work has run. */
	public void showContent() {
		menuShowing = false;
		contentPane.setTranslationX(0);
		menuPane.setVisibility(View.INVISIBLE);
		post(new Runnable() {
			@Override
			public void run() {
				if (!menuShowing && getContext() instanceof MainActivity) {
					((MainActivity) getContext()).onClosed();
				}
			}
		});
	}
}
