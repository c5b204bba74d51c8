/*
 * Shows one GridItem's picture full-screen with pinch zoom and, for video items, a play icon that
 * opens a player. newInstance puts the item into the arguments bundle, and onCreate reads it back
 * and caches its type. onCreateView inflates the layout and attaches zoom handling.
 * onActivityCreated asks NativeImageLoader for the bitmap, which may come back at once or later
 * through the callback; both paths end in displayImage. Tapping the icon starts PlayVideoActivity.
 */
package com.jalnovia.eye.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.ImagePagerActivity;
import com.jalnovia.eye.activity.PlayVideoActivity;
import com.jalnovia.eye.entity.GridItem;
import com.jalnovia.eye.image.NativeImageLoader;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends Fragment implements View.OnClickListener {
	private ImageView mImageView;
	private ImageView mIcon;
	private PhotoViewAttacher mAttacher;
	private GridItem item;

	public static ImageDetailFragment newInstance(GridItem item) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		// The item travels under the key "item" in the arguments, so a fragment the framework
		// re-creates gets the same item back in onCreate.
		args.putSerializable("item", item);
		f.setArguments(args);
		return f;
	}

	private int type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		item = getArguments() != null ? (GridItem) getArguments()
				.getSerializable("item") : null;
		// Only two type values change the view: 1 shows the play icon and 0 hides it (see
		// displayImage).
		type = item.getType();
	}

	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.image_detail_fragment, container,
				false);
		mIcon = (ImageView) mView.findViewById(R.id.iv_video_bg);
		mImageView = (ImageView) mView.findViewById(R.id.image);
		mIcon.setOnClickListener(this);
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final NativeImageLoader loader = NativeImageLoader
				.getInstance(getActivity().getApplicationContext());
		// A non-null return means the bitmap was ready at once and is drawn below. Otherwise it
		// arrives through the callback, which draws it only when both the bitmap and the image
		// view exist.
		final Bitmap bitmap = loader.loadNativeImage(item.getType(),
				item.getPath(), null, new NativeImageLoader.NativeImageCallBack() {
					@Override
					public void onImageLoader(final Bitmap bitmap, String path) {
						if (bitmap != null && mImageView != null) {
							displayImage(bitmap, mImageView);
						}
					}
				});
		if (bitmap != null) {
			displayImage(bitmap, mImageView);
		}
	}

	public void displayImage(Bitmap bitmap, ImageView imageView) {
		Utils.setImageBitmap(imageView, bitmap, false);
		if (type == 1) {
			mIcon.setVisibility(View.VISIBLE);
			mIcon.setOnClickListener(this);
		} else if (type == 0) {
			mIcon.setVisibility(View.GONE);
		}

		// A new attacher is built after the bitmap is set. For type 1 it is cleaned up right away,
		// which leaves the video preview without zoom handling.
		mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (type == 1) {
			mAttacher.cleanup();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mIcon) {
			Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
			intent.putExtra("path", item.getPath());
			// The player receives the on-screen height of the preview image together with the file
			// path.
			intent.putExtra("height", mImageView.getHeight());
			// The cast requires the hosting activity to be an ImagePagerActivity, and the pager's
			// indicator text is used as the player title.
			intent.putExtra("titleString", ((ImagePagerActivity) getActivity())
					.getIndicator());
			startActivity(intent);
		}
	}

}
