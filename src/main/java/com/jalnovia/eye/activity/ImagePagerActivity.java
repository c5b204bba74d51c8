/*
 * onCreate reads the item list, gives the pager an adapter that builds one ImageDetailFragment per
 * GridItem on demand, jumps to the start index and sets the indicator. The page change listener
 * keeps the indicator in step after that. Delete asks for confirmation, removes the current page's
 * file from disk and closes instead of updating the list.
 */
package com.jalnovia.eye.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.entity.GridItem;
import com.jalnovia.eye.fragment.ImageDetailFragment;

import java.io.File;
import java.util.List;

/**
 * Full-screen pages of the files given in "image_urls", starting at "image_index", with an "n/total"
 * indicator. Deleting the shown file closes the viewer with result 200, so the grid rescans.
 */
public class ImagePagerActivity extends BaseActivity implements View.OnClickListener {

	private List<GridItem> mList;
	private ViewPager mPager;
	private TextView mIndicator;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		mList = (List<GridItem>) getIntent().getSerializableExtra("image_urls");
		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (TextView) findViewById(R.id.indicator);
		// FragmentStatePagerAdapter keeps only the saved state of pages away from view, not their
		// fragments, which suits long image lists.
		mPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ImageDetailFragment.newInstance(mList.get(position));
			}

			@Override
			public int getCount() {
				return mList.size();
			}
		});
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mIndicator.setText(getIndicator());
			}
		});
		// ViewPager clamps the index to the page range: "image_index" 9 with 5 items shows the
		// last page.
		mPager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
		// Set directly because moving to the page already current fires no selection event.
		mIndicator.setText(getIndicator());
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_file_delete).setOnClickListener(this);
	}

	public String getIndicator() {
		// Pages are zero-based, hence +1: the third of seven pages is formatted with 3 and 7.
		return getString(R.string.viewpager_indicator, mPager.getCurrentItem() + 1, mList.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		} else if (v.getId() == R.id.iv_file_delete) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.resure_delete))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The result of delete is not checked; result 200 is set either way.
							new File(mList.get(mPager.getCurrentItem()).getPath()).delete();
							setResult(200, new Intent());
							finish();
						}
					})
					.setNegativeButton(getString(R.string.cancel), null)
					.show();
		}
	}
}
