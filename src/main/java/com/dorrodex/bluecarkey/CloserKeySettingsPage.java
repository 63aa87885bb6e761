/*
 * Builds, entirely in code, the settings screen for the approach-unlock and leave-lock feature: a
 * title bar with a back button, a scrolling column of setting rows, and a dimmed progress overlay.
 * Each row click writes the new value into the held DeviceInfo, passes that object to
 * BleServiceClient, and sends a command code with a small byte payload. sendCommand shows the
 * overlay and arms a five-second timeout. A reply for one of the page's command codes reaches the
 * listener, which is registered in onStart and removed in onStop, and that reply hides the overlay
 * and cancels the timeout. setDeviceInfo must run before any row is clicked, because the click
 * handlers dereference deviceInfo.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class CloserKeySettingsPage extends BasePage {
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private DeviceInfo deviceInfo;
	private ArrowSettingItem passwordItem;
	private ArrowSettingItem distanceItem;
	private ArrowSettingItem closerUnlockItem;
	private ArrowSettingItem leaveLockItem;
	private ArrowSettingItem closerSwitchItem;
	private RelativeLayout progressOverlay;
	private TipView progressView;
	/**
	 * sendCommand posts this with a 5000 ms delay, and it runs only if hideProgress has not
	 * removed it first. It then shows a timeout toast and drops the overlay.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			ViewUtils.showToast(getContext(), "设备通讯超时，请重试！");
			progressOverlay.setVisibility(View.GONE);
		}
	};
	/**
	 * Hears device replies only while the page is started. A matching reply hides the overlay
	 * whatever its result code, so a failed command ends the wait the same way a successful one
	 * does.
	 */
	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {
		@Override
		public void onCommandResult(int cmdType,
									int cmdId,
									int result,
									byte[] data) {
			// Responses to the setting commands sent from this page end the progress state
			if (cmdType == 4353) {
				// These are the command codes this page sends (4097, 4098, 4100, 4101, 4104,
				// 4105). Any other command leaves the overlay and its timeout in place.
				switch (cmdId) {
				case 4097:
				case 4098:
				case 4100:
				case 4104:
				case 4105:
				case 4101:
					hideProgress();
					break;
				default:
					break;
				}
			}
		}
	};
	private SwitchView.OnSwitchListener checkedChangeListener = new SwitchView.OnSwitchListener() {
		@Override
		public void onSwitch(SwitchView view, boolean isOn) {
		}
	};
	/**
	 * One listener serves the back button and all five setting rows, telling them apart by
	 * reference. Each of the three switch rows reads its switch state at click time and sends it
	 * on.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (view == closerSwitchItem) {
				// A switch now off sends 4097 and stores false, and a switch now on sends 4098 and
				// stores true. The stored value changes even when no device is connected and
				// sendCommand only shows a toast.
				if (!closerSwitchItem.getSwitch()) {
					sendCommand(4097, null);
					deviceInfo.closerSwitchEnabled = false;
				} else {
					sendCommand(4098, null);
					deviceInfo.closerSwitchEnabled = true;
				}
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				// Hides the four dependent rows when the feature is turned off and shows them
				// again when it is turned on.
				setCloserSWEnabled(deviceInfo.closerSwitchEnabled);
			} else if (view == distanceItem) {
				final ChoicePage choicePage = new ChoicePage(getContext());
				
				String[] items = {"极近", "近", "中", "远", "极远"};
				choicePage.setSingleChoiceItems(items, -1, new ChoicePage.OnItemClickListener() {
					@Override
					public void onItemClick(View arg0, int index) {
						// Threshold pair sent to the device for the chosen distance
						byte low = 0;
						byte mid = 0;
						// Each step down the list raises both thresholds by 5, keeping mid exactly
						// 20 above low. An index outside 0 to 4 leaves both at 0.
						switch (index) {
						case 0:
							low = 50;
							mid = 70;
							break;
						case 1:
							low = 55;
							mid = 75;
							break;
						case 2:
							low = 60;
							mid = 80;
							break;
						case 3:
							low = 65;
							mid = 85;
							break;
						case 4:
							low = 70;
							mid = 90;
							break;
						}
						byte[] data = {low, mid};
						// The choice is stored locally so updateDistanceText can derive the label
						// from closerUnlockSensitivity.
						deviceInfo.closerUnlockSensitivity = data[0];
						deviceInfo.closerLockSensitivity = data[1];
						BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
						// Example: picking the third item (index 2) sends {60, 80}.
						// updateDistanceText then reads 60, which falls in the 60 to 64 band, so
						// the row shows the same third label.
						sendCommand(4101, data);
						updateDistanceText();
						MainLayout.getInstance().removeOverlay(choicePage);
					}
				});
				choicePage.setTitle("开关锁距离");
				choicePage.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choicePage, false);
			} else if (view == closerUnlockItem) {
				// The switch state becomes a one-byte payload, 1 for on and 0 for off, sent with
				// 4104.
				deviceInfo.closerUnlockEnabled = closerUnlockItem.getSwitch();
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				byte[] data = {deviceInfo.closerUnlockEnabled ? (byte)1 : 0};
				sendCommand(4104, data);
			} else if (view == leaveLockItem) {
				// Works the same as the unlock row above, but stores closerLockEnabled and sends
				// 4105.
				deviceInfo.closerLockEnabled = leaveLockItem.getSwitch();
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				byte[] data = {deviceInfo.closerLockEnabled ? (byte)1 : 0};
				sendCommand(4105, data);
			} else if (view == passwordItem) {
				showPasswordDialog();
			}
		}
	};

	public CloserKeySettingsPage(Context context) {
		super(context);
		initViews(context);
	}
	
	/**
	 * Views are added to this RelativeLayout in the order title bar, scroll view, progress
	 * overlay, so the overlay, added last, draws above the settings list.
	 */
	private void initViews(Context context) {
		setBackgroundColor(0xffebebeb);
		
		// Sizes go through ViewUtils scaling so they follow the screen. This bar uses screen
		// height, while the rows below are scaled by width.
		LayoutParams lpTemp = new LayoutParams(LayoutParams.FILL_PARENT,
				ViewUtils.scaleToScreenHeight(100));
		titleBar = new RelativeLayout(context);
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xff020a12);
		addView(titleBar, lpTemp);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView title = new TextView(getContext());
		title.setText("靠近关解锁设置");
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		title.setTextColor(0xffffffff);
		titleBar.addView(title, lp);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal,
				R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, lp);
		
		lpTemp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Anchoring below the title bar depends on the id assigned to titleBar above.
		lpTemp.addRule(RelativeLayout.BELOW, titleBar.getId());
		scrollView = new ScrollView(context);
		addView(scrollView, lpTemp);
		
		FrameLayout.LayoutParams lpFrame = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout, lpFrame);
		
		LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.scaleToScreenWidth(110));
		lpv.topMargin = ViewUtils.scaleToScreenWidth(30);
		closerSwitchItem = new ArrowSettingItem(context);
		closerSwitchItem.setTitle("启用靠近关解锁");
		closerSwitchItem.setOnClickListener(clickListener);
		// Switch mode is on for this row and the last two rows. The password and distance rows
		// stay plain arrow rows that show a message.
		closerSwitchItem.setSwitchMode(true);
		contentLayout.addView(closerSwitchItem, lpv);
		
		lpv = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30),
				ViewUtils.scaleToScreenWidth(30));
		lpv.topMargin = ViewUtils.scaleToScreenWidth(30);
		lpv.gravity = Gravity.CENTER_HORIZONTAL;
		View icon = new View(context);
		icon.setBackgroundResource(R.drawable.alert);
		contentLayout.addView(icon, lpv);
		
		lpv = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lpv.topMargin = ViewUtils.scaleToScreenWidth(5);
		lpv.leftMargin = ViewUtils.scaleToScreenWidth(50);
		lpv.rightMargin = ViewUtils.scaleToScreenWidth(50);
		lpv.gravity = Gravity.CENTER_HORIZONTAL;
		TextView message = new TextView(context);
		message.setText("开启车辆靠近功能后，请前往手机蓝牙设置，找到“LYBlueCloserKey”设备，配对成功后即可使用车辆靠近关解锁功能");
		message.setTextColor(0xff999999);
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(message, lpv);
		
		lpv = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.scaleToScreenWidth(110));
		lpv.topMargin = ViewUtils.scaleToScreenWidth(50);
		passwordItem = new ArrowSettingItem(context);
		passwordItem.setTitle("蓝牙配对密码设置");
		// The row shows a fixed mask, not the stored password.
		passwordItem.setMessage("******");
		passwordItem.setOnClickListener(clickListener);
		contentLayout.addView(passwordItem, lpv);
		
		lpv = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.scaleToScreenWidth(110));
		distanceItem = new ArrowSettingItem(context);
		distanceItem.setTitle("开关锁距离");
		distanceItem.setOnClickListener(clickListener);
		contentLayout.addView(distanceItem, lpv);
		
		lpv = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.scaleToScreenWidth(110));
		closerUnlockItem = new ArrowSettingItem(context);
		closerUnlockItem.setTitle("启用靠近解锁");
		closerUnlockItem.setOnClickListener(clickListener);
		closerUnlockItem.setSwitchMode(true);
		contentLayout.addView(closerUnlockItem, lpv);
		
		lpv = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, ViewUtils.scaleToScreenWidth(110));
		leaveLockItem = new ArrowSettingItem(context);
		leaveLockItem.setTitle("启用离开关锁");
		leaveLockItem.setOnClickListener(clickListener);
		leaveLockItem.setSwitchMode(true);
		contentLayout.addView(leaveLockItem, lpv);
		
		// Uses the same placement as the scroll view, so the overlay covers the settings but
		// leaves the title bar and back button usable.
		lpTemp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lpTemp.addRule(RelativeLayout.BELOW, titleBar.getId());
		progressOverlay = new RelativeLayout(getContext());
		progressOverlay.setBackgroundColor(0x60000000);
		addView(progressOverlay, lpTemp);
		// Because the overlay is clickable, it takes the touches, and the rows beneath cannot be
		// pressed while a command is pending.
		progressOverlay.setClickable(true);
		
		LayoutParams lpProgress = new LayoutParams(
				ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
		lpProgress.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressView = new TipView(context);
		progressOverlay.addView(progressView, lpProgress);
		// Stays hidden until showProgress makes it visible.
		progressOverlay.setVisibility(View.GONE);
	}
	
	private void showPasswordDialog() {
		final InputPage inputPage = new InputPage(getContext());
		inputPage.setTitle("设置靠近解锁密码");
		String[] items = {""};
		inputPage.setItemsFull(items, null, null, new int[]{2}, 
				new int[]{6}, null);
		inputPage.setNegativeButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String password = inputPage.getItemText(0);
				// Any length other than six is rejected with a toast, and the dialog stays open
				// for another try.
				if (password.length() != 6) {
					Toast.makeText(getContext(), "密码长度必须是6位！", Toast.LENGTH_SHORT).show();
					return;
				}

				if (BleServiceClient.getInstance(getContext()).isConnected())
					showProgress("处理中...");
				// The password goes out as the bytes of the string in the platform default
				// charset, with command 4100.
				sendCommand(4100, password.getBytes());

				// The dialog closes after the send attempt, whether or not a device was connected.
				MainLayout.getInstance().removeOverlay(inputPage);
			}
		});
		inputPage.setPositiveButton("取消", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainLayout.getInstance().removeOverlay(inputPage);
			}
		});
		MainLayout.getInstance().showPage(inputPage);
	}
	
	/**
	 * Runs when a matching reply arrives. Removing timeoutTask stops the timeout toast from
	 * appearing later.
	 */
	private void hideProgress() {
		progressOverlay.setVisibility(View.GONE);
		removeCallbacks(timeoutTask);
	}
	
	/**
	 * With no connection nothing is sent, no overlay appears and no timeout is armed. Only a toast
	 * tells the user.
	 */
	private void sendCommand(int command, byte[] data) {
		if (BleServiceClient.getInstance(getContext()).isConnected()) {
			showProgress("处理中...");
			BleServiceClient.getInstance(getContext()).sendCommand(
					command, data);
			// Each send posts another timeout. removeCallbacks in hideProgress or onDestroy clears
			// every pending copy of timeoutTask at once.
			postDelayed(timeoutTask, 5000);
		} else {
			ViewUtils.showToast(getContext(), "操作失败，未连接设备！");
		}
	}
	
	private void showProgress(String tip) {
		progressOverlay.setVisibility(View.VISIBLE);
		progressView.setText(tip);
	}
	
	/**
	 * Maps the stored unlock threshold back to one of the five distance labels in bands 5 wide
	 * starting at 55, matching the low values the chooser sends. Values below 50 fall into the
	 * first band and values above 70 into the last.
	 */
	private void updateDistanceText() {
		int threshold = deviceInfo.closerUnlockSensitivity;
		String tip = "";
		if (threshold < 55) {
			tip = "极近";
		} else if (threshold >= 55 && threshold < 60) {
			tip = "近";
		} else if (threshold >= 60 && threshold < 65) {
			tip = "中";
		} else if (threshold >= 65 && threshold < 70) {
			tip = "远";
		} else if (threshold >= 70) {
			tip = "极远";
		}
		distanceItem.setMessage(tip);
	}
	
	/**
	 * Changes only the four dependent rows. The master switch row, the alert icon and the message
	 * stay visible.
	 */
	private void setCloserSWEnabled(boolean enabled) {
		passwordItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
		distanceItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
		closerUnlockItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
		leaveLockItem.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean handleBackPress() {
		return false;
	}

	@Override
	public void onDestroy() {
		// Cancels a pending timeout so it cannot show a toast or change the overlay after the page
		// is destroyed.
		removeCallbacks(timeoutTask);
	}

	@Override
	public void onInit() {
	}

	@Override
	public void onStart() {
		// Paired with the removal in onStop, so replies are received only while the page is
		// started.
		BleServiceClient.getInstance(getContext()).addResponseListener(
				bleListener);
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		BleServiceClient.getInstance(getContext()).removeResponseListener(
				bleListener);
		super.onStop();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}
	
	/**
	 * This call fills the switches and the distance label from the stored info. Row visibility is
	 * set from closerSwitchEnabled before the switch states are applied.
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo){
		// The page keeps this same object and changes it on each setting change before passing it
		// back to BleServiceClient.
		this.deviceInfo = deviceInfo;
		setCloserSWEnabled(deviceInfo.closerSwitchEnabled);
		closerSwitchItem.setSwitch(deviceInfo.closerSwitchEnabled);
		closerUnlockItem.setSwitch(deviceInfo.closerUnlockEnabled);
		leaveLockItem.setSwitch(deviceInfo.closerLockEnabled);
		updateDistanceText();
	}

}
