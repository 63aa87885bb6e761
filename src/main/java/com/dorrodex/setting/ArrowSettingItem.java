/*
 * One row of a settings list. On the left is a title with optional tips text beside it. On the
 * right is either an arrow with a message next to it or a switch, and a thin divider runs along
 * the bottom. setSwitchMode toggles between the two right-hand modes and, in switch mode, clears
 * the row's own click listener. Toggling the switch calls the listener last passed to
 * setOnClickListener, with the row itself as the view. onLayout widens the switch's touch area
 * while the switch is visible.
 */
package com.dorrodex.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.utils.ViewUtils;

public class ArrowSettingItem extends RelativeLayout{
	private TextView titleView;
	private TextView messageView;
	private TextView tipsView;
	private ImageView arrowView;
	private SwitchView switchView;
	/**
	 * Kept separately so that switch toggles can still reach the listener after switch mode clears
	 * the framework's row listener.
	 */
	private View.OnClickListener clickListener;
	private View bottomLine;
	public ArrowSettingItem(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setBackgroundDrawable(ViewUtils.createSelector(context,new ColorDrawable(Color.WHITE),new ColorDrawable(Color.LTGRAY)));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// English labels run longer, so the title gets a fixed width and tips in stacked rows start
		// at the same x.
		if(ViewUtils.isEnglishLocale(context))
			lp.width =  ViewUtils.scaleToScreenWidth(500);
		lp.addRule(CENTER_VERTICAL);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(30);

		titleView = new TextView(context);
		titleView.setTextColor(0xff333333);
		// The id lets the tips text be placed RIGHT_OF the title.
		titleView.setId(View.generateViewId());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		addView(titleView, lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(RIGHT_OF,titleView.getId());

		tipsView = new TextView(context);
		tipsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		tipsView.setTextColor(0xff999999);
		addView(tipsView, lp);

		lp = new LayoutParams(ViewUtils.scaleToScreenWidth(14), ViewUtils.scaleToScreenWidth(24));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
		arrowView = new ImageView(context);
		arrowView.setId(View.generateViewId());
		arrowView.setBackgroundResource(R.drawable.framework_arrows);
		addView(arrowView,lp);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_VERTICAL);
		// The message sits just left of the arrow, so in switch mode both are hidden together.
		lp.addRule(LEFT_OF,arrowView.getId());
		lp.rightMargin = ViewUtils.scaleToScreenWidth(15);

		messageView = new TextView(context);
		messageView.setId(View.generateViewId());
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		messageView.setTextColor(0xffaaaaaa);
		addView(messageView, lp);

		lp = new LayoutParams(ViewUtils.scaleToScreenWidth(90), ViewUtils.scaleToScreenWidth(52));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
		switchView = new SwitchView(context);
		switchView.setId(View.generateViewId());
		// Rows start in arrow mode.
		switchView.setVisibility(GONE);
		switchView.setOnSwitchListener(new SwitchView.OnSwitchListener() {
			@Override
			public void onSwitch(SwitchView view, boolean isChecked) {
				if(null != clickListener) {
					// Passes the row, not the switch, so one listener serves both row taps and
					// switch toggles.
					clickListener.onClick(ArrowSettingItem.this);
				}
			}
		});
		addView(switchView, lp);

		RelativeLayout.LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(1));
		p.addRule(ALIGN_PARENT_BOTTOM);
		p.leftMargin = ViewUtils.scaleToScreenWidth(30);
		bottomLine = new View(context);
		bottomLine.setBackgroundColor(0xffebebeb);
		addView(bottomLine, p);
	}

	public void setArrowVisible(boolean visible) {
		// INVISIBLE keeps the arrow's space, so the message next to it does not shift.
		arrowView.setVisibility(visible ? View.VISIBLE :  View.INVISIBLE);
	}

	public void setSwitchMode(boolean flag) {
		if(!flag) {
			switchView.setVisibility(GONE);
			arrowView.setVisibility(VISIBLE);
			messageView.setVisibility(VISIBLE);
		}
		else {
			// Only the framework's listener is cleared; clickListener still serves the switch.
			// Returning to arrow mode does not restore row taps unless setOnClickListener is
			// called again.
			super.setOnClickListener(null);
			switchView.setVisibility(VISIBLE);
			arrowView.setVisibility(GONE);
			messageView.setVisibility(GONE);
		}
	}

	public boolean getSwitch() {
		return  switchView.getSwitch();
	}

	// enlarge the switch's touch area to the right part of the item
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r , b);
		if(View.VISIBLE == switchView.getVisibility()) {
			// l, t, r, b are in the parent's coordinates; the delegate's bounds are in this row's.
			Rect bounds = new Rect(r - l - switchView.getWidth() - ViewUtils.scaleToScreenWidth(80), 0, r - l, b - t);
			TouchDelegate td = new TouchDelegate(bounds, switchView);
			setTouchDelegate(td);
		}
	}

	public void setBtmLinesMarginLeft(int size){
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)bottomLine.getLayoutParams();
		// This edits the existing params object, so the new margin applies the next time the row
		// is laid out.
		param.leftMargin = size;
	}

	public void setBtmLinesVisable(int visable){
		bottomLine.setVisibility(visable);
	}

	public void setMessage(String t) {
		messageView.setText(t);
	}

	public void setMessageTextColor(int color) {
		messageView.setTextColor(color);
	}

	public void setMessageTextSize(int size) {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		clickListener = listener;
	}

	public void setSwitch(boolean flag) {
		switchView.setSwtich(flag);
	}

	public void setSwitchListener(SwitchView.OnSwitchListener listener) {
		// This replaces the forwarding listener set in initView, so switch toggles no longer reach
		// clickListener.
		switchView.setOnSwitchListener(listener);
	}

	public void setTips(String t) {
		tipsView.setText(t);
	}

	public void setTitle(String t) {
		titleView.setText(t);
	}

	public void setTitleColor(int color) {
		titleView.setTextColor(color);
	}

	public void setTitleSize(int size) {
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public void setTitleWidth(int size){
		ViewGroup.LayoutParams param = titleView.getLayoutParams();
		// Like the divider margin, the new width applies at the next layout.
		param.width = size;
	}
}
