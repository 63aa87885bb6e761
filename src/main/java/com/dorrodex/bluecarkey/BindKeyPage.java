/*
 * Runs the flow that pairs a new key with the connected device over BLE and records it in a
 * DeviceInfo. Building the page shows a loading mask, sends command 0x1034 and posts an 8000 ms
 * timeout; the reply decides whether the bind button or a tip is shown. Tapping the button sends
 * 0x1035, sets binding and starts a once-per-second tip refresh. The 0x1035 reply stops the
 * refresh and either appends a new DeviceKey and opens KeyDetailPage for it, or offers the
 * settings of a key with the same id. Replies reach the page only between onStart and onStop, when
 * bleListener is registered, and onDestroy cancels both timers and sends 0x103d if pairing is
 * still unresolved.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertPage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.netapi.DeviceKey;
import com.dorrodex.utils.ViewUtils;

public class BindKeyPage extends BasePage {

	private boolean busy;
	private boolean binding; //是否正在绑定钥匙

	private RelativeLayout titleBar;

	private TextView titleText;
	private ImageButton backButton;

	private LinearLayout contentLayout;
	private TextView bindButton;
	private TextView tipText;

	private RelativeLayout maskLayout;
	private TipView loadingView;

	/**
	 * Supplied by setDeviceInfo. A successful 0x1035 reply searches and appends to its keys list,
	 * so it must be set before that reply arrives.
	 */
	private DeviceInfo deviceInfo;

	/**
	 * Replaced by data[1] of a successful 0x1034 reply; the value is only inserted into the tick
	 * tip text and does not drive any timer.
	 */
	private int countdownSeconds = 8000;
	private int elapsedSeconds = 0; //点击按钮后到现在经历的时间(单位:秒)

	/**
	 * Posted when the page is built. If no handled reply cancels it through hideMask first, it
	 * shows a toast and drops the mask while contentLayout stays hidden.
	 */
	private Runnable timeoutTask = new Runnable(){
		@Override
		public void run(){
			ViewUtils.showToast(getContext(),getResources().getString(R.string.sbtxcsqcs));
			maskLayout.setVisibility(View.GONE);
		}
	};

	//匹配等待期间每秒刷新一次提示
	private Runnable tickTask = new Runnable(){
		@Override
		public void run(){
			// The click resets the count to 0 and calls run directly, so the first tip shows 1.
			// With countdownSeconds 10, the text reads the zzjxpd string, 10, the mnaxyk string, a
			// blank line and then 1.
			elapsedSeconds++;
			showTip(getResources().getString(R.string.zzjxpd) + countdownSeconds + getResources().getString(R.string.mnaxyk) + "\n\n" + elapsedSeconds);
			// Reposts itself every 1000 ms until removeCallbacks stops it, which happens on the
			// 0x1035 reply, on a new click and in onDestroy.
			postDelayed(tickTask,1000);				
		}
	};

	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener(){

		@Override
		public void onCommandResult(int cmdType,int cmdId,int result,byte[] data){
			// Replies with any other type or id are ignored and leave the mask and timers
			// untouched.
			if(cmdType == 0x1101 && (cmdId == 0x1035 || cmdId == 0x1034)){
				if(cmdId == 0x1034){
					if(result == 0x01){
						// Needs data of at least three bytes. The cast keeps the byte's sign, so a
						// raw 0x80 becomes -128.
						countdownSeconds = (int)data[1];
						// showTip hides the bind button, so a data[2] of 1 leaves only the tip;
						// any other value makes the content visible without touching the button's
						// state.
						if(data[2] == 1){
							showTip(getResources().getString(R.string.ajslydsx));
						}else{
							contentLayout.setVisibility(View.VISIBLE);
						}
					}else{
						showTip(getResources().getString(R.string.dqsbbzc));
					}
				}else if(cmdId == 0x1035){
					// Cleared before the result is handled, so a later onDestroy does not send
					// 0x103d for a pairing the device has already answered.
					binding = false;
					removeCallbacks(tickTask);
					if(result == 0x01){
						// data[1] is the key id. A match in keys means that key is already
						// paired.
						byte index = data[1];
						DeviceKey existingKey = null;
						for(int i = 0 ; i < deviceInfo.keys.size() ; i++){
							 if(deviceInfo.keys.get(i).id == index){
								 existingKey = deviceInfo.keys.get(i);
								 break;
							 }
						}
						if(existingKey == null){
							DeviceKey key = new DeviceKey();
							key.id = data[1];
							// Display numbering is the id plus one, so id 2 is named with the aj
							// string followed by 3.
							key.name = getResources().getString(R.string.aj) + (key.id + 1);
							deviceInfo.keys.add(key);
							// The key passed to KeyDetailPage is the same object just added to
							// keys, which lets that page's delete reply remove it from the list.
							MainLayout.getInstance().removeOverlay(BindKeyPage.this);
							Toast.makeText(getContext(),getResources().getString(R.string.pdcg),Toast.LENGTH_SHORT).show();
							KeyDetailPage page = new KeyDetailPage(getContext());
							page.setKeyData(deviceInfo,key);
							MainLayout.getInstance().showPage(page);
						}else{
							// For a duplicate id nothing is added to keys. The user may open
							// that key's settings or dismiss the alert.
							final AlertPage alert = new AlertPage(getContext());
							alert.setTitleAndMessage(getResources().getString(R.string.tips), 18 ,1, getResources().getString(R.string.ajycz), 14, 3);
							// Copied into a final local because the anonymous listener below can
							// only capture effectively final variables, and existingKey is
							// reassigned in the loop.
							final DeviceKey selected = existingKey;
							alert.setPositiveButton(getResources().getString(R.string.ajsz), new View.OnClickListener(){
								@Override
								public void onClick(View view){
									MainLayout.getInstance().removeOverlay(alert);
									KeyDetailPage page = new KeyDetailPage(getContext());
									page.setKeyData(deviceInfo,selected);
									MainLayout.getInstance().showPage(page);
								}
							});
							alert.setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener(){
								@Override
								public void onClick(View view){
									MainLayout.getInstance().removeOverlay(alert);
								}
							});
							MainLayout.getInstance().showPage(alert);
						}
					}else{
						// Only 0x00 and 0x02 get a toast; any other failing result just restores
						// the button.
						if(result == 0x00){
							Toast.makeText(getContext(),getResources().getString(R.string.pdsbsbyc),Toast.LENGTH_SHORT).show();
						}else if(result == 0x02){
							Toast.makeText(getContext(),getResources().getString(R.string.pdcsqcs),Toast.LENGTH_SHORT).show();
						}
					}
					showBindPrompt();
				}
				// Runs for both handled ids: drops the mask, cancels timeoutTask and makes the
				// content visible.
				hideMask();
				contentLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			if(view == backButton){
				((Activity)getContext()).onBackPressed();
			}else if(view == bindButton){
				// Set before sending, so that closing the page mid-pairing makes onDestroy notify
				// the device.
				binding = true;
				BleServiceClient.getInstance(getContext()).sendCommand(0x1035,null);
				elapsedSeconds = 0;
				// Removing a pending tick first stops repeated taps from starting a second
				// self-reposting chain, which would count faster than once a second.
				removeCallbacks(tickTask);
				tickTask.run();
			}
		}
	};

	/**
	 * Building the views also sends the first query and starts its timeout.
	 */
	public BindKeyPage(Context context){
		super(context);
		initViews(context);
	}

	private void initViews(Context context){
		setBackgroundColor(0xffebebeb);

		RelativeLayout.LayoutParams rp;
		RelativeLayout.LayoutParams rp1;
		LinearLayout.LayoutParams lp;

		titleBar = new RelativeLayout(context);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenHeight(100));
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xff0c1623);
		addView(titleBar,rp);
		
		RelativeLayout.LayoutParams rp2;

		titleText = new TextView(getContext());
		rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText.setText(getResources().getString(R.string.tjaj));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		titleText.setTextColor(0xffffffff);
		titleBar.addView(titleText,rp2);
		
		backButton = new ImageButton(getContext());
		rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp2.addRule(RelativeLayout.CENTER_VERTICAL);
		rp2.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton,rp2);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(contentLayout,rp);

		bindButton = new TextView(context);
		lp = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(300),ViewUtils.scaleToScreenWidth(80));
		lp.topMargin = ViewUtils.scaleToScreenWidth(60);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		bindButton.setText(getResources().getString(R.string.fqpd));
		bindButton.setGravity(Gravity.CENTER);
		bindButton.setTextColor(0xffffffff);
		bindButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);

		GradientDrawable bgNormal = new GradientDrawable();
		bgNormal.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); 
		bgNormal.setColor(0xff333333);

		GradientDrawable bgSelected = new GradientDrawable();
		bgSelected.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
		bgSelected.setColor(0xff444444);

		bindButton.setBackground(ViewUtils.createSelector(context,bgNormal,bgSelected));
		bindButton.setOnClickListener(clickListener);
		contentLayout.addView(bindButton,lp);

		tipText = new TextView(context);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(50);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(50);
		tipText.setTextColor(0xff333333);
		tipText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		tipText.setGravity(Gravity.CENTER_HORIZONTAL);
		tipText.setVisibility(View.GONE);
		contentLayout.addView(tipText,lp);

		// Stays hidden until a 0x1034 reply chooses between the tip and the button.
		contentLayout.setVisibility(View.GONE);

		maskLayout = new RelativeLayout(context);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		// Placed below the title bar so the back button stays reachable while loading. Because the
		// mask is clickable, it takes touches meant for the content under it.
		rp.addRule(RelativeLayout.BELOW,titleBar.getId());
		maskLayout.setBackgroundColor(0x60000000);
		addView(maskLayout,rp);
		maskLayout.setClickable(true);

		loadingView = new TipView(context);
		rp1 = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240),ViewUtils.scaleToScreenWidth(170));
		rp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		maskLayout.addView(loadingView,rp1);

		showLoading(getResources().getString(R.string.zzdqsj));

		// The query goes out before the timeout is posted; hideMask cancels that timeout once any
		// handled reply arrives.
		BleServiceClient.getInstance(context).sendCommand(0x1034,null);
		postDelayed(timeoutTask,8000);
	}

	private void hideMask(){
		maskLayout.setVisibility(View.GONE);
		removeCallbacks(timeoutTask);
	}

	private void sendCommand(int cmdTypeId,byte[] cmdData){

		if(BleServiceClient.getInstance(getContext()).isConnected()){
			showLoading(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(cmdTypeId,cmdData);
			postDelayed(timeoutTask,5000);
		}else{
			ViewUtils.showToast(getContext(),getResources().getString(R.string.czsbwljsb));
		}
	}

	/**
	 * Returns to the idle state with the button shown and the tip hidden; showTip below does the
	 * opposite.
	 */
	private void showBindPrompt(){
		bindButton.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.GONE);
	}

	private void showTip(String message){
		bindButton.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		tipText.setVisibility(View.VISIBLE);
		tipText.setText(message);
	}

	/**
	 * Hides the content too, so only the mask's loading view is visible.
	 */
	private void showLoading(String message){
		contentLayout.setVisibility(View.GONE);
		maskLayout.setVisibility(View.VISIBLE);
		loadingView.setText(message);
	}

	@Override
	public void onInit(){

	}
	
	@Override
	public boolean onActivityResult(int requestCode,int resultCode,Intent data){
		return false;
	}

	@Override
	public boolean handleBackPress(){
		return false;
	};

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){
		return false;
	}

	@Override
	public void onStart(){
		// Registered before super.onStart and removed in onStop, so replies are only handled while
		// the page is started.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
		super.onStart();
	}

	@Override
	public void onStop(){
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
		super.onStop();
	}

	@Override
	public void onDestroy(){
		removeCallbacks(timeoutTask);
		removeCallbacks(tickTask);
		//页面关闭时仍在匹配中,通知设备
		if(binding){
			// Sent only when a 0x1035 request is still waiting for its reply.
			BleServiceClient.getInstance(getContext()).sendCommand(0x103d,null);
		}
	}

	public void setDeviceInfo(DeviceInfo deviceInfo){
		this.deviceInfo = deviceInfo;
	}

}
