/*
 * Builds a settings screen in code: a title bar with a back button, a scrolling list with a key
 * names row, two key on/off switch rows and two trigger action rows, plus a hidden dimmed overlay
 * holding a tip view. setDeviceInfo must be called before any row is clicked, since every handler
 * except the back button reads and writes that DeviceInfo. Each change edits the shared
 * DeviceInfo, refreshLabels redraws the row texts from it, and sendSettings packs it into a
 * five-byte command for BleServiceClient. The switch and key names changes are also persisted with
 * ConfigStore.save.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class SettingsPage extends BasePage {
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private ArrowSettingItem keyNamesItem;
	private ArrowSettingItem key1SwitchItem;
	private ArrowSettingItem key2SwitchItem;
	private ArrowSettingItem key1TriggerItem;
	private ArrowSettingItem key2TriggerItem;
	private RelativeLayout overlayLayout;
	private TipView loadingView;
	/**
	 * Indexes match BUTTON_LABELS rows, so a picker position here is also a BUTTON_LABELS row
	 * index.
	 */
	private String[] keyNameChoices;
	/**
	 * The four trigger action labels; picker position p is stored as action p + 1.
	 */
	private String[] choiceNames;
	private DeviceInfo deviceInfo;

	public SettingsPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffebebeb);

		// One label per BUTTON_LABELS row, joined from its first two entries. For example, a row
		// {"A","B"} becomes "A/B".
		keyNameChoices = new String[AppConstants.BUTTON_LABELS.length];
		for (int i = 0; i < keyNameChoices.length; i++)
			keyNameChoices[i] = AppConstants.BUTTON_LABELS[i][0] + "/" + AppConstants.BUTTON_LABELS[i][1];

		RelativeLayout.LayoutParams params;

		// 绘制标题
		if (true) {
			// -1 is MATCH_PARENT, so the bar spans the page width.
			params = new RelativeLayout.LayoutParams(-1, ViewUtils.scaleToScreenHeight(100));

			titleBar = new RelativeLayout(context);
			// The id is needed because the scroll view and the overlay are both placed BELOW this
			// bar by id.
			titleBar.setId(ViewUtils.nextId());
			titleBar.setBackgroundColor(0xff020a12);
			addView(titleBar, params);

			// 标题文本
			params = new RelativeLayout.LayoutParams(-2, -2);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);

			TextView textView = new TextView(getContext());
			textView.setText(getResources().getString(R.string.gnjsz));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			textView.setTextColor(0xffffffff);
			titleBar.addView(textView, params);

			// 后退按钮
			params = new RelativeLayout.LayoutParams(-2, -2);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = ViewUtils.scaleToScreenWidth(13);

			backButton = new ImageButton(getContext());
			backButton.setBitmapResources(R.drawable.framework_back_normal,
					R.drawable.framework_back_press);
			// All rows and this button share one listener, which tells them apart by comparing the
			// clicked view.
			backButton.setOnClickListener(clickListener);
			titleBar.addView(backButton, params);

		}

		// 绘制内容部分
		if (true) {
			params = new RelativeLayout.LayoutParams(-1, -1);
			params.addRule(RelativeLayout.BELOW, titleBar.getId());

			scrollView = new ScrollView(context);
			addView(scrollView, params);

			// ScrollView is a FrameLayout, so its single child takes FrameLayout params.
			FrameLayout.LayoutParams scrollViewParams = new FrameLayout.LayoutParams(
					-1, -1);
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(contentLayout, scrollViewParams);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					-1, ViewUtils.scaleToScreenWidth(110));
			layoutParams.topMargin = ViewUtils.scaleToScreenWidth(30);
			keyNamesItem = new ArrowSettingItem(context);
			keyNamesItem.setTitle(getResources().getString(R.string.gnjmc));
			keyNamesItem.setOnClickListener(clickListener);
			contentLayout.addView(keyNamesItem, layoutParams);

			layoutParams = new LinearLayout.LayoutParams(-1,
					ViewUtils.scaleToScreenWidth(110));
			// No row after this one gets a top margin, so the four key rows form one block spaced
			// apart from the key names row.
			layoutParams.topMargin = ViewUtils.scaleToScreenWidth(30);
			key1SwitchItem = new ArrowSettingItem(context);
			// This title is temporary: refreshLabels replaces it with the first label of the
			// selected BUTTON_LABELS row, and key2SwitchItem's title with the second.
			key1SwitchItem.setTitle(getResources().getString(R.string.hbx));
			key1SwitchItem.setOnClickListener(clickListener);
			contentLayout.addView(key1SwitchItem, layoutParams);
			// In switch mode the row holds an on/off state that the click handler reads back
			// through getSwitch.
			key1SwitchItem.setSwitchMode(true);

			layoutParams = new LinearLayout.LayoutParams(-1,
					ViewUtils.scaleToScreenWidth(110));
			key1TriggerItem = new ArrowSettingItem(context);
			key1TriggerItem.setTitle(getResources().getString(
					R.string.djszxcz));
			key1TriggerItem.setOnClickListener(clickListener);
			contentLayout.addView(key1TriggerItem, layoutParams);

			layoutParams = new LinearLayout.LayoutParams(-1,
					ViewUtils.scaleToScreenWidth(110));
			key2SwitchItem = new ArrowSettingItem(context);
			key2SwitchItem.setTitle(getResources().getString(R.string.xc));
			key2SwitchItem.setOnClickListener(clickListener);
			contentLayout.addView(key2SwitchItem, layoutParams);
			key2SwitchItem.setSwitchMode(true);

			layoutParams = new LinearLayout.LayoutParams(-1,
					ViewUtils.scaleToScreenWidth(110));
			key2TriggerItem = new ArrowSettingItem(context);
			// Both trigger rows share this title; their message line, set by refreshLabels, shows
			// the current action.
			key2TriggerItem.setTitle(getResources().getString(R.string.djszxcz));
			key2TriggerItem.setOnClickListener(clickListener);
			contentLayout.addView(key2TriggerItem, layoutParams);
		}

		// 覆盖层（默认隐藏）
		if (true) {
			// Placed below the title bar, so the back button stays reachable while the overlay is
			// shown.
			params = new RelativeLayout.LayoutParams(-1, -1);
			params.addRule(RelativeLayout.BELOW, titleBar.getId());

			overlayLayout = new RelativeLayout(context);
			overlayLayout.setBackgroundColor(0x60000000);
			addView(overlayLayout, params);
			// Clickable so touches on the translucent black layer are consumed instead of reaching
			// the rows beneath it.
			overlayLayout.setClickable(true);

			params = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240),
					ViewUtils.scaleToScreenWidth(170));
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			loadingView = new TipView(context);
			overlayLayout.addView(loadingView, params);

			// Starts as GONE, so it neither draws nor takes touches until made visible.
			overlayLayout.setVisibility(View.GONE);
		}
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
	public void onDestroy() {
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
	 * Dispatches on the identity of the clicked view; each branch but the back button needs
	 * deviceInfo already set.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == backButton)
				((Activity) (getContext())).onBackPressed();
			else if (v == key1SwitchItem) {
				// The switch state at click time becomes the new value, which is sent to the
				// device and then stored.
				deviceInfo.trunkKeyEnabled = key1SwitchItem.getSwitch();
				sendSettings();
				ConfigStore.save(getContext());
			} else if (v == key2SwitchItem) {
				deviceInfo.panicKeyEnabled = key2SwitchItem.getSwitch();
				sendSettings();
				ConfigStore.save(getContext());
			} else if (v == key1TriggerItem) {
				final ChoicePage choice = new ChoicePage(getContext());
				// -1 leaves no item preselected. Picking the third entry (position 2) stores
				// action 3, which refreshLabels maps back to choiceNames[2].
				choice.setSingleChoiceItems(choiceNames, -1,
						new ChoicePage.OnItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								deviceInfo.key1Action = position + 1;
								refreshLabels();
								sendSettings();
								MainLayout.getInstance().removeOverlay(choice);
							}
						});
				choice.setTitle(getResources().getString(R.string.xzcz));
				// With outside touches ignored, the picker closes only through a choice, which
				// removes it in the item listener.
				choice.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choice, false);
			} else if (v == key2TriggerItem) {
				final ChoicePage choice = new ChoicePage(getContext());
				choice.setSingleChoiceItems(choiceNames, -1,
						new ChoicePage.OnItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								deviceInfo.key2Action = position + 1;
								refreshLabels();
								sendSettings();
								MainLayout.getInstance().removeOverlay(choice);
							}
						});
				choice.setTitle(getResources().getString(R.string.xzcz));
				choice.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choice, false);
			} else if (v == keyNamesItem) {
				final ChoicePage choice = new ChoicePage(getContext());
				choice.setSingleChoiceItems(keyNameChoices, -1,
						new ChoicePage.OnItemClickListener() {
							@Override
							public void onItemClick(View view, int position) {
								// Position 0 stores the type pair (0,1) and position 1 stores
								// (2,3), exactly the pairs refreshLabels maps back to indexes 0
								// and 1; any other position leaves the types unchanged but still
								// refreshes, sends and saves.
								switch (position) {
								case 0:
									deviceInfo.key1Type = 0;
									deviceInfo.key2Type = 1;
									break;

								case 1:
									deviceInfo.key1Type = 2;
									deviceInfo.key2Type = 3;
									break;
								}
								refreshLabels();
								sendSettings();
								ConfigStore.save(getContext());
								MainLayout.getInstance().removeOverlay(choice);
							}
						});
				choice.setTitle(getResources().getString(R.string.gnjmc));
				choice.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choice, false);
			}
		}
	};

	@Override
	public boolean handleBackPress() {
		return false;
	}

	/**
	 * Keeps the caller's object by reference, so later clicks mutate that same DeviceInfo.
	 */
	public void setDeviceInfo(DeviceInfo info) {
		deviceInfo = info;
		key2SwitchItem.setSwitch(info.panicKeyEnabled);
		key1SwitchItem.setSwitch(info.trunkKeyEnabled);
		// Built here rather than in the constructor because the last entry includes
		// deviceInfo.longPressTime.
		choiceNames = new String[] {
				getResources().getString(R.string.da),
				getResources().getString(R.string.a2c),
				getResources().getString(R.string.a3c),
				getResources().getString(R.string.ca)
						+ deviceInfo.longPressTime
						+ getResources().getString(R.string.second) };
		// Runs after choiceNames is rebuilt, because refreshLabels indexes into it.
		refreshLabels();
	}

	/**
	 * Maps the key1Type/key2Type pair back to a key names index. Any pair other than (0,1) or (2,3)
	 * falls back to index 0. The two key switch titles follow the row of the selected names.
	 */
	private void refreshLabels() {
		// 刷新下标志
		int currentIndex = 0;
		switch (deviceInfo.key1Type) {
		case 0:
			switch (deviceInfo.key2Type) {
			case 1:
				currentIndex = 0;
				break;
			}
			break;

		case 2:
			switch (deviceInfo.key2Type) {
			case 3:
				currentIndex = 1;
				break;
			}
			break;
		}
		// Guards the BUTTON_LABELS lookups, so index 1 is used only when BUTTON_LABELS has at
		// least two rows.
		if (currentIndex < AppConstants.BUTTON_LABELS.length && currentIndex >= 0) {
			keyNamesItem.setMessage(keyNameChoices[currentIndex]);
			key1SwitchItem.setTitle(AppConstants.BUTTON_LABELS[currentIndex][0]);
			key2SwitchItem.setTitle(AppConstants.BUTTON_LABELS[currentIndex][1]);
		}

		// 刷新下选择的项
		int key1Trigger = deviceInfo.key1Action;
		int key2Trigger = deviceInfo.key2Action;
		// Stored values are one-based, but 0 stays at index 0 instead of becoming -1. For example,
		// key1Action 3 shows choiceNames[2].
		if (key1Trigger > 0)
			key1Trigger--;
		if (key2Trigger > 0)
			key2Trigger--;
		// An action beyond the four labels, for example 5, gives index 4 and leaves the previous
		// message showing.
		if (key1Trigger < choiceNames.length)
			key1TriggerItem.setMessage(choiceNames[key1Trigger]);
		if (key2Trigger < choiceNames.length)
			key2TriggerItem.setMessage(choiceNames[key2Trigger]);
	}

	// 发送设置项
	private void sendSettings() {
		// Each value is cast to a byte, keeping its low 8 bits. For example, trunk on, panic off,
		// actions 1 and 4, and types (2,3) give {1, 0, 1, 4, 1}.
		byte data[] = new byte[5];
		data[0] = (byte) (deviceInfo.trunkKeyEnabled ? 1 : 0);
		data[1] = (byte) (deviceInfo.panicKeyEnabled ? 1 : 0);
		data[2] = (byte) deviceInfo.key1Action;
		data[3] = (byte) deviceInfo.key2Action;
		// Byte 4 starts at 0, so every type pair except (2,3) sends 0, matching refreshLabels'
		// fallback to index 0.
		data[4] = 0;
		if (deviceInfo.key1Type == 0 && deviceInfo.key2Type == 1)
			data[4] = 0;
		if (deviceInfo.key1Type == 2 && deviceInfo.key2Type == 3)
			data[4] = 1;
		// The shared BleServiceClient gets the updated DeviceInfo before command 4108 is sent with
		// the five-byte payload.
		BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
		BleServiceClient.getInstance(getContext()).sendCommand(4108, data);
	}
}
