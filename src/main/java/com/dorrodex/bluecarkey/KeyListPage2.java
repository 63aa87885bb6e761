/*
 * Lists the cards held in a shared DeviceInfo, loads them from the device over Bluetooth, and
 * leads the user to pages that add or rename cards. The constructor builds the page, shows the
 * wait overlay and at once asks for the first card with command 4120. bleCallback then stores each
 * reply in deviceInfo.cards and asks for the next card with 4121 until the device flags the last
 * entry; refreshCards then draws the list. setDeviceInfo must be called before any reply or
 * onStart, since both paths read deviceInfo. Switching a card on or off sends 4131 through
 * sendCommand, which checks the connection and times out after 5 seconds.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.AppInfo;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class KeyListPage2 extends BasePage {
	private ImageButton backButton = null;
	private ImageButton addButton = null;
	private TipView statusView = null;
	private ScrollView scrollView = null;
	private LinearLayout cardList = null;
	private ArrayList<ArrowSettingItem> cards = null;
	
	private RelativeLayout waitOverlay = null;
	
	private TextView addText = null;
	private RelativeLayout headerLayout = null;
	private LinearLayout emptyView = null;
	/**
	 * This flag lets onStart skip the redraw on the first start, while the list is still loading;
	 * refreshCards runs anyway once the last card arrives.
	 */
	private boolean firstLoad = true;
	
	/**
	 * This object is passed on to the add-card pages. Its cards list is filled by bleCallback and
	 * read by refreshCards.
	 */
	private DeviceInfo deviceInfo = null;

	public KeyListPage2(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * 初始化界面
	 * @param context
	 */
	private void initView(Context context) {
		setBackgroundColor(0xffebebeb);
		// 头部布局
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
		headerLayout = new RelativeLayout(context);
		// The header needs an id so that the scroll view and the wait overlay can be placed BELOW
		// it.
		headerLayout.setId(ViewUtils.nextId());
		headerLayout.setBackgroundColor(0xff0c1623);
		addView(headerLayout, layoutParams);
		// 标题
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleView = new TextView(getContext());
		titleView.setText(getResources().getString(R.string.kpgl));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleView.setTextColor(Color.WHITE);
		headerLayout.addView(titleView, layoutParams);
		// 返回按钮
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.leftMargin = ViewUtils.scaleByDensity(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(buttonListener);
		headerLayout.addView(backButton, layoutParams);
		// 打开弹出菜单
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.rightMargin = ViewUtils.scaleByDensity(30);
		addButton = new ImageButton(getContext());
		addButton.setBitmapResources(R.drawable.framework_add_btn_normal, R.drawable.framework_add_btn_press);
		addButton.setOnClickListener(buttonListener);
		headerLayout.addView(addButton, layoutParams);
		// 下部滚动列表
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
		scrollView = new ScrollView(context);
		addView(scrollView, layoutParams);
		// 滚动容器
		FrameLayout.LayoutParams scrollLayoutParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		cardList = new LinearLayout(context);
		cardList.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(cardList, scrollLayoutParams);

		// 空背景
		layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The empty view is centered over the whole page and stays hidden until refreshCards finds
		// no cards; it then takes the place of the list.
		emptyView = new LinearLayout(context);
		emptyView.setOrientation(LinearLayout.VERTICAL);
		addView(emptyView, layoutParams);
		emptyView.setVisibility(View.GONE);
		// 空背景
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLayoutParams.leftMargin = linearLayoutParams.rightMargin = ViewUtils.scaleByDensity(50);
		TextView textView = new TextView(context);
		textView.setText(getResources().getString(R.string.qxtjkp));
		textView.setTextColor(0xff333333);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyView.addView(textView, linearLayoutParams);
		// 空状态添加按钮
		linearLayoutParams = new LinearLayout.LayoutParams(
				ViewUtils.scaleByDensity(300), ViewUtils.scaleByDensity(80));
		linearLayoutParams.topMargin = ViewUtils.scaleByDensity(60);
		linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		addText = new TextView(context);
		addText.setText(getResources().getString(R.string.tjkp));
		addText.setGravity(Gravity.CENTER);
		addText.setTextColor(Color.WHITE);
		addText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(ViewUtils.scaleByDensity(45));
		gradientDrawable.setColor(0xff333333);
		GradientDrawable pressDrawable = new GradientDrawable();
		pressDrawable.setCornerRadius(ViewUtils.scaleByDensity(45));
		pressDrawable.setColor(0xff444444);
		addText.setBackground(ViewUtils.createSelector(context,
				gradientDrawable, pressDrawable));
		addText.setOnClickListener(buttonListener);
		emptyView.addView(addText, linearLayoutParams);

		// 等待返回布局
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The overlay is placed below the header, so the back button stays usable during a wait
		// while the clickable overlay blocks taps on the list.
		layoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
		waitOverlay = new RelativeLayout(context);
		waitOverlay.setBackgroundColor(0x60000000);
		addView(waitOverlay, layoutParams);
		waitOverlay.setClickable(true);
		layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(240),
				ViewUtils.scaleByDensity(170));
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusView = new TipView(context);
		waitOverlay.addView(statusView, layoutParams);
		showWaiting(getResources().getString(R.string.zzdqsj));
		// 请求第一张卡片
		BleServiceClient.getInstance(context).sendCommand(4120, null);
		postDelayed(timeoutTask, 8000);
	}

	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
			// Only the overlay is hidden. Cards already received stay in deviceInfo.cards, but the
			// list is not redrawn here.
			waitOverlay.setVisibility(View.GONE);
		}
	};
	
	/**
	 * 刷新NFC卡片列表
	 */
	private void refreshCards() {
		// 如果无秘钥列表则显示空白页
		if (deviceInfo.cards.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			cardList.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			cardList.setVisibility(View.VISIBLE);
			// 刷新卡片列表
			cardList.removeAllViews();
			for (int i = 0; i < deviceInfo.cards.size(); i++) {
				AppInfo info = deviceInfo.cards.get(i);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
				ArrowSettingItem item = new ArrowSettingItem(getContext());
				item.setTitle(info.name);
				item.setTitleWidth(LayoutParams.WRAP_CONTENT);
				item.setSwitchMode(true);
				// A type of 1 shows the zdyk tip and any other type the znk tip; a state of 1
				// turns the switch on, and any other state leaves it off.
				item.setTips(info.type == 1 ? getResources().getString(R.string.zdyk) : getResources().getString(R.string.znk));
				item.setSwitch(info.state == 1 ? true : false);
				item.setOnClickListener(cardClickListener);
				item.setSwitchListener(new SwitchView.OnSwitchListener() {
					@Override
					public void onSwitch(SwitchView switchView, boolean isChecked) {
						// While connected the local state is updated before the command goes
						// out, so a later refresh shows the new value. Without a connection the
						// switch turns back and sendCommand shows its toast.
						if (BleServiceClient.getInstance(getContext()).isConnected()) {
							info.state = isChecked ? 1 : 2;
						} else {
							switchView.setSwtich(!isChecked);
						}
						// The command carries the slot and the state as two bytes, with state 1
						// for on and 2 for off.
						sendCommand(4131, new byte[] {(byte) info.slot, (byte) info.state});
					}
				});
				// The AppInfo is stored as the view's tag so that cardClickListener can tell which
				// card was tapped.
				item.setTag(info);
				cardList.addView(item, layoutParams);
			}
		}
	}

	/**
	 * 显示自定义钥匙插入弹窗
	 */
	private void showCustomKeyDialog() {
		AlertDialog dialog = new AlertDialog(getContext());
		dialog.setStyledText(getResources().getString(R.string.mzsm), 20, Gravity.CENTER, getResources().getString(R.string.zdykjj), 14, Gravity.LEFT);
		dialog.setNegativeButton(getResources().getString(R.string.ok), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming the dialog opens the add-card page in custom mode (setCardType(true))
				// on the same deviceInfo.
				NfcAddCardPage addCardPage = new NfcAddCardPage(getContext());
				addCardPage.setDeviceInfo(deviceInfo);
				addCardPage.setCardType(true);
				MainLayout.getInstance().showPage(addCardPage);
			}
		});
		dialog.show();
	}

	@Override
	public void onInit() {
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode,
			Intent data) {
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

	@Override
	public boolean handleBackPress() {
		return false;
	}
	
	@Override
	public void onStart() {
		// On later starts, such as after returning from an add or rename page, the list is redrawn
		// from deviceInfo.cards without asking the device again.
		if (!firstLoad) {
			refreshCards();
		}
		firstLoad = false;
		// bleCallback is registered here and removed in onStop, so replies that arrive while the
		// page is stopped are not handled.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleCallback);
		super.onStart();
	}
	
	@Override
	public void onStop() {
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleCallback);
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// A pending timeoutTask is removed so that its toast cannot appear after the page is
		// destroyed.
		removeCallbacks(timeoutTask);
	}

	// 卡片点击监听器
	private View.OnClickListener cardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only rows built by refreshCards carry an AppInfo tag; a view without one opens
			// nothing.
			AppInfo info = (AppInfo) v.getTag();
			if (info != null) {
				CardNamePage namePage = new CardNamePage(getContext());
				namePage.enableDelete();
				namePage.setCardInfo(info);
				MainLayout.getInstance().showPage(namePage);
			}
		}
	};

	// 页面按钮监听器
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 返回按钮
			if (v == backButton) {
				((Activity) getContext()).onBackPressed();
			} else if (v == addText || v == addButton) {
				// The empty-state button and the header add button open the same two-item chooser.
				// Position 0 opens NfcAddCardPage in non-custom mode, position 1 first shows the
				// custom-key dialog, and in both cases the chooser is then removed.
				final ChoicePage choice = new ChoicePage(getContext());
				String[] items = new String[]{
						getResources().getString(R.string.tjznk),
						getResources().getString(R.string.tjzdyk)};
				choice.setSingleChoiceItems(items, -1, new ChoicePage.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position) {
						switch (position) {
						case 0:
							NfcAddCardPage addCardPage = new NfcAddCardPage(getContext());
							addCardPage.setDeviceInfo(deviceInfo);
							addCardPage.setCardType(false);
							MainLayout.getInstance().showPage(addCardPage);
							break;
						case 1:
							showCustomKeyDialog();
							break;
						}
						MainLayout.getInstance().removeOverlay(choice);
					}
				});
				choice.setTitle(getResources().getString(R.string.tjkp));
				choice.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choice, false);
			}
		}
	};
	
	private void hideWaiting() {
		waitOverlay.setVisibility(View.GONE);
		// Cancelling timeoutTask here is what stops the failure toast once a reply has arrived.
		removeCallbacks(timeoutTask);
	}

	/**
	 * 发送指令
	 */
	private void sendCommand(int command, byte[] args) {
		// When not connected, nothing is sent, no overlay is shown and no timeout is posted; only
		// the toast appears.
		if (BleServiceClient.getInstance(getContext()).isConnected()) {
			showWaiting(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(command, args);
			postDelayed(timeoutTask, 5000);
		} else {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
		}
	}
	
	/**
	 * 显示等待对话框
	 * 
	 * @param text 显示文字
	 */
	private void showWaiting(String text) {
		waitOverlay.setVisibility(View.VISIBLE);
		statusView.setText(text);
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	// BLE回调监听器
	private BLECore.ResponseListener bleCallback = new BLECore.ResponseListener() {
		@Override
		public void onCommandResult(int cmdType, int command, int result, byte[] bytes) {
			// Only replies with cmdType 4353 are handled.
			if (cmdType == 4353) {
				switch (command) {
				// 4120: 第一张卡片, 4121: 下一张卡片
				case 4120:
				case 4121:
					// A reply is laid out as flag, slot, state, type, then the name from bytes[4].
					// A flag of 1 means more entries follow, and any other value marks the last
					// entry.
					int flags = bytes[0] == 1 ? 1 : 0;
					byte slot = bytes[1];
					if (command == 4120) {
						// A reply to 4120 starts a fresh load and drops the earlier list, while
						// replies to 4121 append to it.
						deviceInfo.cards.clear();
					}
					// A slot of -1, or a reply shorter than 12 bytes, adds no entry, but its flag
					// still decides whether loading goes on. A device with no cards can thus end
					// with an empty list and the empty view. With exactly 12 bytes the loop below
					// reads at most 8 name bytes.
					if (slot != -1 && bytes.length >= 12) {
						byte[] nameData = new byte[10];
						int nameLen = 0;
						// The name starts at bytes[4] and takes at most 10 bytes, stopping at the
						// first zero byte or the reply's end. For example, bytes 0x41 0x42 0x00 give nameLen 2.
						for (nameLen = 0; nameLen < 10 && nameLen + 4 < bytes.length; nameLen++) {
							nameData[nameLen] = bytes[nameLen + 4];
							if (nameData[nameLen] == 0) {
								break;
							}
						}
						AppInfo app = new AppInfo();
						app.slot = slot;
						app.state = bytes[2];
						app.type = bytes[3];
						try {
							// If decoding as gb2312 throws, the exception is swallowed and the
							// entry is still added with whatever name AppInfo holds by default.
							app.name = new String(nameData, 0, nameLen, "gb2312");
						} catch(Exception e) {}
						deviceInfo.cards.add(app);
					}
					// The list is shown only after the last entry, not after each one. Until then
					// each entry asks for the next one, so entries arrive one at a time.
					if (flags == 0) {
						hideWaiting();
						refreshCards();
					} else {
						BleServiceClient.getInstance(getContext()).sendCommand(4121, null);
					}
					break;
				case 4131:
					// The switch reply only ends the wait and the list is not redrawn, since
					// onSwitch has already updated info.state and the switch.
					hideWaiting();
					break;
				}
			}
		}
	};
}
