/*
 * Every displayed fact is read from static fields of VersionUpdate. beginDownload resets the
 * flags, starts the download thread with a listener and posts showProgress, which reads the static
 * currentProgress every 200 ms while isDownloading is true. Stop sets isStopped and the shared
 * Constants.isStopVersionUpdate flag. The listener clears isDownloading, which ends the poll after
 * one more run, and installs only when isStopped is false. onDestroy removes the pending poll.
 */
package com.jalnovia.eye.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovia.eye.R;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.utils.VersionUpdate;

/**
 * Shows the new version found by the version check and downloads it. Begin starts the download,
 * whose progress is polled into the bar; stop asks the download to end and drop the partial file.
 * Only a download that was not stopped is installed.
 */
public class VersionFeatureActivity extends Activity implements View.OnClickListener {
	private ImageView ivBack;
	private TextView tvTitle;
	private View ivBegin, ivStop;
	private TextView tvApkName, tvProgress;
	private ProgressBar pbUpdate;
	private boolean isDownloading = false;
	/**
	 * Decides alone whether a finished download is installed; it is reset only by the next begin.
	 */
	private boolean isStopped = false;
	private Handler handler = new Handler();

	private Runnable showProgress = new Runnable() {
		@Override
		public void run() {
			setProgressText(VersionUpdate.currentProgress);
			// Once the listener clears isDownloading, the next run still shows the value but does
			// not post again.
			if (isDownloading) {
				handler.postDelayed(this, 200);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_feature);
		initView();
	}

	private void initView() {
		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivBack.setVisibility(View.VISIBLE);
		ivBack.setOnClickListener(this);
		findViewById(R.id.iv_menu).setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tv_app_title_text);
		tvTitle.setText(getString(R.string.version_update));
		ivBegin = findViewById(R.id.iv_begin_update);
		ivStop = findViewById(R.id.iv_stop_update);
		ivBegin.setOnClickListener(this);
		ivStop.setOnClickListener(this);
		tvApkName = (TextView) findViewById(R.id.tv_apk_name);
		tvApkName.setText(VersionUpdate.mApkFileName);
		pbUpdate = (ProgressBar) findViewById(R.id.pb_version_update);
		tvProgress = (TextView) findViewById(R.id.tv_file_progress);
		((TextView) findViewById(R.id.tv_version_message)).setText(getString(R.string.version_name)
				+ VersionUpdate.mVersionName);
		((TextView) findViewById(R.id.version_time)).setText(getString(R.string.release_time)
				+ VersionUpdate.mVersionTime + "  " + getString(R.string.apk_file_size) + VersionUpdate.mApkFileSize);
		((TextView) findViewById(R.id.version_message_feature)).setText(VersionUpdate.mVersionFeature);
		setProgressText(0);
	}

	private void setProgressText(int progress) {
		pbUpdate.setProgress(progress);
		// The text adds a percent sign: 37 becomes "37%".
		tvProgress.setText(progress + "%");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.iv_begin_update:
			// Taps on begin during a download are ignored, so only one download thread is started
			// at a time.
			if (!isDownloading) {
				beginDownload();
			}
			break;
		case R.id.iv_stop_update:
			// Stop outside a download does nothing, so it cannot leave the shared flag set with
			// nothing to end.
			if (isDownloading) {
				isStopped = true;
				Constants.isStopVersionUpdate = true;
			}
			break;
		}
	}

	private void beginDownload() {
		isDownloading = true;
		isStopped = false;
		// A stop that came after the last download had already ended must not end this one.
		Constants.isStopVersionUpdate = false;
		setProgressText(0);
		VersionUpdate.getInstance().downloadApkFileInThread(new LoadListenerImpl() {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				isDownloading = false;
				// Set once more because the last poll may have run before the final value was
				// written.
				setProgressText(VersionUpdate.currentProgress);
				// The download also ends with success after a stop, with the file already deleted.
				if (!isStopped) {
					VersionUpdate.getInstance().installNewApk(VersionFeatureActivity.this);
				}
			}

			@Override
			public void onFail() {
				super.onFail();
				isDownloading = false;
				// No install and the bar keeps its last value; begin works again since
				// isDownloading is false.
				Toast.makeText(VersionFeatureActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
			}
		}, getApplicationContext());
		// Posted after the download is started; the first read runs on a later turn of the main
		// loop.
		handler.post(showProgress);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the poll is removed; a running download is not asked to stop here.
		handler.removeCallbacks(showProgress);
	}
}
