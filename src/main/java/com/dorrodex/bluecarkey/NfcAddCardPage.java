/*
 * Walks the device through reading a card so it can be registered. setCardType picks custom or
 * other mode, sends 4118 or 4132, and shows a loading mask with a five-second timeout. The BLE
 * reply listener clears the mask, reveals the instructions and swaps in hint text for some
 * replies. When a 4128 reply carries card data, it builds a new AppInfo from it and replaces this
 * overlay with a CardNamePage for naming. setCardType must be called after construction, because
 * no read command is sent and the loading text stays empty until then.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.AppInfo;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.ViewUtils;

//卡添加页面
public class NfcAddCardPage extends BasePage {
	//内容
	private DeviceInfo deviceInfo;
	/**
	 * Set by setCardType. It picks which read command is sent, which help page opens and whether
	 * the new card gets type 1 or 2.
	 */
	private boolean isCustomCard;
	
	//控件
	private RelativeLayout titleBar, loadingMask;
	private TextView titleText, statusText, helpText, hintText;
	private ImageButton backButton;
	private LinearLayout contentLayout;
	private ImageView nfcImage;
	private TipView loadingView; 
	
	//消息回调
	private Runnable timeoutTask = new Runnable() {		
		// Armed by setCardType. On expiry it shows a failure toast and lifts the mask, but
		// contentLayout stays hidden because only a handled reply reveals it.
		@Override
		public void run() {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
			loadingMask.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Registered only between onStart and onStop. Only replies of type 4353 to command
	 * 4118, 4128, 4132 or 4133 are handled; all others are ignored.
	 */
	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {

		@Override
		public void onCommandResult(int cmdType, int cmdId,
				int result, byte[] param) {
			// 只处理本页面发出的卡片命令的回复
			if(cmdType == 4353) {
				if(cmdId == 4118
						|| cmdId == 4128
						|| cmdId == 4132
						|| cmdId == 4133) {
					// Any of the four handled replies clears the mask and timeout and shows the
					// instruction content, whatever the result.
					hideLoading();
					// A 4118 reply with result 0 and any 4133 reply swap the picture and
					// instructions for a status message through showHint.
					if(cmdId == 4118
							&& result == 0) {
						showHint(getResources().getString(R.string.wjcddkq));
					}
					if(cmdId == 4133) {
						showHint(getResources().getString(R.string.tjkpcs));
					}
					contentLayout.setVisibility(View.VISIBLE);
					// param[1] gives the data length and the data starts at param[2]. Requiring
					// param[1] to lie between 0 and length - 2 keeps the copy inside the array,
					// and a signed length byte of 128 or more reads as negative and is refused.
					// For example, {x, 3, a, b, c} passes with keyNum 3 and yields data {a, b, c}.
					if(cmdId == 4128
							&& result == 0x01
							&& param != null
							&& param.length >= 2
							&& param[1] >= 0
							&& param[1] <= param.length - 2) { //读到卡片数据, 进入命名页面
						// The page removes itself before opening the naming page. The new card
						// gets state 1, type 1 in custom mode and 2 otherwise, and no slot yet.
						MainLayout.getInstance().removeOverlay(NfcAddCardPage.this);
						int keyNum = param[1];
						AppInfo cardInfo = new AppInfo();
						cardInfo.state = 1;
						cardInfo.type = isCustomCard ? 1 : 2;
						cardInfo.data = new byte[keyNum];
						for(int i = 0; i < keyNum; i ++) {
							cardInfo.data[i] = param[i + 2];
						}
						
						// enableDelete is not called, so saving on the naming page sends 4119, and
						// the slot is filled in from that reply.
						CardNamePage page = new CardNamePage(getContext());
						page.setCardInfo(cardInfo);
						MainLayout.getInstance().showPage(page);
					} else if(cmdId == 4128
							&& result == 0x02){
						ViewUtils.showToast(getContext(), getResources().getString(R.string.kpyczqwcf));
					}
				}
			}
		}
		
	};
	
	private SwitchView.OnSwitchListener switchListener = new SwitchView.OnSwitchListener() {
		@Override
		public void onSwitch(SwitchView view, boolean opened) {
		}

	};
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if(view == backButton) {
				((Activity)getContext()).onBackPressed();
			}
			else if(view == helpText) {
				// The help page that opens follows the mode set by setCardType.
				if(isCustomCard)
					ViewUtils.openUrl(getContext(), "http://www.vendor.example/help.php?f=add_customcard_help&from=android");
				else
					ViewUtils.openUrl(getContext(), "http://www.vendor.example/help.php?f=add_card_help&from=android");
			}
		}

	};
	
	public NfcAddCardPage(Context context) {
		super(context);
		initViews(context);
	}

	@Override
	public void onInit() {
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffebebeb);
		RelativeLayout.LayoutParams params = null;
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
		titleBar = new RelativeLayout(context);
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xFF0C1623);
		addView(titleBar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(getContext());
		titleText.setText(getResources().getString(R.string.tjzdyk));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleText.setTextColor(0xFFFFFFFF);
		titleBar.addView(titleText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, params);
		
		int helpTextWidth = ViewUtils.scaleToScreenWidth(180);
		params = new RelativeLayout.LayoutParams(helpTextWidth, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.rightMargin = ViewUtils.scaleToScreenWidth(30);
		helpText = new TextView(context);
		helpText.setGravity(Gravity.RIGHT);
		helpText.setText(getResources().getString(R.string.ckjc));
		helpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		helpText.setOnClickListener(clickListener);
		helpText.setTextColor(ViewUtils.buildTwoColorStateList(0xFFFFFFFF, 0xFFDDDDDD));
		titleBar.addView(helpText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, params);
		
		LinearLayout.LayoutParams linarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linarParams.leftMargin = linarParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
		hintText = new TextView(context);
		hintText.setText(getResources().getString(R.string.kejnxyd));
		hintText.setTextColor(0xFF333333);
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		hintText.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(hintText, linarParams);
		
		int nfcImageWidth = ViewUtils.scaleToScreenWidth(400);
		int nfcImageHeight = ViewUtils.scaleToScreenWidth(235);
		linarParams = new LinearLayout.LayoutParams(nfcImageWidth, nfcImageHeight);
		linarParams.gravity = Gravity.CENTER_HORIZONTAL;
		linarParams.topMargin = ViewUtils.scaleToScreenWidth(50);
		nfcImage = new ImageView(context);
		nfcImage.setScaleType(ScaleType.FIT_XY);
		nfcImage.setImageResource(R.drawable.nfc);
		contentLayout.addView(nfcImage, linarParams);
		
		linarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linarParams.topMargin = ViewUtils.scaleToScreenWidth(50);
		linarParams.leftMargin = linarParams.rightMargin = ViewUtils.scaleToScreenWidth(50);
		statusText = new TextView(context);
		statusText.setText(getResources().getString(R.string.qjkpfz));
		statusText.setTextColor(0xFF333333);
		statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		statusText.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(statusText, linarParams);
		
		// The instructions stay hidden until the listener handles a reply.
		contentLayout.setVisibility(GONE);
		
		// Unlike contentLayout, the mask is not hidden here, so the page opens in its loading
		// state and keeps it until a handled reply or the timeout.
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		loadingMask = new RelativeLayout(context);
		loadingMask.setBackgroundColor(0x60000000);
		addView(loadingMask, params);
		// Being clickable, the mask swallows touches on the content beneath, while the title bar
		// above it stays usable.
		loadingMask.setClickable(true);
		
		params = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView = new TipView(context);
		loadingMask.addView(loadingView, params);
	}

	/**
	 * Removing the timeout stops a late failure toast after a reply has already arrived.
	 */
	private void hideLoading() {
		loadingMask.setVisibility(View.GONE);
		removeCallbacks(timeoutTask);
	}
	
	/**
	 * Shows the mask and arms the timeout only when connected; otherwise it shows a toast and
	 * sends nothing.
	 */
	private void sendCommand(int command, byte[] param) {
		if(BleServiceClient.getInstance(getContext()).isConnected()) {
			showLoading(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(command, param);
			postDelayed(timeoutTask, 5000L);
		} else {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
		}
	}
	
	/**
	 * Hides the picture and instruction text and puts the message in statusText. Nothing in this
	 * page makes them visible again.
	 */
	private void showHint(String hintStr) {
		nfcImage.setVisibility(GONE);
		hintText.setVisibility(GONE);
		statusText.setText(hintStr);
	}
	
	private void showLoading(String hint) {
		loadingMask.setVisibility(View.VISIBLE);
		loadingView.setText(hint);
	}
	
	@Override
	public void onStart() {
		// Replies are handled only while the page is started; onStop detaches the listener again.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
		super.onStart();
	}

	@Override
	public void onStop() {
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancels the pending timeout, then sends 4129 with no payload without checking the
		// connection.
		removeCallbacks(timeoutTask);
		BleServiceClient.getInstance(getContext()).sendCommand(4129, null);
	}
	
	@Override
	public boolean handleBackPress() {
		return false;
	}
	
	/**
	 * Unlike sendCommand, this sends the read command without checking the connection, and it arms
	 * the mask and the 5000 ms timeout in either case.
	 */
	public void setCardType(boolean isCustomCard) {
		this.isCustomCard = isCustomCard;
		if(isCustomCard) {
			titleText.setText(getResources().getString(R.string.tjzdyk));
			hintText.setText(getResources().getString(R.string.kejnxyd));
			BleServiceClient.getInstance(getContext()).sendCommand(4118, null);
		} else {
			titleText.setText(getResources().getString(R.string.tjznk));
			hintText.setText(getResources().getString(R.string.kzzcnfc));
			BleServiceClient.getInstance(getContext()).sendCommand(4132, null);
		}
		showLoading(getResources().getString(R.string.zzdqsj));
		postDelayed(timeoutTask, 5000L);
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
