/*
 * Screen for adding a camera device or viewing and editing a saved one, over either a P2P link
 * (serial number) or an IP link (address and port). onCreate loads the option arrays and views,
 * then wires clicks and draws the form; when a "device" extra is given, its details are fetched
 * and the form becomes read-only. The mode field decides what the right title icon does: in EDIT
 * it validates and adds a device, in READONLY it switches to MODIFY, and in MODIFY it validates
 * and saves changes. The picker dialogs share mCurrentTv to know which selection to update, and
 * the save paths read selectedType, the channel choice and the two stream indexes. Preview and
 * playback choices are packed into one code, preview * 2 + playback, which gives 0 to 5.
 */
package com.jalnovia.eye.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnovia.eye.R;
import com.jalnovia.eye.adapter.AddDevDialogAdapter;
import com.jalnovia.eye.app.BaseActivity;
import com.jalnovia.eye.constants.Constants;
import com.jalnovia.eye.entity.Device;
import com.jalnovia.eye.listener.impl.LoadListenerImpl;
import com.jalnovia.eye.sqlite.DbService;
import com.jalnovia.eye.utils.DeviceHelper;
import com.jalnovia.eye.utils.LogUtils;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.regex.Pattern;

public class AddDeviceActivity extends BaseActivity implements OnClickListener {

	private Button mBtPreview;
	/**
	 * Name of the device as last saved. modifyDevice compares against it so that keeping the same
	 * name skips the duplicate check, and it is updated after each successful add or modify.
	 */
	String lastName;
	private ScrollView mScrollView;

	/**
	 * EDIT is a blank form for a new device, READONLY shows a saved device, and MODIFY edits a
	 * saved device.
	 */
	public enum EditMode {
		EDIT, READONLY, MODIFY
	};

	/**
	 * 设备类型
	 */
	private String[] devType;
	private TextView mCurrentTv;
	/**
	 * Index into devType, and the same value as mTypeP2P (0) or mTypeIP (1). For a saved device it
	 * is taken straight from its link type.
	 */
	private int selectedType = 0;

	// 通道数
	private String[] chanelNum;
	/**
	 * Index into chanelNum. selectedChanelStr holds a channel count that has no entry in that
	 * list, and when it is non-empty it wins over the index both for display and when saving.
	 */
	private int selectedChanelNum = 2;
	private String selectedChanelStr;

	private TextView mTvDevType;
	private TextView mTvChanelNum;

	private TextView mTvReal, mTvPlayback;
	// 码流类型(0.远程预览主码流，报警录像主码流 1.远程预览主码流，报警录像子码流 2.远程预览子码流，报警录像主码流
	// 3.远程预览子码流，报警录像子码流)
	private int selectedRealAll = 2;

	/**
	 * Holds the picker most recently built by showDialog. The cancel button and item clicks
	 * dismiss whatever this field refers to at that moment.
	 */
	private Dialog alertDialog;
	private TextView mTvTypeRight;
	private TextView mTvServerAddr;
	private TextView mTvServerPort;
	private TextView mTvSerial;

	private EditText mEtName;
	private EditText mEtServerAddress;
	private EditText mEtServerPort;
	private EditText mEtSerial;
	private EditText mEtUname;
	private EditText mEtPwd;
	private String[] maliu;
	private String[] maliu_playback;
	/**
	 * Index into maliu (0 to 2) and into maliu_playback (0 to 1). setView recomputes both from
	 * selectedRealAll, so a new device with code 2 starts at 1 and 0.
	 */
	private int selectPreviewStreamType = 1;
	private int selectPlaybackStreamType = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This activity saves no instance state, so a recreated instance closes at once instead of
		// showing an empty form.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_adddev);
		initAppTitle(getString(R.string.add_dev) , 7);

		// getData must run first, because initView and setView use the views it finds and index
		// the arrays it loads.
		getData();
		initView();
	}

	private void getData() {

		devType = getResources().getStringArray(R.array.devType);

		chanelNum = getResources().getStringArray(R.array.chanelNum);
		maliu = getResources().getStringArray(R.array.maliu);
		maliu_playback = getResources().getStringArray(R.array.maliu_playback);

		mTvDevType = (TextView) findViewById(R.id.et_devtype);
		mTvChanelNum = (TextView) findViewById(R.id.et_chanel);
		mTvReal = (TextView) findViewById(R.id.et_real);
		mTvPlayback = (TextView) findViewById(R.id.et_playback);
		mTvTypeRight = (TextView) findViewById(R.id.tv_devtype);

		mTvServerAddr = (TextView) findViewById(R.id.tv_server);
		mTvServerPort = (TextView) findViewById(R.id.tv_server_port);
		mTvSerial = (TextView) findViewById(R.id.tv_serial);

		mEtName = (EditText) findViewById(R.id.et_name);
		mEtServerAddress = (EditText) findViewById(R.id.et_server);
		mEtServerPort = (EditText) findViewById(R.id.et_server_port);
		mEtSerial = (EditText) findViewById(R.id.et_serial);
		mScrollView = (ScrollView) findViewById(R.id.sv);

		// 点击右侧图标时打开二维码扫描
		mEtSerial.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getCompoundDrawables returns left, top, right and bottom, in that order, so
				// index 2 is the right-hand icon.
				final int DRAWABLE_RIGHT = 2;
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					if (mEtSerial.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
						int touchX = (int) event.getX();
						int touchY = (int) event.getY();
						Rect bounds = mEtSerial.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds();
						int imgH = bounds.height();
						// Top of the icon, assuming it is centred vertically. For example, a field
						// 120 high with an icon 48 high gives dtop 36, so the icon spans y 36 to
						// 84.
						int dtop = (mEtSerial.getHeight() - imgH) / 2;
						// The icon lies between the start of the right padding area (which
						// includes the drawable) and the inner edge of the plain padding. For
						// example, width 600, total right padding 80 and padding 16 give a hit for
						// x from 521 to 583.
						boolean isRight = touchX > (mEtSerial.getWidth() - mEtSerial.getTotalPaddingRight())
								&& touchX < (mEtSerial.getWidth() - mEtSerial.getPaddingRight());
						boolean isVertical = touchY > dtop && touchY < (dtop + imgH);
						if (isRight && isVertical) {
							Intent openCameraIntent = new Intent(AddDeviceActivity.this, CaptureActivity.class);
							// Request code 0. onActivityResult does not check it and copies any
							// successful result into the serial field.
							startActivityForResult(openCameraIntent, 0);
							// Consuming the down event stops the EditText from handling this
							// touch. Touches anywhere else fall through to normal editing.
							return true;
						}
					}
				}
				return false;
			}
		});
		mEtUname = (EditText) findViewById(R.id.et_uname);
		mEtUname.setText("admin");
		mEtPwd = (EditText) findViewById(R.id.et_pwd);
		// Combining the text class with the password variation masks the typed characters.
		mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

		mBtPreview = (Button) findViewById(R.id.to_preview);
		mBtPreview.setOnClickListener(this);

		Intent intent = getIntent();
		// A "device" extra means an existing device is being shown rather than a new one added.
		if (intent != null && intent.getSerializableExtra("device") != null) {
			mDevice = (Device) intent.getSerializableExtra("device");
			if (mDevice != null) {
				getDeviceAllInfos();
				initAppTitle(getString(R.string.info_dev) , 7);
				lastName = mDevice.getDevicename();
				setText(mEtName, lastName);
				// The form stays hidden until getDeviceAllInfos reports back, and both its success
				// and failure callbacks make it visible again.
				mScrollView.setVisibility(View.GONE);
				LogUtils.i("add selectedType=" + selectedType);
			}

		}
	}

	/**
	 * Asks DeviceHelper to fill mDevice with its full details, then copies them into the form. The
	 * channel and link type must be mapped before setView runs, because setView reads selectedType
	 * and the channel selection.
	 */
	public void getDeviceAllInfos() {
		DeviceHelper.getInstance().getDeviceAllInfo(mDevice,false, new LoadListenerImpl(this) {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				mScrollView.setVisibility(View.VISIBLE);
				mBtPreview.setVisibility(View.VISIBLE);
				setText(mEtUname, mDevice.username);
				setText(mEtPwd, mDevice.pwd);
				// Link type 1 shows the device's own address and port, and link type 0 shows the
				// fixed server from Constants.
				if (mDevice.linktype == 1) {
					setText(mEtServerAddress, mDevice.address);
					setText(mEtServerPort, new StringBuilder().append(mDevice.port).toString());
				} else if (mDevice.linktype == 0) {
					setText(mEtServerAddress, Constants.server);
					setText(mEtServerPort, new StringBuilder().append(Constants.port).toString());
				}
				setText(mEtSerial, mDevice.serial);
				// setView splits this stored code back into the preview and playback indexes.
				selectedRealAll = mDevice.streamAll;
				sureChannels(mDevice.getChannels());
				sureConType(mDevice.linktype);
				LogUtils.i("linktype=" + mDevice.linktype + "selectedType=" + selectedType);
				setMode(EditMode.READONLY);
				LogUtils.i("selectedType=" + selectedType);
				setView();
			}

			@Override
			public void onFail() {
				super.onFail();
				LogUtils.i("onFail");
				AddDeviceActivity.this.toast(R.string.networkerro);
				AddDeviceActivity.this.finish();
				mScrollView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Redraws the type, channel and stream fields from the selection state, then shows the field
	 * group for the chosen link type.
	 */
	private void setView() {
		mTvDevType.setText(devType[selectedType]);
		if (!TextUtils.isEmpty(selectedChanelStr))
			mTvChanelNum.setText(selectedChanelStr);
		else
			mTvChanelNum.setText(chanelNum[selectedChanelNum]);

		// Unpacks the code: preview = code / 2 and playback = code % 2. For example, 3 gives
		// preview 1 and playback 1. A code outside 0 to 5 leaves both indexes as they were.
		switch (selectedRealAll) {
		case 0:
			selectPreviewStreamType = 0;
			selectPlaybackStreamType = 0;
			break;
		case 1:
			selectPreviewStreamType = 0;
			selectPlaybackStreamType = 1;
			break;
		case 2:
			selectPreviewStreamType = 1;
			selectPlaybackStreamType = 0;
			break;
		case 3:
			selectPreviewStreamType = 1;
			selectPlaybackStreamType = 1;
			break;
		case 4:
			selectPreviewStreamType = 2;
			selectPlaybackStreamType = 0;
			break;
		case 5:
			selectPreviewStreamType = 2;
			selectPlaybackStreamType = 1;
			break;
		default:
			break;
		}
		mTvReal.setText(maliu[selectPreviewStreamType]);
		mTvPlayback.setText(maliu_playback[selectPlaybackStreamType]);

		// A selectedType other than 0 or 1 shows neither field group.
		if (selectedType == 0) {
			// P2P设备
			showDetaill(mTypeP2P);
		} else if (selectedType == 1) {
			// IP设备
			showDetaill(mTypeIP);
		}
	}

	/**
	 * Stores the mode and swaps the right icon between save and edit. READONLY disables every
	 * field and removes its right icon. MODIFY enables the name, user, password and stream
	 * pickers, plus the serial field for P2P or the address and port for IP. The device type
	 * picker is not enabled in MODIFY, and the channel picker is enabled only when there is no
	 * mDevice.
	 */
	public void setMode(EditMode mode) {
		this.mode = mode;
		switch (mode) {
		case EDIT:
			ivRight.setImageResource(R.drawable.selector_devadd_save);
			mBtPreview.setVisibility(View.GONE);
			break;
		case READONLY:
			ivRight.setImageResource(R.drawable.selector_file_edit);
			mBtPreview.setVisibility(View.VISIBLE);
			setDisAbled(mTvDevType);
			setDisAbled(mEtName);

			setDisAbled(mEtServerAddress);
			setDisAbled(mEtServerPort);
			setDisAbled(mEtSerial);
			setDisAbled(mEtUname);
			setDisAbled(mEtPwd);
			setDisAbled(mTvChanelNum);
			setDisAbled(mTvReal);
			setDisAbled(mTvPlayback);
			break;
		case MODIFY:
			initAppTitle(getString(R.string.modify_dev) , 7);
			ivRight.setImageResource(R.drawable.selector_devadd_save);
			mBtPreview.setVisibility(View.GONE);
			setEnable(mEtName, R.drawable.deviceadd_btn_clear_n);

			if (selectedType == 0) {
				setEnable(mEtSerial, R.drawable.deviceadd_btn_clear_n);
			} else if (selectedType == 1) {
				setEnable(mEtServerAddress, R.drawable.deviceadd_btn_clear_n);
				setEnable(mEtServerPort, R.drawable.deviceadd_btn_clear_n);
			}
			setEnable(mEtUname, R.drawable.deviceadd_btn_clear_n);
			setEnable(mEtPwd, R.drawable.deviceadd_btn_clear_n);
			if (mDevice == null) {
				setEnable(mTvChanelNum, R.drawable.icon_arrowlistright);
			}
			setEnable(mTvReal, R.drawable.icon_arrowlistright);
			setEnable(mTvPlayback, R.drawable.icon_arrowlistright);

			break;

		default:
			break;
		}
	}

	public void disAbleServerAndPort() {

		setDisAbled(mEtServerAddress);
		setDisAbled(mEtServerPort);
	}

	/**
	 * Removing the right icon also makes the serial field's touch listener fail its null check, so
	 * a disabled serial field cannot open the scanner.
	 */
	public void setDisAbled(TextView tv) {
		tv.setEnabled(false);
		drawRight(tv, null);
	}

	/**
	 * The serial field always gets the QR icon whatever id is passed, so the scanner can be opened
	 * from it.
	 */
	public void setEnable(TextView tv, int id) {
		tv.setEnabled(true);
		// 扫描二维码的图标
		if (tv == mEtSerial) {
			drawRight(tv, getRightDrawable(R.drawable.deviceadd_btn_code_n));
		} else {
			drawRight(tv, getRightDrawable(id));
		}

	}

	public void drawRight(TextView tv, Drawable right) {

		// Replaces only the right drawable and keeps the other three as they are.
		tv.setCompoundDrawables(tv.getCompoundDrawables()[0], tv.getCompoundDrawables()[1], right, tv.getCompoundDrawables()[3]);
	}

	public Drawable getRightDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables draws nothing for a drawable with no bounds, so the intrinsic size
		// is set here.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	/**
	 * Values above 1 are clamped to 1, and the same index is used for both lists. For example, 3
	 * shows entry 1 in both the preview and playback fields.
	 */
	private void sureMaliu(int real) {
		if (real > 1)
			real = 1;
		mTvReal.setText(maliu[real]);
		mTvPlayback.setText(maliu_playback[real]);
	}

	private void sureConType(int linktype) {
		// The link type is used directly as the type index, so link 0 means P2P and link 1 means
		// IP.
		selectedType = linktype;
	}

	/**
	 * Maps a channel count to its chanelNum index: 0 and 1 give 0, 4 gives 1, 8 gives 2, 16 gives
	 * 3 and 32 gives 4. Any other count, such as 64, is kept as text in selectedChanelStr.
	 */
	private void sureChannels(int channels) {
		LogUtils.i("channels=" + channels);
		switch (channels) {
		case 0:
			selectedChanelNum = 0;
			break;
		case 1:
			selectedChanelNum = 0;
			break;
		case 4:
			selectedChanelNum = 1;
			break;
		case 8:
			selectedChanelNum = 2;

			break;
		case 16:
			selectedChanelNum = 3;

			break;
		case 32:
			selectedChanelNum = 4;

			break;
		default:
			selectedChanelStr = new StringBuilder().append(channels).toString();
			break;

		}
	}

	private void initView() {
		ivBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// This activity handles clicks on the right icon and on the four pickers. The preview
		// button is wired in getData.
		ivRight.setOnClickListener(this);
		mTvDevType.setOnClickListener(this);
		mTvChanelNum.setOnClickListener(this);
		mTvReal.setOnClickListener(this);
		mTvPlayback.setOnClickListener(this);
		Intent intent = getIntent();
		// A "selectDev" extra forces the IP type. showDetaill then prefills the fields from that
		// device.
		if (intent != null && intent.getSerializableExtra("selectDev") != null) {
			selectedType = mTypeIP;
		}
		// Draws the initial state. For a saved device it runs again once the details arrive.
		setView();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_devtype:
			// mCurrentTv tells the shared item-click handler which selection to update. Each
			// dialog opens with the current index already marked.
			mCurrentTv = mTvDevType;
			showDialog(getString(R.string.dev_type), devType, selectedType);
			break;
		case R.id.et_chanel:
			mCurrentTv = mTvChanelNum;
			showDialog(getString(R.string.chanel_num), chanelNum, selectedChanelNum);
			break;
		case R.id.et_real:
			mCurrentTv = mTvReal;
			showDialog(getString(R.string.real_preview_menu), maliu, selectPreviewStreamType);
			break;
		case R.id.et_playback:
			mCurrentTv = mTvPlayback;
			showDialog(getString(R.string.playback_menu), maliu_playback, selectPlaybackStreamType);
			break;
		case R.id.to_preview:// 立即预览
			// With no mDevice yet, the full device list is fetched and the first device whose name
			// equals the name field becomes mDevice before returning.
			if (mDevice == null) {
				DeviceHelper.getInstance().getDeviceListAllInfo(this, false,new LoadListenerImpl() {
					@Override
					public void onFail() {
						super.onFail();
					}

					@Override
					public void onSuccess(Object result) {
						super.onSuccess(result);
						List<Device> devList = (List<Device>) result;
						String devName = getText(mEtName);
						for (Device device : devList) {
							if (device.getDevicename().equals(devName)) {
								mDevice = device;
								break;
							}
						}
						finishAndPreview();
					}
				});
			} else {
				finishAndPreview();

			}
			break;
		case R.id.iv_right:
			// In EDIT the required fields are checked for the chosen type before adding. The
			// password is not required.
			if (mode == EditMode.EDIT) {// 保存
				if (selectedType == 0) {// P2P
					if (isEmpty(mEtName)) {
						toast(getString(R.string.input_device_name));
						return;
					}

					if (isEmpty(mEtSerial)) {
						toast(getString(R.string.input_serial));
						return;
					}
					if (isEmpty(mEtUname)) {
						toast(getString(R.string.input_username));
						return;
					}
					addP2P();
				} else if (selectedType == 1) {
					if (isEmpty(mEtName)) {
						toast(getString(R.string.input_device_name));
						return;
					}
					if (isEmpty(mEtServerAddress) && (selectedType == 1)) {
						toast(getString(R.string.input_service_address));
						return;
					}

					if (isEmpty(mEtServerPort)) {
						toast(getString(R.string.input_service_port));
						return;
					}
					if (isEmpty(mEtUname)) {
						toast(getString(R.string.input_username));
						return;
					}
					addIP();
				}

			} else if (mode == EditMode.READONLY) {
				// The first tap in READONLY only unlocks the fields, and a later tap in MODIFY
				// saves them.
				setMode(EditMode.MODIFY);
			} else if (mode == EditMode.MODIFY) {// 保存

				modifyDevice();

			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sets the preview stream from streamAll / 2, so 0 and 1 give 0, 2 and 3 give 1, and 4 and 5
	 * give 2. It then returns the device with "preview" true under result code 100 and closes.
	 */
	private void finishAndPreview() {
		Intent intent = new Intent();
		intent.putExtra("preview", true);
		switch (mDevice.getStreamAll()) {
		case 0:
			mDevice.setPreviewStream(0);
			break;
		case 1:
			mDevice.setPreviewStream(0);
			break;
		case 2:
			mDevice.setPreviewStream(1);
			break;
		case 3:
			mDevice.setPreviewStream(1);
			break;
		case 4:
			mDevice.setPreviewStream(2);
			break;
		case 5:
			mDevice.setPreviewStream(2);
			break;
		default:
			break;
		}
		try {
			intent.putExtra("device", mDevice);
			setResult(100, intent);
		} catch (ConcurrentModificationException e) {
			throw e;
		} catch (RuntimeException e) {
			throw e;
		}
		finish();
	}

	private void modifyDevice() {
		final int type = selectedType;
		final String nowName = getText(mEtName);
		if (mDevice == null) {
			mDevice = new Device();
		}
		mDevice.setDevicename(nowName);
		LogUtils.i("device.devicename=" + mDevice.devicename);
		mDevice.username = (getText(mEtUname));
		mDevice.pwd = getText(mEtPwd);
		
		
		// Packs the two indexes as preview * 2 + playback. For example, preview 2 with playback 1
		// gives 5.
		if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 0) {
			mDevice.streamAll = 0;
		} else if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 1) {
			mDevice.streamAll = 1;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 0) {
			mDevice.streamAll = 2;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 1) {
			mDevice.streamAll = 3;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 0) {
			mDevice.streamAll = 4;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 1) {
			mDevice.streamAll = 5;
		}
		LogUtils.i("selectedReal=" + selectedRealAll);
		if (type == 0) {// P2P

			if (isEmpty(mEtName)) {
				toast(getString(R.string.input_device_name));
				return;
			}

			if (isEmpty(mEtSerial)) {
				toast(getString(R.string.input_serial));
				return;
			}
			if (isEmpty(mEtUname)) {
				toast(getString(R.string.input_username));
				return;
			}
			mDevice.serial = getText(mEtSerial);

		} else if (type == 1) {// 局域网
			if (isEmpty(mEtName)) {
				toast(getString(R.string.input_device_name));
				return;
			}
			if (isEmpty(mEtServerAddress)) {
				toast(getString(R.string.input_service_address));
				return;
			}
			if (isEmpty(mEtServerPort)) {
				toast(getString(R.string.input_service_port));
				return;
			}
			if (isEmpty(mEtUname)) {
				toast(getString(R.string.input_username));
				return;
			}

			mDevice.address = getText(mEtServerAddress);
			// A port that does not parse as an integer ends the save with only a printed stack
			// trace and no message.
			try {
				mDevice.port = Integer.parseInt(getText(mEtServerPort));
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		// The save goes ahead when the name is unchanged or is not in the caller's name list. An
		// unchanged name short-circuits the check, so no duplicate message is shown.
		if (lastName.equals(nowName) || !isExistSameDeviceName(nowName)) {
			// The type plus one is passed, which gives 1 for P2P and 2 for IP.
			DeviceHelper.getInstance().modifyDevice(mDevice, new LoadListenerImpl(this) {
				@Override
				public void onSuccess(Object result) {
					super.onSuccess(result);
					AddDeviceActivity.this.toast(getString(R.string.modify_success));
					// 存入数据库
					DbService.getInstance(getApplicationContext()).addDeviceAll(mDevice);
					removeFristLastName(lastName);
					// Updating lastName lets the next modify treat this saved name as unchanged.
					lastName = nowName;
					setMode(EditMode.READONLY);
				}

				@Override
				public void onFail() {
					super.onFail();
					AddDeviceActivity.this.toast(getString(R.string.modify_fail));
				}
			}, type + 1, getApplicationContext());
		}

	}

	/**
	 * Removes the entries equal to the lastName field from the "devNameList" extra.
	 */
	private void removeFristLastName(String name){
		List<String> list = getIntent().getStringArrayListExtra("devNameList");
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(lastName)) {
				list.remove(i);
			}

		}
	}
	/**
	 * Uses an exact, case-sensitive match against the "devNameList" extra passed in by the caller,
	 * and shows a message when the name is found.
	 */
	private boolean isExistSameDeviceName(String name) {
		List<String> list = getIntent().getStringArrayListExtra("devNameList");
		if (list.contains(name)) {
			toast(R.string.devicename_already_exist);
			return true;
		}
		return false;
	}

	/**
	 * Checks for a duplicate name, parses the port (a bad port stops the add), works out the
	 * channel count and stream code, then asks DeviceHelper to add the device with type argument
	 * 1.
	 */
	private void addIP() {
		String name = getText(mEtName);
		if (isExistSameDeviceName(name)) {
			return;
		}
		String serverAddr = getText(mEtServerAddress);
		String text = getText(mEtServerPort);
		int port = 0;
		try {
			port = Integer.parseInt(text);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String uname = getText(mEtUname);
		String pwd = getText(mEtPwd);
		// chanelNum entries are parsed as integers below, so the channel list must hold plain
		// numbers. A count that is not in the list is kept in selectedChanelStr.
		String chanels = TextUtils.isEmpty(selectedChanelStr) ? chanelNum[selectedChanelNum] : selectedChanelStr;

		int real = 0;
		if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 0) {
			real = 0;
		} else if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 1) {
			real = 1;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 0) {
			real = 2;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 1) {
			real = 3;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 0) {
			real = 4;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 1) {
			real = 5;
		}

		Device bean = new Device(false, null, name, serverAddr, port, 1009, Integer.parseInt(chanels), uname, pwd, real);
		DeviceHelper.getInstance().addDevice(bean, new LoadListenerImpl(this) {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				if (result != null) {
					// The returned device replaces mDevice, so a later modify or preview works on
					// the stored record.
					mDevice = (Device) result;
				}
				AddDeviceActivity.this.toast(R.string.add_succeed);
				backAndRefreshData();
				// Setting lastName after the add lets a later modify keep this name without
				// failing the duplicate check.
				lastName = name;
			}

			@Override
			public void onFail() {
				super.onFail();
				AddDeviceActivity.this.toast(R.string.add_failed);
			}
		}, getApplicationContext(), 1);
	}

	/**
	 * Same flow as addIP, but built from the serial number instead of an address and port, and
	 * passed with type argument 0.
	 */
	private void addP2P() {
		String name = getText(mEtName);
		if (isExistSameDeviceName(name)) {
			return;
		}
		String serial = getText(mEtSerial);

		String uname = getText(mEtUname);
		String pwd = getText(mEtPwd);
		String chanels = TextUtils.isEmpty(selectedChanelStr) ? chanelNum[selectedChanelNum] : selectedChanelStr;

		int real = 0;
		if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 0) {
			real = 0;
		} else if (selectPreviewStreamType == 0 && selectPlaybackStreamType == 1) {
			real = 1;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 0) {
			real = 2;
		} else if (selectPreviewStreamType == 1 && selectPlaybackStreamType == 1) {
			real = 3;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 0) {
			real = 4;
		} else if (selectPreviewStreamType == 2 && selectPlaybackStreamType == 1) {
			real = 5;
		}

		Device bean = new Device(false, null, name, serial, Integer.parseInt(chanels), uname, pwd, real);
		DeviceHelper.getInstance().addDevice(bean, new LoadListenerImpl(this) {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				if (result != null) {
					mDevice = (Device) result;
				}
				AddDeviceActivity.this.toast(R.string.add_succeed);
				backAndRefreshData();
				lastName = name;
			}

			@Override
			public void onFail() {
				super.onFail();
				AddDeviceActivity.this.toast(R.string.add_failed);
			}
		}, getApplicationContext(), 0);

	}

	/**
	 * Only switches to READONLY, which locks the fields and shows the preview button.
	 */
	public void backAndRefreshData() {
		setMode(EditMode.READONLY);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds a full-width list dialog anchored to the bottom of the screen, with the entry at
	 * position marked as selected.
	 */
	public void showDialog(String title, String[] strings, int position) {

		LinearLayout dialogView = (LinearLayout) getInflater().inflate(R.layout.adddev_dialog, null);
		TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_adddev);
		TextView tvTitle = (TextView) dialogView.findViewById(R.id.tv_dialog_title);
		tvTitle.setText(title);
		tvCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		ListView lv = (ListView) dialogView.findViewById(R.id.lv_adddev);
		setDialogList(lv, strings, position);
		// A new Dialog is built on every call and replaces alertDialog, so the dismiss calls
		// always close the newest one.
		alertDialog = new Dialog(this, R.style.CustomDialogTheme);
		alertDialog.setContentView(dialogView);
		Window window = alertDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		alertDialog.show();
	}

	/**
	 * On an item click, the choice is stored in the adapter, the dialog is closed, the label is
	 * written to mCurrentTv, and then the selection behind that field is updated.
	 */
	public void setDialogList(ListView lv, String[] strings, int selectedPosition) {
		final AddDevDialogAdapter adapter = new AddDevDialogAdapter(this, strings, selectedPosition);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();
				alertDialog.dismiss();
				mCurrentTv.setText(adapter.getItem(position));

				if (mCurrentTv == mTvDevType) {
					selectedType = position;
					// Choosing P2P hides and locks the address and port. Choosing IP unlocks them,
					// fills the address from mDevice or leaves it blank, and sets the port to
					// Constants.ip_port.
					if (position == mTypeP2P) {
						// P2P设备
						showDetaill(mTypeP2P);
						disAbleServerAndPort();
					} else if (position == mTypeIP) {
						// IP设备
						setEnable(mEtServerAddress, R.drawable.deviceadd_btn_clear_n);
						setEnable(mEtServerPort, R.drawable.deviceadd_btn_clear_n);
						if (mDevice == null) {
							mEtServerAddress.setText("");
						} else {
							mEtServerAddress.setText(mDevice.address);
						}
						mEtServerPort.setText(new StringBuilder().append(Constants.ip_port).toString());
						showDetaill(mTypeIP);
					}
				} else if (mCurrentTv == mTvChanelNum) {
					selectedChanelNum = position;
					// Clearing the custom count lets the chosen list index take effect again.
					selectedChanelStr = null;

				} else if (mCurrentTv == mTvReal) {
					selectPreviewStreamType = position;
				} else if (mCurrentTv == mTvPlayback) {
					selectPlaybackStreamType = position;
				}

			}
		});
	}

	/**
	 * A new device starts in EDIT, so the right icon saves.
	 */
	private EditMode mode = EditMode.EDIT;
	private Device mDevice;

	private List<Device> mDevlist = new ArrayList<Device>();

	/**
	 * Index values in devType compared with selectedType: 0 for P2P and 1 for IP.
	 */
	private int mTypeP2P = 0;

	private int mTypeIP = 1;

	/**
	 * Shows the address and port fields labelled as a domain and a port. In EDIT it also clears
	 * them.
	 */
	protected void showDDNS() {
		mTvDevType.setText(devType[1]);
		mEtServerAddress.setVisibility(View.VISIBLE);
		mEtServerPort.setVisibility(View.VISIBLE);
		mTvServerAddr.setVisibility(View.VISIBLE);
		mTvServerPort.setVisibility(View.VISIBLE);
		mTvSerial.setVisibility(View.GONE);
		mEtSerial.setVisibility(View.GONE);

		mTvServerPort.setText(getString(R.string.dev_port));
		mTvServerAddr.setText(getString(R.string.device_domain));

		if (mode == EditMode.EDIT) {
			mEtServerAddress.setText("");
			mEtServerPort.setText("");
		}

	}

	/**
	 * Shows the serial group for P2P, or the address group for IP (in DDNS form when the address
	 * is not numeric). In both cases a "selectDev" extra replaces mDevice and prefills the fields.
	 */
	public void showDetaill(int selectType) {
		Intent intent = getIntent();

		if (selectType == mTypeP2P) {
			mTvSerial.setVisibility(View.VISIBLE);
			mEtSerial.setVisibility(View.VISIBLE);
			disAbleServerAndPort();
			mEtServerAddress.setVisibility(View.GONE);
			mEtServerPort.setVisibility(View.GONE);
			mTvServerAddr.setVisibility(View.GONE);
			mTvServerPort.setVisibility(View.GONE);

			if (intent != null && intent.getSerializableExtra("selectDev") != null) {
				mDevice = (Device) intent.getSerializableExtra("selectDev");
				mEtSerial.setText(mDevice.getSerial());
				mEtUname.setText(mDevice.getUsername());
				mTvChanelNum.setText(String.valueOf(mDevice.getChannels()));
				sureChannels(mDevice.getChannels());
			}

		} else if (selectType == mTypeIP) {
			if (isDDNS()) {
				showDDNS();
			} else {

				mEtServerAddress.setVisibility(View.VISIBLE);
				mEtServerPort.setVisibility(View.VISIBLE);
				mTvServerAddr.setVisibility(View.VISIBLE);
				mTvServerPort.setVisibility(View.VISIBLE);
				mTvSerial.setVisibility(View.GONE);
				mEtSerial.setVisibility(View.GONE);

				mTvServerPort.setText(getString(R.string.dev_port));
				mTvServerAddr.setText(getString(R.string.dev_address));

				if (intent != null && intent.getSerializableExtra("selectDev") != null) {
					mDevice = (Device) intent.getSerializableExtra("selectDev");
					mEtServerAddress.setText(mDevice.getIpAddress());
					mEtServerPort.setText(String.valueOf(mDevice.getPort()));
					mEtUname.setText(mDevice.getUsername());
					mTvChanelNum.setText(String.valueOf(mDevice.getChannels()));
					sureChannels(mDevice.getChannels());
				}
			}

		}

	}

	// 地址中任一段不是纯数字即视为域名
	private boolean isDDNS() {
		// With no device there is no address to test, so the result is false.
		if (mDevice != null) {
			String[] add = mDevice.address.split("\\.");
			Pattern pattern = Pattern.compile("[0-9]*");
			for (int i = 0; i < add.length; i++) {
					if (!pattern.matcher(add[i]).matches()) {
						return true;
					}
			}
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful scan changes the serial field, and its "result" extra is copied in as
		// it is.
		if (resultCode == RESULT_OK) {
			String qrText = intent.getExtras().getString("result");
			mEtSerial.setText(qrText);
		}

	}
}
