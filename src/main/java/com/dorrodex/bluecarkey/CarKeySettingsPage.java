/*
 * Builds a settings screen in code whose switches and distance choice edit a DeviceInfo, save it
 * with BleServiceClient.setDeviceInfo and send a matching command to the device. sendCommand shows
 * a progress overlay that blocks touches and posts timeoutTask for five seconds. bleListener is
 * registered only between onStart and onStop; when a reply with cmdType 4353 and one of its listed
 * ids comes in, it hides the overlay and cancels the timeout. If no such reply comes, timeoutTask
 * hides the overlay with a toast. setDeviceInfo must run before any click or 4117 reply is
 * handled, because those paths read deviceInfo without a null check. setCloserSWEnabled keeps the
 * dependent items, hint block and footer in step with the closer switch.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class CarKeySettingsPage extends BasePage
{
	private RelativeLayout titleBar;
	private ImageButton backButton;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private ArrowSettingItem closerSwitchItem;
	/**
	 * Holds the alert icon, hint text and the pair and settings buttons; setCloserSWEnabled shows
	 * and hides it together with the dependent items.
	 */
	private LinearLayout closerLayout;
	private TextView pairButton;
	private TextView settingsButton;
	private TextView footerText;
	private ArrowSettingItem distanceItem;
	private ArrowSettingItem unlockSwitchItem;
	private ArrowSettingItem keylessSwitchItem;
	private TextView tipText;
	/**
	 * Half-transparent layer placed below the title bar and over the list; it is visible from
	 * sendCommand until hideProgress or timeoutTask runs.
	 */
	private RelativeLayout progressOverlay;
	private TipView progressView;
	
	/**
	 * The page passes this object to BleServiceClient.setDeviceInfo after every edit; it is null
	 * until setDeviceInfo is called.
	 */
	private DeviceInfo deviceInfo;
	
	/**
	 * Posted by sendCommand 5000 ms ahead and removed by hideProgress and onDestroy, so it runs
	 * only when no listed reply arrived in time; it then toasts and hides the overlay without
	 * touching deviceInfo.
	 */
	private Runnable timeoutTask = new Runnable()
	{
		@Override
		public void run()
		{
			ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
			progressOverlay.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Receives the replies forwarded by BleServiceClient while the page is started; result and
	 * data are not read, so a listed reply ends the wait whatever its outcome.
	 */
	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener()
	{
		@Override
		public void onCommandResult(int cmdType, int cmdId, int result, byte[] data)
		{
			// Replies of any other type are ignored.
			if(cmdType != 4353)return;
			
			// Any of the listed commands ends the wait; any other code returns here, so the second
			// switch never sees it.
			switch(cmdId)
			{
			case CommandCodes.CODE_4100:
			case CommandCodes.CODE_4106:
			case CommandCodes.CODE_4101:
			case CommandCodes.CODE_4104:
			case CommandCodes.CODE_4105:
			case CommandCodes.CODE_4097:
			case CommandCodes.CODE_4098:
			case CommandCodes.CODE_4117:
			case CommandCodes.CODE_4168:
			case CommandCodes.CODE_4115:
				// hideProgress also removes timeoutTask, so a reply inside five seconds means the
				// timeout toast never shows.
				hideProgress();
				break;
			default:
				return;
			}
			
			// Only 4117, which initViews sends, and 4115 need work beyond hiding the overlay: both
			// pass deviceInfo to loadDeviceInfo and then redraw the pair button from
			// deviceInfo.paired, and 4115 adds a short toast.
			switch(cmdId)
			{
			case CommandCodes.CODE_4117:
				BleServiceClient.getInstance(getContext()).loadDeviceInfo(deviceInfo);
				refreshPairButton();
				break;
			case CommandCodes.CODE_4115:
				BleServiceClient.getInstance(getContext()).loadDeviceInfo(deviceInfo);
				refreshPairButton();
				Toast.makeText(getContext(), getResources().getString(R.string.sbpdcg), Toast.LENGTH_SHORT).show();
			}
		}
	};
	private SwitchView.OnSwitchListener emptyListener = new SwitchView.OnSwitchListener()
	{
		@Override
		public void onSwitch(SwitchView view, boolean isEnabled)
		{
		}
	};
	/**
	 * One listener serves every clickable view except the footer, so the branch is picked by
	 * comparing v with the fields by identity; a view matching none of them is ignored.
	 */
	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v==backButton)
			{
				((Activity)getContext()).onBackPressed();
			}
			else if(v==closerSwitchItem)
			{
				// The switch state read here decides the command and closerSwitchEnabled. The list is
				// updated and saved right away, without waiting for the device reply.
				if(!closerSwitchItem.getSwitch())
				{
					sendCommand(CommandCodes.CODE_4097, null);
					deviceInfo.closerSwitchEnabled = false;
				}
				else
				{
					sendCommand(CommandCodes.CODE_4098, null);
					deviceInfo.closerSwitchEnabled = true;
				}
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				setCloserSWEnabled(deviceInfo.closerSwitchEnabled);
			}
			else if(v==distanceItem)
			{
				// A new dialog is built on each click and shown as an overlay with no preselected
				// item (-1) and outside touches ignored, so it closes only through onItemClick
				// after a choice is applied.
				final ChoicePage dialog = new ChoicePage(getContext());
				
				// The five labels map by position to threshold pairs below. The same labels are
				// mapped back from closerUnlockSensitivity in refreshDistanceText.
				dialog.setSingleChoiceItems(new String[]{getResources().getString(R.string.jj), getResources().getString(R.string.j), getResources().getString(R.string.z), getResources().getString(R.string.y), getResources().getString(R.string.jy)}, -1, new ChoicePage.OnItemClickListener()
				{
					@Override
					public void onItemClick(View item, int position)
					{
						int T1;
						int T2;
						
						// Each step raises both thresholds by 5 and keeps the second 20 above the
						// first: position 2 gives T1=60 and T2=80, which refreshDistanceText maps
						// back to the third label because 60 lies in [60, 65). Any other position
						// gives 0 and 0.
						if(position==0)			{T1=50;T2=70;}
						else if(position==1)	{T1=55;T2=75;}
						else if(position==2)	{T1=60;T2=80;}
						else if(position==3)	{T1=65;T2=85;}
						else if(position==4)	{T1=70;T2=90;}
						else					{T1=0;T2=0;}
						
						// All values are at most 90, so they fit a signed byte unchanged.
						byte threshold[] = {(byte)T1, (byte)T2};
						// The new values are stored and saved before sendCommand, so they stay in
						// deviceInfo even when the device is not connected and only a toast is
						// shown.
						deviceInfo.closerUnlockSensitivity = threshold[0];
						deviceInfo.closerLockSensitivity = threshold[1];
						BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
						sendCommand(CommandCodes.CODE_4101, threshold);
						// Updates the row's message from the closerUnlockSensitivity just set
						// above.
						refreshDistanceText();
						
						MainLayout.getInstance().removeOverlay(dialog);
					}
				});
				
				dialog.setTitle(getResources().getString(R.string.kgsjl));
				dialog.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(dialog, false);
			}
			else if(v==unlockSwitchItem)
			{
				// The switch value is stored and saved first, then sent as a one-byte payload, 1
				// for on and 0 for off; unlike the closer switch, no other item changes
				// visibility.
				deviceInfo.closerUnlockEnabled = unlockSwitchItem.getSwitch();
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				
				byte settings[] = {(byte)(deviceInfo.closerUnlockEnabled ? 1 : 0)};
				sendCommand(CommandCodes.CODE_4104, settings);
			}
			else if(v==keylessSwitchItem)
			{
				// Same pattern as the unlock switch, storing carryLockEnabled and sending it with
				// CODE_4168.
				deviceInfo.carryLockEnabled = keylessSwitchItem.getSwitch();
				BleServiceClient.getInstance(getContext()).setDeviceInfo(deviceInfo);
				
				byte settings[] = {(byte)(deviceInfo.carryLockEnabled ? 1 : 0)};
				sendCommand(CommandCodes.CODE_4168, settings);
			}
			else if(v==pairButton)
			{
				// Starts bonding through BleServiceClient; the button's label and color change
				// only when a later 4117 or 4115 reply triggers refreshPairButton.
				BleServiceClient.getInstance(getContext()).createBond();
			}
			else if(v==settingsButton)
			{
				// Opens the next page through MainLayout.showPage, not as an overlay like the
				// distance dialog.
				SettingPage dialog = new SettingPage(getContext());
				MainLayout.getInstance().showPage(dialog);
			}
		}
	};
	
	/**
	 * Builds the whole view tree at once; BLE replies are handled only after onStart adds
	 * bleListener.
	 */
	public CarKeySettingsPage(Context context)
	{
		super(context);
		
		initViews(context);
	}
	
	/**
	 * Adds views in draw order: the title bar, then the scroll view with the list, then the
	 * progress overlay last so it covers the list. Sizes come from ViewUtils scaling so the layout
	 * follows the screen.
	 */
	private void initViews(Context context)
	{
		setBackgroundColor(0xFFebebeb);
		
		//titleBarLayout
		RelativeLayout.LayoutParams layoutParams;
		LinearLayout.LayoutParams itemParams;
		// The title bar scales with screen height, while list rows and margins scale with screen
		// width.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
		titleBar = new RelativeLayout(context);
		// The generated id lets the scroll view and the progress overlay be anchored BELOW the
		// title bar.
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xff020a12);
		addView(titleBar, layoutParams);
		
		//titleText
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView titleText = new TextView(getContext());
		titleText.setText(getResources().getString(R.string.kjgjssz));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleText.setTextColor(0xffffffff);
		titleBar.addView(titleText, textParams);
		
		//backButton
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, layoutParams);
		
		//scrollView
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		scrollView = new ScrollView(context);
		addView(scrollView, layoutParams);
		
		//contentLayout
		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(contentLayout, frameParams);
		
		//closerSWItem
		itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
		closerSwitchItem = new ArrowSettingItem(context);
		closerSwitchItem.setTitle(getResources().getString(R.string.qykjgjs));
		closerSwitchItem.setOnClickListener(clickListener);
		closerSwitchItem.setSwitchMode(true);
		contentLayout.addView(closerSwitchItem, itemParams);
		
		//closeLayout
		itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.topMargin = ViewUtils.scaleToScreenWidth(30);
		itemParams.gravity = Gravity.CENTER_HORIZONTAL;
		closerLayout = new LinearLayout(getContext());
		closerLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(closerLayout, itemParams);
		// Starts hidden; setCloserSWEnabled(true) shows it.
		closerLayout.setVisibility(View.GONE);
		{
			//alertIcon
			itemParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(30), ViewUtils.scaleToScreenWidth(30));
			itemParams.gravity = Gravity.CENTER_HORIZONTAL;
			View alertIcon = new View(context);
			alertIcon.setBackgroundResource(R.drawable.alert);
			closerLayout.addView(alertIcon, itemParams);
			
			//tipText
			itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			itemParams.topMargin = ViewUtils.scaleToScreenWidth(5);
			itemParams.leftMargin = itemParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
			itemParams.gravity = Gravity.CENTER_HORIZONTAL;
			tipText = new TextView(context);
			tipText.setText(getResources().getString(R.string.kqclkjgnh));
			tipText.setTextColor(0xff999999);
			tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			tipText.setGravity(Gravity.LEFT);
			closerLayout.addView(tipText, itemParams);
			
			//buttonLayout
			itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.scaleToScreenWidth(70));
			itemParams.topMargin = ViewUtils.scaleToScreenWidth(30);
			itemParams.gravity = Gravity.CENTER_HORIZONTAL;
			LinearLayout buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			closerLayout.addView(buttonLayout, itemParams);
			{
				//pairButton
				itemParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(200), ViewUtils.scaleToScreenWidth(70));
				pairButton = new TextView(context);
				pairButton.setText(getResources().getString(R.string.fqpd));
				pairButton.setGravity(Gravity.CENTER);
				pairButton.setTextColor(0xffffffff);
				pairButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				GradientDrawable normalDrawable = new GradientDrawable();
				normalDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
				normalDrawable.setColor(0xff333333);
				GradientDrawable pressedDrawable = new GradientDrawable();
				pressedDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
				pressedDrawable.setColor(0xff444444);
				// The pressed shape is a slightly lighter grey than the normal one, with the same
				// corner radius.
				pairButton.setBackground(ViewUtils.createSelector(context, normalDrawable, pressedDrawable));
				pairButton.setOnClickListener(clickListener);
				buttonLayout.addView(pairButton, itemParams);
				
				//settingsButton
				itemParams = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(70));
				itemParams.leftMargin = ViewUtils.scaleToScreenWidth(30);
				// English labels use 340 instead of 240 for this button.
				if(ViewUtils.isEnglishLocale(getContext()))
				{
					itemParams.width = ViewUtils.scaleToScreenWidth(340);
				}
				settingsButton = new TextView(context);
				settingsButton.setText(getResources().getString(R.string.szhtyx));
				settingsButton.setGravity(Gravity.CENTER);
				settingsButton.setTextColor(0xffffffff);
				settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				normalDrawable = new GradientDrawable();
				normalDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
				normalDrawable.setColor(0xff333333);
				pressedDrawable = new GradientDrawable();
				pressedDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
				pressedDrawable.setColor(0xff444444);
				settingsButton.setBackground(ViewUtils.createSelector(context, normalDrawable, pressedDrawable));
				settingsButton.setOnClickListener(clickListener);
				buttonLayout.addView(settingsButton, itemParams);
			}
		}
		//distanceItem
		itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
		itemParams.topMargin = ViewUtils.scaleToScreenWidth(50);
		distanceItem = new ArrowSettingItem(context);
		distanceItem.setTitle(getResources().getString(R.string.kgsjl));
		distanceItem.setOnClickListener(clickListener);
		contentLayout.addView(distanceItem, itemParams);
		
		//unlockSWItem
		itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
		unlockSwitchItem = new ArrowSettingItem(context);
		unlockSwitchItem.setTitle(getResources().getString(R.string.qykjjs));
		unlockSwitchItem.setOnClickListener(clickListener);
		unlockSwitchItem.setSwitchMode(true);
		contentLayout.addView(unlockSwitchItem, itemParams);
		
		//keylessSWItem
		itemParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(110));
		keylessSwitchItem = new ArrowSettingItem(context);
		keylessSwitchItem.setTitle(getResources().getString(R.string.qysskgs));
		keylessSwitchItem.setOnClickListener(clickListener);
		contentLayout.addView(keylessSwitchItem, itemParams);
		keylessSwitchItem.setSwitchMode(true);
		
		//footerText
		itemParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.topMargin = ViewUtils.scaleToScreenWidth(60);
		itemParams.leftMargin = itemParams.rightMargin = ViewUtils.scaleToScreenWidth(30);
		itemParams.gravity = Gravity.CENTER_HORIZONTAL;
		footerText = new TextView(context);
		footerText.setText(getResources().getString(R.string.syxzcl));
		footerText.setTextColor(0xff666666);
		footerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		footerText.setGravity(Gravity.LEFT);
		// Hidden like closerLayout until the closer section is enabled, so its tap counter below
		// can be reached only then.
		footerText.setVisibility(View.GONE);
		contentLayout.addView(footerText, itemParams);
		
		//progressOverlay
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		progressOverlay = new RelativeLayout(context);
		// ARGB color: black with alpha 0x60, a dark tint over the list.
		progressOverlay.setBackgroundColor(0x60000000);
		addView(progressOverlay, layoutParams);
		// Being clickable, the overlay consumes touches, so list items under it cannot be pressed
		// while a command waits.
		progressOverlay.setClickable(true);
		{
			//progressView
			layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressView = new TipView(context);
			progressOverlay.addView(progressView, layoutParams);
			
			// Starts hidden; showProgress makes it visible.
			progressOverlay.setVisibility(View.GONE);
		}
		
		//连续点击底部文字九次后打开阈值设置页
		footerText.setOnClickListener(new View.OnClickListener()
		{
			// Lives in the anonymous listener, so taps add up for the life of this page, and a new
			// page starts again at 0.
			private int clickCount = 0;
			
			@Override
			public void onClick(View view)
			{
				// Pre-increment makes the ninth tap the first with clickCount 9, above 8;
				// resetting to 0 means nine more taps are needed to open it again.
				if(++clickCount>8)
				{
					clickCount = 0;
					
					ThresholdSettingPage dialog = new ThresholdSettingPage(getContext());
					// The threshold page gets its DeviceInfo from ConfigStore, not from this
					// page's deviceInfo field.
					dialog.setDeviceInfo(ConfigStore.getDeviceInfo());
					MainLayout.getInstance().showPage(dialog);
				}
			}
		});
		
		// Goes straight to BleServiceClient rather than through sendCommand, so no connection
		// check, overlay or timeout applies; the reply is handled only if it arrives after
		// onStart.
		BleServiceClient.getInstance(getContext()).sendCommand(CommandCodes.CODE_4117, null);
	}
	
	/**
	 * 隐藏正在发送命令时的等待界面
	 */
	private void hideProgress()
	{
		progressOverlay.setVisibility(View.GONE);
		// Removing the pending timeoutTask keeps its toast from appearing after a reply has
		// already ended the wait.
		removeCallbacks(timeoutTask);
	}
	
	/**
	 * When not connected it only toasts, sending nothing and starting neither overlay nor timeout;
	 * otherwise the overlay is shown before the command goes out, and the timeout is posted after
	 * it.
	 */
	private void sendCommand(int command, byte param[])
	{
		if(!BleServiceClient.getInstance(getContext()).isConnected())
		{
			ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
		}
		else
		{
			showProgress(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(command, param);
			// View.postDelayed runs timeoutTask on the UI thread; removeCallbacks in hideProgress
			// drops every pending post of it, so after repeated sends a single reply clears all of
			// their timeouts.
			postDelayed(timeoutTask, 5000);
		}
	}
	
	@Override
	public void onInit()
	{
	}
	
	@Override
	public boolean handleBackPress()
	{
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return false;
	}
	
	@Override
	public void onStart()
	{
		// Registered here and removed in onStop, so replies reach bleListener only while the page
		// is started.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
		
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
		
		super.onStop();
	}
	
	/**
	 * 显示正在发送命令的等待界面
	 */
	private void showProgress(String msg)
	{
		progressOverlay.setVisibility(View.VISIBLE);
		progressView.setText(msg);
	}
	
	/**
	 * Picks the label and colors from deviceInfo.paired and builds new shapes each time;
	 * deviceInfo must already be set.
	 */
	private void refreshPairButton()
	{
		// Both states use the same grey, so the button gives no pressed feedback while paired.
		if(deviceInfo.paired)
		{
			pairButton.setText(getResources().getString(R.string.ypd));
			pairButton.setTextColor(0xffffffff);
			
			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
			normalDrawable.setColor(0xff999999);
			GradientDrawable pressedDrawable = new GradientDrawable();
			pressedDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
			pressedDrawable.setColor(0xff999999);
			pairButton.setBackground(ViewUtils.createSelector(getContext(), normalDrawable, pressedDrawable));
		}
		else
		{
			// The unpaired look matches the one initViews gives the button.
			pairButton.setText(getResources().getString(R.string.fqpd));
			pairButton.setTextColor(0xffffffff);
			
			GradientDrawable normalDrawable = new GradientDrawable();
			normalDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
			normalDrawable.setColor(0xff333333);
			GradientDrawable pressedDrawable = new GradientDrawable();
			pressedDrawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
			pressedDrawable.setColor(0xff444444);
			pairButton.setBackground(ViewUtils.createSelector(getContext(), normalDrawable, pressedDrawable));
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Drops a pending timeout so timeoutTask cannot toast after the page is destroyed;
		// bleListener is removed in onStop instead.
		removeCallbacks(timeoutTask);
	}
	
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		return false;
	}
	
	/**
	 * Maps closerUnlockSensitivity back to the five labels in bands 5 wide: below 55 the first, 55
	 * to 59 the second, 60 to 64 the third, 65 to 69 the fourth, 70 and above the last. For
	 * example, 62 shows the third label, and the 0 written for an unknown position shows the
	 * first.
	 */
	private void refreshDistanceText()
	{
		String text = "";
		
		if(deviceInfo.closerUnlockSensitivity<55){text = getResources().getString(R.string.jj);}
		else if(deviceInfo.closerUnlockSensitivity>=55 && deviceInfo.closerUnlockSensitivity<60){text = getResources().getString(R.string.j);}
		else if(deviceInfo.closerUnlockSensitivity>=60 && deviceInfo.closerUnlockSensitivity<65){text = getResources().getString(R.string.z);}
		else if(deviceInfo.closerUnlockSensitivity>=65 && deviceInfo.closerUnlockSensitivity<70){text = getResources().getString(R.string.y);}
		else if(deviceInfo.closerUnlockSensitivity<70){text = "";}
		else {text = getResources().getString(R.string.jy);}
		
		distanceItem.setMessage(text);
	}
	
	/**
	 * 根据开关状态显示或隐藏下面的设置项
	 */
	private void setCloserSWEnabled(boolean enable)
	{
		// closerSwitchItem itself is never hidden here, so the section can always be turned back
		// on.
		distanceItem.setVisibility(enable ? View.VISIBLE : View.GONE);
		unlockSwitchItem.setVisibility(enable ? View.VISIBLE : View.GONE);
		closerLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
		footerText.setVisibility(enable ? View.VISIBLE : View.GONE);
		// The keyless item is shown only when carryLockSupported is set and the section is enabled;
		// otherwise it stays hidden.
		if(deviceInfo!=null && deviceInfo.carryLockSupported)
		{
			keylessSwitchItem.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
		else
		{
			keylessSwitchItem.setVisibility(View.GONE);
		}
	}
	
	/**
	 * info must not be null, since its fields are read right away.
	 */
	public void setDeviceInfo(DeviceInfo info)
	{
		// Assigned before setCloserSWEnabled, which reads deviceInfo.carryLockSupported to decide
		// the keyless item.
		deviceInfo = info;
		
		setCloserSWEnabled(deviceInfo.closerSwitchEnabled);
		closerSwitchItem.setSwitch(deviceInfo.closerSwitchEnabled);
		unlockSwitchItem.setSwitch(deviceInfo.closerUnlockEnabled);
		keylessSwitchItem.setSwitch(deviceInfo.carryLockEnabled);
		refreshDistanceText();
		refreshPairButton();
	}
}
