/*
 * Inflates the settings list, wires its two rows to open PassProtectActivity and AboutActivity,
 * and re-reads the stored update flag on every resume to show or hide the marker on the about row.
 */
package com.jalnovia.eye.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.AboutActivity;
import com.jalnovia.eye.activity.PassProtectActivity;
import com.jalnovia.eye.utils.SpUtil;

/**
 * The settings list in ConfigFragment: password protect and about. The about row carries a marker
 * while a newer version is known.
 */
public class ConfigContentFragment extends Fragment implements View.OnClickListener {

	/**
	 * Kept from onCreateView so onResume can reach the marker view, which needs onCreateView to
	 * have run first.
	 */
	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false, since the fragment manager adds the returned view to
		// the container itself.
		mView = inflater.inflate(R.layout.fragment_config_content, container, false);
		mView.findViewById(R.id.linearLayout1).setOnClickListener(this);
		mView.findViewById(R.id.linearLayout5).setOnClickListener(this);
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on each resume rather than once, so the marker reflects the flag again after the
		// user returns from AboutActivity.
		mView.findViewById(R.id.iv_about_new).setVisibility(
				SpUtil.getInstance(getActivity()).getIsNeedVersionUpdate() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Only the two rows registered in onCreateView reach here; any other id does nothing.
		switch (v.getId()) {
		case R.id.linearLayout1:
			startActivity(new Intent(getActivity(), PassProtectActivity.class));
			break;
		case R.id.linearLayout5:
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		default:
			break;
		}
	}
}
