/*
 * Shows local image files in a grid with sticky headers and lets the user view, share or delete
 * them. The file list comes from ImageScanner; each scan replaces mGirdList and pushes it into
 * StickyGridAdapter. The fragment switches between Normal mode, where a tap opens
 * ImagePagerActivity, and Edit mode, where this fragment receives the adapter's selection
 * callbacks. Those callbacks store selectedList, update the count in the title and enable or
 * disable share and delete. setMode keeps the mode field, the adapter's mode, the listener and the
 * bottom bar in step, so mode changes should go through it.
 */
package com.jalnovia.eye.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalnovia.eye.R;
import com.jalnovia.eye.activity.ImagePagerActivity;
import com.jalnovia.eye.activity.MainActivity;
import com.jalnovia.eye.adapter.StickyGridAdapter;
import com.jalnovia.eye.app.BaseFrg;
import com.jalnovia.eye.entity.GridItem;
import com.jalnovia.eye.entity.Mode;
import com.jalnovia.eye.image.ImageScanner;
import com.jalnovia.eye.listener.OnItemSelectorListener;
import com.jalnovia.eye.utils.LogUtils;
import com.jalnovia.eye.utils.Utils;
import com.jalnovia.eye.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileManagerFragment extends BaseFrg implements View.OnClickListener,OnItemSelectorListener, MainActivity.OnContentShowCompletedListener{
    
	private View mView;
	private MainActivity activity;
	//自绘UI控件
	private StickyGridHeadersGridView mGridView;
	private RelativeLayout llBottom;
	private ImageView ivShare;
	private ImageView ivDel;
	private ImageView ivAllSelected;
	private List<GridItem> mGirdList = new ArrayList<GridItem>();
	private StickyGridAdapter adapter;
	private List<String> selectedList;
	private boolean isAllSelected = false;
	public Mode mode;
	private ImageScanner mScanner;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_filemanager, null);
		activity = (MainActivity) getActivity();
		// Every new view starts in Normal mode. The adapter built in initView receives this value.
		mode = Mode.Normal;
		initAppTitle(mView,getString(R.string.filemanager_menu),6);
		
		//初始化控件
		initView();	
		//注册动画播放完成之后的监听器接口
		activity.setOnContentShowCompletedListener(this);
		return mView;
	}

	//显示完成，可进行刷新操作
	@Override
	public void onShowCompleted() {
		// A rescan runs each time the main activity reports that its content is fully shown.
		loadFiles();
	}
	/*
	 * 初始化控件
	 */
	private void initView() {
		ivMenu.setOnClickListener(this);
		ivFileEdit.setOnClickListener(this);
		mGridView = (StickyGridHeadersGridView) mView.findViewById(R.id.file_grid);
		llBottom = (RelativeLayout) mView.findViewById(R.id.ll_edit);
		ivShare = (ImageView) mView.findViewById(R.id.iv_file_share);
		ivDel = (ImageView) mView.findViewById(R.id.iv_file_delete);
		ivAllSelected = (ImageView) mView.findViewById(R.id.iv_all_select_file);
		ivAllSelected.setOnClickListener(this);
		ivShare.setOnClickListener(this);
		ivDel.setOnClickListener(this);
		
		mScanner = new ImageScanner(getActivity());
		
		adapter = new StickyGridAdapter(getActivity(), mGirdList, mGridView, mode);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			    // Taps open the viewer only in Normal mode. The whole item list and the tapped
			    // index go along, and on return a result code of 200 with data triggers a rescan.
			    if(mode == Mode.Normal){
			        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
	                Bundle bundle = new Bundle();  
	                bundle.putSerializable("image_urls", (Serializable) mGirdList);  
	                intent.putExtra("image_index", position);  
	                intent.putExtras(bundle);  
	                startActivityForResult(intent, 100);
			    }
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In Edit mode the long press is not consumed (false). In Normal mode it switches
				// to Edit and hands the pressed position to the adapter, so that item is the first
				// one picked.
				if (mode == Mode.Edit) {
					return false;
				} else if (mode == Mode.Normal) {
					setMode(Mode.Edit);
					adapter.handleClick(position);
				}
				return true;
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		//当前没有被选中的文件，从新加载数据
		if(selectedList == null || selectedList.isEmpty()){
			loadFiles();
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(hidden){
			onPause();
		}else{
			onResume();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == 200 && data != null){
			//如果是观看图片过来的，查看是否有删除文件，如果有，从新加载
			loadFiles();
		}
	}
	
	//从新加载文件列表
	public void loadFiles(){
		mScanner.scanImages(new ImageScanner.ScanCompleteCallBack() {
			
			@Override
			public void scanComplete(List<GridItem> fileList) {
				mGirdList.clear();
				// The field now points at the list from the scanner, and the adapter gets that
				// same list through setList.
				mGirdList = fileList;
				adapter.clear();
				adapter.setList(mGirdList);
				adapter.isFirstEnter = true;
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/*
	 * 控件的点击事件
	 */
	@Override
	public void onClick(View v) {
		if (v == ivMenu) {
			activity.toggle();
		}  else if (v == ivFileEdit) {
			setMode(Mode.Edit);
		}
		else if (v == ivFileEditCancel) {
			setMode(Mode.Normal);
			isAllSelected = false;
		} else if(v == ivShare){
			if(selectedList == null || selectedList.isEmpty())return ;
			ArrayList<Uri> uris = new ArrayList<Uri>();
			boolean isAllImage = true;
			String mimeType = null;
			// mimeType ends up as the type of the last file in the loop. isAllImage becomes false
			// as soon as any file's type does not start with "image/".
			for (int i = 0; i < selectedList.size(); i++) {
				File file = new File(selectedList.get(i));
				mimeType = Utils.getMimeType(file.getAbsolutePath());
				if (!mimeType.startsWith("image/")) {
					isAllImage = false;// 不是所有都是图片
				}
				Uri uri = Uri.fromFile(file);
				uris.add(uri);
			}
			Intent shareIntent = new Intent(
					uris.size() > 1 ? android.content.Intent.ACTION_SEND_MULTIPLE
							: android.content.Intent.ACTION_SEND);
			if (uris.size() > 1) {
				if (isAllImage) {// 如果都是图片
					shareIntent.setType(mimeType);
				} else {
					shareIntent.setType("file/*");
				}
				shareIntent.putParcelableArrayListExtra(
						android.content.Intent.EXTRA_STREAM, uris);
			} else {
				// 单文件分享。
				shareIntent.setType(mimeType);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}

			// The share intent starts only when Utils.hasApplication returns true for it;
			// otherwise the tap does nothing.
			if (Utils.hasApplication(getActivity(), shareIntent)) { // 容错判断
				startActivity(shareIntent);
			}
		} else if(v == ivDel){
			if(selectedList == null || selectedList.isEmpty())return ;
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.resure_delete))
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					deleteFiles();
				}
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				// 点击事件
				@Override
				public void onClick(DialogInterface dialog, int which) {
				   
				}
			}).create();
			alertDialog.show();
		}else if(v == ivAllSelected){
			// The flag is passed to the adapter before it is flipped, so the first tap passes
			// false and then sets the flag to true.
			adapter.selectAll(isAllSelected);
			if(isAllSelected){
				isAllSelected = false;
			}else{
				isAllSelected = true;
			};
		}
	}
	
	/**
	 * 删除选中的文件
	 */
	protected void deleteFiles() {
		if(selectedList != null && !selectedList.isEmpty()){
			// The result of each File.delete is ignored, so a file that could not be deleted
			// simply shows up again after the rescan.
			for(String path : selectedList){
				File file = new File(path);
				file.delete();
			}
			// The deleted files leave the selection: the count goes back to 0 and share and delete
			// are disabled again.
			adapter.clear();
			isAllSelected = false;
			onItemSelected(0, selectedList);
		}
		// The list is rescanned even when nothing was selected.
		loadFiles();
	}

	/**
	 * 设置模式类型
	 * @param mode
	 */
	public void setMode(Mode mode) {
	    LogUtils.i("setMode = " );
		this.mode = mode;
		adapter.setMode(mode);
		// Entering Edit mode resets the title count to 0 and disables share and delete until
		// onItemSelected reports at least one item. Normal mode removes the selection listener,
		// hides the bottom bar and clears the adapter.
		if (mode == Mode.Edit) {
			adapter.setOnItemSelectorListener(this);
			String filemanager = getString(R.string.filemanager_menu);
			initAppTitle(mView, filemanager +  "(0)" ,7);
			ivFileEditCancel.setOnClickListener(this);
			llBottom.setVisibility(View.VISIBLE);
			ivShare.setEnabled(false);
			ivDel.setEnabled(false);
		} else if (mode == Mode.Normal) {
			adapter.setOnItemSelectorListener(null);
			initAppTitle(mView, getString(R.string.filemanager_menu),6);
			llBottom.setVisibility(View.GONE);
			adapter.clear();
		}
		LogUtils.i("end setMode = " );
	}
	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mGirdList.clear();
		adapter.clear();
		// Clears the data and removes the adapter's layout listener when the view is torn down.
		adapter.removeLayoutListener();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemSelected(int selected, Object value) {
		String filemanager = getString(R.string.filemanager_menu);
		initAppTitle(mView, filemanager +  "(" + selected + ")",7);
		selectedList = (List<String>) value;
		// Share and delete turn on for any count above 0 and off at exactly 0; a negative count
		// leaves them as they are.
		if(selected > 0){
			ivShare.setEnabled(true);
			ivDel.setEnabled(true);
		}else if(selected == 0){
			ivShare.setEnabled(false);
			ivDel.setEnabled(false);
		}
	}
}
