/*
 * Shows a dimmed overlay with a white, round-cornered card that lists scanned devices, lets the
 * user tick one and then confirm or cancel. The constructors build the views, start a scan on the
 * shared BleServiceClient instance and start two timers. refreshTask re-reads the scan results
 * every second. A one-off task stops the scan after 10 s and updates the empty hint.
 * refreshDeviceList only appends devices not already in the devices list, so rows build up and
 * none are removed. A row click and the preselection of the current device both write
 * selectedDevice, which getSelectedDevice returns, and onDestroy stops the scan and removes
 * refreshTask.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class DeviceChangePage extends BasePage {
	private final static int MODE_ONE = 1;
	
	private final static int MODE_TWO = 2;
	
	private final static int MODE_THREE = 3;
	
	private TextView titleView;
	
	private LinearLayout deviceListLayout;
	
	private ScrollView listScroll;
	
	private TextView cancelButton;
	
	private TextView confirmButton;
	
	private RelativeLayout buttonBar;
	
	private View buttonDivider;
	
	/**
	 * Every device that got a row, in row order. Each entry is appended together with its row in
	 * refreshDeviceList, so list index and child index match. It drives de-duplication, the 5-row
	 * height rule and the single-device fallback in getSelectedDevice.
	 */
	private ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	
	/**
	 * Null until a row is clicked or a scanned device matches the current device's model. Nothing
	 * here clears it; it is only overwritten.
	 */
	private DeviceInfo selectedDevice;
	
	/**
	 * Shared instance taken in initLayout. Every scan call and result read on this page goes
	 * through it.
	 */
	private BleServiceClient deviceManager;
	
	private TextView emptyHint;
	
	private CancelCallback cancelCallback;
	
	private OnClickListener confirmListener;
	
	private OnClickListener cancelListener;
	
	/**
	 * Reposts itself every 1000 ms on this view's handler, so it keeps polling after the scan
	 * stops at 10 s. Only removeCallbacks with this same reference, as onDestroy does, ends the
	 * loop.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshDeviceList();
			postDelayed(this, 1000);
		}
	};
	
	public DeviceChangePage(Context context) {
		super(context);
		initLayout(context);
	}
	
	public DeviceChangePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public DeviceChangePage(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	/**
	 * Both buttons share this listener. It forwards the click to the listener set for the tapped
	 * button and passes the page itself, not the button, as the view. A button with no listener
	 * set ignores the tap.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			OnClickListener listener = null;
			if(v == cancelButton) {
				if(cancelListener != null) {
					listener = cancelListener;
				} else {
					return;
				}
			} else if(v == confirmButton) {
				if(confirmListener != null) {
					listener = confirmListener;
				} else {
					return;
				}
			}
			
			listener.onClick(DeviceChangePage.this);
		}
	};

	/**
	 * Single-choice selection: ticks the clicked row, stores the DeviceInfo kept in its tag, then
	 * unticks every other row. Casting each child to DeviceItemView holds only while
	 * deviceListLayout contains nothing but rows.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DeviceItemView view = (DeviceItemView)v;
			view.setSelected(true);
			
			selectedDevice = (DeviceInfo)view.getTag();
			
			int count = deviceListLayout.getChildCount();
			for(int i=0;i<count;i++) {
				DeviceItemView item = (DeviceItemView)deviceListLayout.getChildAt(i);
				if(item != view) {
					item.setSelected(false);
				}
			}
		}
	};
	

	/**
	 * The constructors call this, so scanning and both timers start when the page is created. The
	 * steps run in order: build the card, start the scan, fill the list once, then schedule the
	 * repeating refresh.
	 */
	private void initLayout(Context context) {
		double screenTmp = ViewUtils.getShortSide();
		// The card is 80% of ViewUtils.getShortSide(). For example, 1080 gives (int)864.0 = 864
		// px.
		int screenWidth = (int)(screenTmp * 0.80d);
		
		setBackgroundColor(0x60000000);
		
		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
		rparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout layout = new LinearLayout(context);
		addView(layout, rparam);
		// Making the card clickable means it consumes its own touches instead of passing them
		// through to the dimmed parent.
		layout.setClickable(true);
		layout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable drawable= new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setCornerRadius(ViewUtils.scaleByDensity(12));
		layout.setBackgroundDrawable(drawable);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout titleLayout = new RelativeLayout(context);
		layout.addView(titleLayout, param);
		titleLayout.setBackgroundResource(R.drawable.framework_dialog_titlebg);
		
		RelativeLayout.LayoutParams tparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleView = new TextView(context);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setTextColor(Color.BLACK);
		titleView.setText(getResources().getString(R.string.qhsb));
		titleLayout.addView(titleView, tparam);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		listScroll = new ScrollView(context);
		layout.addView(listScroll, param);
		listScroll.setVerticalFadingEdgeEnabled(false);
		
		// refreshDeviceList adds rows here. It also resizes listScroll around this list.
		deviceListLayout = new LinearLayout(context);
		listScroll.addView(deviceListLayout);
		deviceListLayout.setOrientation(LinearLayout.VERTICAL);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.topMargin = ViewUtils.scaleByDensity(50);
		param.bottomMargin = ViewUtils.scaleByDensity(50);
		
		// The hint stays visible until the first row arrives. If the scan ends after 10 s with no
		// devices, it stays and shows a different text.
		emptyHint = new TextView(context);
		emptyHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		emptyHint.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyHint.setTextColor(0xFF333333);
		emptyHint.setText(getResources().getString(R.string.zzsmsb));
		layout.addView(emptyHint, param);
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		buttonBar = new RelativeLayout(context);
		layout.addView(buttonBar, param);
		buttonBar.setMinimumHeight(ViewUtils.scaleByDensity(15));
		
		rparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		rparam.leftMargin = ViewUtils.scaleByDensity(15);
		rparam.rightMargin = ViewUtils.scaleByDensity(15);
		
		LinearLayout btnLayout = new LinearLayout(context);
		buttonBar.addView(btnLayout, rparam);
		
		ColorDrawable normalDrawable = new ColorDrawable(Color.WHITE);
		ColorDrawable pressedDrawable = new ColorDrawable(0xfff5f5f5);
		StateListDrawable sd = ViewUtils.createSelector(context, normalDrawable, pressedDrawable);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Both buttons have weight 1, so they split the bar evenly. If one is GONE, the other
		// takes the full width.
		lparam.weight = 1;
		cancelButton = new TextView(context);
		btnLayout.addView(cancelButton, lparam);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(Color.BLACK);
		cancelButton.setBackgroundDrawable(sd);
		cancelButton.setText(getResources().getString(R.string.cancel));
		cancelButton.setOnClickListener(buttonClickListener);
		
		sd = ViewUtils.createSelector(context, normalDrawable, pressedDrawable);
		lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparam.weight = 1;
		confirmButton = new TextView(context);
		btnLayout.addView(confirmButton, lparam);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		confirmButton.setTextColor(Color.BLACK);
		confirmButton.setBackgroundDrawable(sd);
		confirmButton.setText(getResources().getString(R.string.ok));
		confirmButton.setOnClickListener(buttonClickListener);
		
		// A 1-px line across the full bar. It has no rules, so it sits at the top edge above the
		// buttons.
		rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);

		
		View divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, rparam);
		
		// A 1-px vertical line centred between the two equal-width buttons. The button setters
		// hide it unless both buttons are visible.
		rparam = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonDivider = new View(context);
		buttonDivider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(buttonDivider, rparam);
		
		
		deviceManager = BleServiceClient.getInstance(getContext());
		
		// The scan stops in the 10 s task below, and onDestroy also stops it.
		deviceManager.startScan();
		
		// After 10 000 ms the scan stops. If no device has been listed, the hint text is swapped;
		// otherwise the hint is hidden. Polling by refreshTask continues after this.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				deviceManager.stopScan();
				if(devices.size() == 0) {
					emptyHint.setText(getResources().getString(R.string.wsmdqtsb));
				} else {
					emptyHint.setVisibility(View.GONE);
				}
			}
		}, 10000);
		
		// One pass right away, so results deviceManager already holds appear without waiting a
		// second.
		refreshDeviceList();
		
		postDelayed(refreshTask, 1000);
	}
	
	/**
	 * Appends a row only for scan results not already listed, so repeated calls add nothing for
	 * known devices. A row is preselected when its model equals the current device's model. In
	 * that case selectedDevice holds the current device object rather than the scanned one.
	 */
	private void refreshDeviceList() {
		DeviceInfo info = deviceManager.getCurrentDevice();
		
		// A null result is treated like an empty one: no rows are added, but the height rule below
		// still runs.
		ArrayList<DeviceInfo> deviceList = deviceManager.getScanResult();
		DeviceItemView lastView = null;
		if(deviceList != null) {
			int count = deviceList.size();
			for(int i=0;i<count;i++) {
				DeviceInfo device = deviceList.get(i);
				// A device counts as a duplicate when both serialNumber and model match a listed
				// one.
				if(containsDevice(device)) {
					continue;
				}
				
				devices.add(device);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
				param.leftMargin = ViewUtils.scaleByDensity(20);
				param.rightMargin = ViewUtils.scaleByDensity(20);
				
				lastView = new DeviceItemView(getContext());
				lastView.setTitleText(ConfigStore.getDeviceName(device.model));
				lastView.setTag(device);
				if(info != null && info.model != null && info.model.equals(device.model)) {
					lastView.setSelected(true);
					selectedDevice = info;
				}
				lastView.setOnClickListener(itemClickListener);
				// The row that was last so far gets its divider back.
				if(deviceListLayout.getChildCount() > 0) {
					((DeviceItemView)deviceListLayout.getChildAt(deviceListLayout.getChildCount() - 1)).divider.setVisibility(View.VISIBLE);
				}
				deviceListLayout.addView(lastView, param);
				
				emptyHint.setVisibility(View.GONE);
			}
		}
		
		// Only the last row of the list loses its bottom divider.
		if(lastView != null) {
			lastView.hideDivider();
		}
		
		//重新设置listScroll高度
		ViewGroup.LayoutParams lparam;
		// Up to 5 devices the scroll view wraps its content. From 6 devices on it is capped at
		// ViewUtils.scaleByDensity(520) and scrolls. For example, 5 devices wrap and 6 cap.
		if(devices.size() > 5) {
			lparam = listScroll.getLayoutParams();
			lparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lparam.height = ViewUtils.scaleByDensity(520);
		} else {
			lparam = listScroll.getLayoutParams();
			lparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lparam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		listScroll.setLayoutParams(lparam);
	}
	
	/**
	 * Linear search over devices. The == checks match identical references, including two nulls,
	 * before equals is tried, and both fields must match.
	 */
	private boolean containsDevice(DeviceInfo device) {
		for(DeviceInfo tmp : devices) {
			if((tmp.serialNumber == device.serialNumber || tmp.serialNumber.equals(device.serialNumber)) 
					&& (tmp.model == device.model || tmp.model.equals(device.model))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 设置确认按钮，如果text为空或null，则不显示确认按钮
	 * @param text
	 * @param listener
	 */
	public void setConfirmButton(String text, OnClickListener listener) {
		// The listener is stored even when no text is given. The divider copies the cancel
		// button's visibility, so it shows only when both buttons are up. Without text the button
		// and the divider are hidden, and the bar too when cancel is not visible either.
		confirmListener = listener;
		
		if(text != null && text.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText(text);
			buttonDivider.setVisibility(cancelButton.getVisibility());
		} else{
			confirmButton.setVisibility(View.GONE);
			buttonDivider.setVisibility(View.GONE);
			if(cancelButton.getVisibility() != View.VISIBLE) {
				buttonBar.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 设置取消按钮，如果text为空或null，则不显示取消按钮
	 * @param text
	 * @param listener
	 */
	public void setCancelButton(String text, OnClickListener listener) {
		// Mirrors setConfirmButton. The listener is kept even without text. The divider copies the
		// confirm button's visibility, so it shows only when both buttons do. The bar is hidden
		// only when neither button is visible.
		cancelListener = listener;
		
		if(text != null && text.length() > 0) {
			buttonBar.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(text);
			buttonDivider.setVisibility(confirmButton.getVisibility());
		} else{
			cancelButton.setVisibility(View.GONE);
			buttonDivider.setVisibility(View.GONE);
			if(confirmButton.getVisibility() != View.VISIBLE) {
				buttonBar.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public boolean handleBackPress() {
		// The cancel callback is notified first. BasePage then decides the return value and any
		// further handling.
		if(cancelCallback != null) {
			cancelCallback.onCancel(this);
		}
		
		return super.handleBackPress();
	}
	
	@Override
	public void onDestroy() {
		// Stops the scan in case the page closes before the 10 s timer fires, and the refresh.
		deviceManager.stopScan();
		removeCallbacks(refreshTask);
		super.onDestroy();
	}
	
	/**
	 * Falls back to the only listed device when nothing was picked. With zero or several devices
	 * and no pick it returns null. For example, one scanned device and no tap returns that device.
	 */
	public DeviceInfo getSelectedDevice() {
		if(selectedDevice == null && devices.size() == 1) {
			return devices.get(0);
		}
		
		return selectedDevice;
	}
	
	public void setOnCancelListener(CancelCallback listener) {
		cancelCallback = listener;
	}
	
	/**
	 * One list row: a check icon at the left (hidden until selected), the title 60 scaled units
	 * in, and a 1-px bottom divider. The outer page reaches divider directly to show it again when
	 * a new row follows.
	 */
	private class DeviceItemView extends RelativeLayout {
		private ImageView checkIcon;
		
		private TextView titleText;
		
		private View divider;
		
		public DeviceItemView(Context context) {
			super(context);
			
			initView(context);
		}
		
		public DeviceItemView(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}
		
		private void initView(Context context) {
			RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparam.addRule(RelativeLayout.CENTER_VERTICAL);
			rparam.leftMargin = ViewUtils.scaleByDensity(0);
			checkIcon = new ImageView(context);
			addView(checkIcon,rparam);
			checkIcon.setImageResource(R.drawable.framework_checked);
			checkIcon.setVisibility(View.GONE);
			
			ColorDrawable normalDrawable = new ColorDrawable(Color.WHITE);
			ColorDrawable pressedDrawable = new ColorDrawable(0xfff5f5f5);
			StateListDrawable sd = ViewUtils.createSelector(context, normalDrawable, pressedDrawable);
			setBackgroundDrawable(sd);
			
			rparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rparam.addRule(RelativeLayout.CENTER_VERTICAL);
			rparam.leftMargin = ViewUtils.scaleByDensity(60);
			rparam.rightMargin = ViewUtils.scaleByDensity(30);
			titleText = new TextView(context);
			titleText.setTextColor(Color.BLACK);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(titleText, rparam);
			
			rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			rparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			divider = new View(context);
			divider.setBackgroundColor(0xffe6e6e6);
			addView(divider, rparam);
			
			setClickable(true);
		}
		
		/**
		 * Reads the selection state from the check icon's visibility, the only place setSelected
		 * records it.
		 */
		public boolean isChecked() {
			return (checkIcon.getVisibility() == VISIBLE);
		}
		
		public String getTitle() {
			return titleText.getText().toString();
		}

		
		public void hideDivider() {
			divider.setVisibility(GONE);
		}
		
		public void setHintText(String text) {
			titleText.setHint(text);
		}
		
		public void setTitleText(String text) {
			titleText.setText(text);
		}
		
		/**
		 * Overrides View.setSelected without calling super, so the view's own selected state never
		 * changes. Only the check icon toggles.
		 */
		@Override
		public void setSelected(boolean selected) {
			checkIcon.setVisibility(selected ? VISIBLE:GONE);
		}
	}
	
	public static interface OnItemClickListener {
		public void onClick2(View view, int position);
	}
	
	public static interface OnItemSelectedListener {
		public void onSelected(View view, int position, boolean selected);
	}
	
	/**
	 * handleBackPress calls it with the page as the view.
	 */
	public static interface CancelCallback {
		public void onCancel(View view);
	}
}
