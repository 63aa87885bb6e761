/*
 * Shows a full-screen dimmed guide card and turns its two buttons into Bluetooth commands. The
 * card holds a title, two text blocks around a door picture, and a button row. Both buttons go
 * through sendCommand, which sends only while BleServiceClient is connected; it then shows a wait
 * overlay and starts a 5-second timeout. Replies come back through bleCallback, which is
 * registered in show() and removed in hide(), so the view reacts to replies only while it is
 * shown. A reply ends the wait by hiding the overlay and cancelling the timeout, and the reply to
 * the cancel command also hides the whole guide.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.ctrls.TipView;
import com.dorrodex.utils.ViewUtils;

public class KeyGuideView extends RelativeLayout {

	private LinearLayout bodyLayout = null;
	private View divider = null;
	private TextView confirmText = null;
	private TextView cancelText = null;
	private RelativeLayout waitOverlay = null;
	private RelativeLayout buttonRow = null;
	private TextView titleText = null;
	private TipView loadingView = null;
	/**
	 * A new View starts out VISIBLE, so without this flag show() would skip registering
	 * bleCallback on its first call; the flag forces that first call through once.
	 */
	private boolean firstShow = true;
	
	public KeyGuideView(Context context) {
		super(context);
		initView(context);
	}
	
	/**
	 * 初始化弹窗界面
	 */
	private void initView(Context context) {
		int width = ViewUtils.getShortSide();
		
		setBackgroundColor(0x60000000);
		setAlpha(0.98f);
		firstShow = true;
		// The card is 80% of the screen's short side and centered, while its height follows its
		// content; for a short side of 1080 px it is 864 px wide.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(width*0.8), RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// This local card shadows the bodyLayout field; the field is set further down to the inner
		// text column that is placed inside this card.
		LinearLayout bodyLayout = new LinearLayout(context);
		addView(bodyLayout, layoutParams);
		bodyLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bodyDrawable = new GradientDrawable();
		bodyDrawable.setColor(Color.WHITE);
		bodyDrawable.setCornerRadius(ViewUtils.scaleByDensity(12));
		bodyLayout.setBackgroundDrawable(bodyDrawable);
		
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		RelativeLayout titleLayout = new RelativeLayout(context);
		bodyLayout.addView(titleLayout, linearParams);
		layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleText.setTextColor(Color.BLACK);
		titleText.setText(getResources().getString(R.string.xhms));
		titleLayout.addView(titleText, layoutParams);
		
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		this.bodyLayout = new LinearLayout(context);
		bodyLayout.addView(this.bodyLayout, linearParams);
		this.bodyLayout.setOrientation(LinearLayout.VERTICAL);
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		// English text gets a taller box, 240 dp instead of 100 dp.
		if (ViewUtils.isEnglishLocale(getContext())) {
			linearParams.height = ViewUtils.scaleByDensity(240);
		}
		linearParams.leftMargin = linearParams.rightMargin = ViewUtils.scaleByDensity(30);
		TextView bodyText = new TextView(context);
		bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bodyText.setTextColor(Color.BLACK);
		bodyText.setText(getResources().getString(R.string.ykqxhms));
		this.bodyLayout.addView(bodyText, linearParams);
		linearParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(350), ViewUtils.scaleByDensity(233));
		linearParams.topMargin = ViewUtils.scaleByDensity(50);
		linearParams.leftMargin = linearParams.rightMargin = ViewUtils.scaleByDensity(30);
		linearParams.gravity = Gravity.CENTER;
		View doorView = new View(context);
		doorView.setBackgroundResource(R.drawable.door);
		this.bodyLayout.addView(doorView, linearParams);
		// The second text block is also made taller for English, 180 instead of 100 through
		// scaleByDensity.
		linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		if (ViewUtils.isEnglishLocale(getContext())) {
			linearParams.height = ViewUtils.scaleByDensity(180);
		}
		linearParams.leftMargin = linearParams.rightMargin = ViewUtils.scaleByDensity(30);
		linearParams.topMargin = ViewUtils.scaleByDensity(50);
		bodyText = new TextView(context);
		bodyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		bodyText.setTextColor(Color.BLACK);
		bodyText.setText(getResources().getString(R.string.rwkggcm));
		this.bodyLayout.addView(bodyText, linearParams);

		// 底部按钮行
		linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		linearParams.topMargin = ViewUtils.scaleByDensity(60);
		// The button row is added to the outer card after the inner column, so it sits at the
		// bottom of the card.
		buttonRow = new RelativeLayout(context);
		bodyLayout.addView(buttonRow, linearParams);
		buttonRow.setMinimumHeight(ViewUtils.scaleByDensity(15));
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutParams.leftMargin = layoutParams.rightMargin = ViewUtils.scaleByDensity(15);
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonRow.addView(buttonLayout, layoutParams);
		// Both labels have the same weight in the horizontal LinearLayout, so they split the row
		// into two equal halves whatever their text length.
		linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearParams.weight = 1.0f;
		confirmText = new TextView(context);
		buttonLayout.addView(confirmText, linearParams);
		confirmText.setGravity(Gravity.CENTER);
		confirmText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		confirmText.setTextColor(Color.BLACK);
		confirmText.setText(getResources().getString(R.string.aksj));
		confirmText.getPaint().setFakeBoldText(true);
		confirmText.setOnClickListener(clickListener);
		linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		linearParams.weight = 1.0f;
		cancelText = new TextView(context);
		buttonLayout.addView(cancelText, linearParams);
		cancelText.setGravity(Gravity.CENTER);
		cancelText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelText.setTextColor(Color.BLACK);
		cancelText.getPaint().setFakeBoldText(true);
		cancelText.setText(getResources().getString(R.string.tcxhms));
		cancelText.setOnClickListener(clickListener);
		// This line has no position rule, so it sits along the row's top edge and separates the
		// buttons from the text above.
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(2));
		View view = new View(context);
		view.setBackgroundColor(0x30000000);
		buttonRow.addView(view, layoutParams);
		// The vertical divider is centered between the two halves and starts 2 units down, below
		// the horizontal line.
		layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(2), LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.topMargin = ViewUtils.scaleByDensity(2);
		divider = new View(context);
		divider.setBackgroundColor(0x30000000);
		buttonRow.addView(divider, layoutParams);

		// 等待返回布局
		layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// The overlay is added after the card, so RelativeLayout draws it on top. Being clickable,
		// it takes all taps, and neither button can be pressed again while a command waits for its
		// reply.
		waitOverlay = new RelativeLayout(context);
		waitOverlay.setBackgroundColor(0x60000000);
		addView(waitOverlay, layoutParams);
		waitOverlay.setClickable(true);
		layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(240),
				ViewUtils.scaleByDensity(170));
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView = new TipView(context);
		waitOverlay.addView(loadingView, layoutParams);
		waitOverlay.setVisibility(View.GONE);
	}
	
	private View.OnClickListener clickListener = (v) -> {
		// Cancel sends command 4147 with one zero byte, and confirm sends KEY_UNLOCK with bytes 2
		// and 1; bleCallback decides what each reply ends.
		if (v == cancelText) {
			sendCommand(4147, new byte[] {0});
		} else if (v == confirmText) {
			sendCommand(CommandCodes.KEY_UNLOCK, new byte[] { 2, 1 });
		}
	};

	/**
	 * 隐藏等待框
	 */
	private void hideWaiting() {
		waitOverlay.setVisibility(View.GONE);
		// Cancelling the pending timeoutTask stops its failure toast from appearing after a reply
		// has already arrived.
		removeCallbacks(timeoutTask);
	}

	/**
	 * 发送指令
	 */
	private void sendCommand(int command, byte[] args) {
		// When not connected, nothing is sent, no overlay is shown and no timeout is posted; only
		// a toast appears.
		if (BleServiceClient.getInstance(getContext()).isConnected()) {
			showWaiting(getResources().getString(R.string.zzzxcz));
			BleServiceClient.getInstance(getContext()).sendCommand(command, args);
			// If no reply reaches bleCallback within 5000 ms, timeoutTask shows a toast and lifts
			// the overlay.
			postDelayed(timeoutTask, 5000);
		} else {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
		}
	}
	

	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
			// Only the overlay is hidden; the guide itself stays visible, so the user can press a
			// button again.
			waitOverlay.setVisibility(View.GONE);
		}
	};

	/**
	 * 显示等待对话框
	 * 
	 * @param text 显示文字
	 */
	private void showWaiting(String text) {
		waitOverlay.setVisibility(View.VISIBLE);
		loadingView.setText(text);
	}
	
	public void hide() {
		// Only a guide that is not already GONE unregisters, so calling hide() twice removes the
		// listener just once.
		if (this.getVisibility() != View.GONE) {
			BleServiceClient.getInstance(getContext()).removeResponseListener(bleCallback);
			setVisibility(GONE);
		}
	}
	
	public void show() {
		// This registers bleCallback and makes the guide visible when it is not yet visible or on
		// the very first call, then clears firstShow; later calls on a visible guide do nothing.
		if (this.getVisibility() != View.VISIBLE || firstShow) {
			BleServiceClient.getInstance(getContext()).addResponseListener(bleCallback);
			setVisibility(View.VISIBLE);
			firstShow = false;
		}
	}

	// BLE回调监听器
	private BLECore.ResponseListener bleCallback = new BLECore.ResponseListener() {
		@Override
		public void onCommandResult(int type, int command, int result,
				byte[] bytes) {
			// Only replies of type 4353 count, and the result argument is not examined. The 4147
			// reply ends the wait and closes the guide, which also unregisters this listener. The
			// KEY_UNLOCK reply only ends the wait and leaves the guide open.
			if (type == 4353) {
				if (command == 4147) {
					hideWaiting();
					hide();
				} else if (command == CommandCodes.KEY_UNLOCK) {
					hideWaiting();
				}
			}
		}
	};
}
