/*
 * Holder pairing one layout and one image view with a PlayerCore that is set separately after
 * construction.
 */
package com.jalnovia.eye.entity;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Player.Core.PlayerCore;

public class Item {
	public Item(RelativeLayout ll, ImageView imageView) {
		this.ll = ll;
		this.imageView = imageView;
	}
	private RelativeLayout ll;
	private ImageView imageView;
	/**
	 * Not set by the constructor; null until setPc is called.
	 */
	private PlayerCore pc;
	public ImageView getImageView() {
		return imageView;
	}
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public RelativeLayout getLl() {
		return ll;
	}
	public void setLl(RelativeLayout ll) {
		this.ll = ll;
	}
	public PlayerCore getPc() {
		return pc;
	}
	public void setPc(PlayerCore pc) {
		this.pc = pc;
	}
}
