/*
 * Sets up the location settings screen, where a fixed header holds a menu icon and a save icon and
 * a ConfigContentFragment fills the body. onCreateView finds the two icons, then calls
 * toContentFragment, then wires the click listener, in that order. toContentFragment needs ivSave
 * from initView because it hides that icon.
 */
package com.jalnovia.eye.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.app.BaseFrg;

public class ConfigFragment extends BaseFrg implements View.OnClickListener{

	private View mView;
	private MainActivity activity;
	
	//UI控件
	private ImageView ivMenu;//打开左侧菜单
	private ImageView ivSave;//保存按钮
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		mView = inflater.inflate(R.layout.fragment_config, null);
		initView();
		toContentFragment();
		setListener();
		return mView;
	}
	
	private void initView(){
		ivMenu = (ImageView) mView.findViewById(R.id.iv_menu);
		ivSave = (ImageView) mView.findViewById(R.id.iv_save);
	}
	
	private void setListener(){
		ivMenu.setOnClickListener(this);
	}
	

	
	
	/**
	 * Each call sets the title again, hides the save icon and puts a new ConfigContentFragment
	 * into the config_content container, replacing any child already there.
	 */
	public void toContentFragment(){
		initAppTitle(mView, getString(R.string.localesetting_menu), 1);
		ivSave.setVisibility(View.GONE);
		ConfigContentFragment fragment = new ConfigContentFragment();
		getChildFragmentManager().beginTransaction()
		.replace(R.id.config_content, fragment).commit();
	}


	@Override
	public void onClick(View v) {
		// Only the menu icon has this fragment as its listener, so only that id matters here; it
		// opens or closes the side menu through the activity.
		switch (v.getId()) {
			case R.id.iv_menu:
				activity.toggle();
			
				break;
			default:
				break;
			}
		
			
	}


}
