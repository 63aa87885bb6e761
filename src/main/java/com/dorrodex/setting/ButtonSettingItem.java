/*
 * A settings row with a title stacked over a message on the left. On the right it shows an arrow,
 * a switch or a text button, and a divider runs along the bottom. The button sits to the left of
 * the arrow and stays hidden until setButtonVisible(true) is called. setSwitchMode only swaps the
 * visibility of the arrow and the switch. Unlike ArrowSettingItem, the switch here has no listener
 * until setSwitchListener is called.
 */
package com.dorrodex.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.utils.ViewUtils;

public class ButtonSettingItem extends RelativeLayout{
	private TextView titleView;
	private TextView messageView;
	private TextView buttonView;
	private ImageView arrowView;
	private SwitchView switchView;
	private View.OnClickListener clickListener;
	private View bottomLine;
	public ButtonSettingItem(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		setBackgroundDrawable(ViewUtils.createSelector(context,new ColorDrawable(Color.WHITE),new ColorDrawable(Color.LTGRAY)));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(30);
		lp.addRule(CENTER_VERTICAL);
		// Title and message share one vertical column, which is centred vertically in the row.
		LinearLayout textColumn = new LinearLayout(context);
		textColumn.setOrientation(LinearLayout.VERTICAL);
		addView(textColumn, lp);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		titleView = new TextView(context);
		titleView.setTextColor(0xff333333);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setId(ViewUtils.nextId());
		textColumn.addView(titleView, lp2);

		lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// Small scaled gap between the title and the message below it.
		lp2.topMargin = ViewUtils.scaleToScreenWidth(5);
		messageView = new TextView(context);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		messageView.setTextColor(0xffaaaaaa);
		textColumn.addView(messageView, lp2);

		lp = new LayoutParams(ViewUtils.scaleToScreenWidth(14), ViewUtils.scaleToScreenWidth(24));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
		arrowView = new ImageView(context);
		// The id is needed because the button is placed LEFT_OF the arrow.
		arrowView.setId(ViewUtils.nextId());
		arrowView.setBackgroundResource(R.drawable.framework_arrows);
		addView(arrowView,lp);

		lp = new LayoutParams(ViewUtils.scaleToScreenWidth(90), ViewUtils.scaleToScreenWidth(52));
		lp.addRule(CENTER_VERTICAL);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
		switchView = new SwitchView(context);
		addView(switchView, lp);
		// The switch uses the same right-hand slot as the arrow and stays hidden until
		// setSwitchMode(true) is called.
		switchView.setVisibility(GONE);

		lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lp.addRule(LEFT_OF,arrowView.getId());
		lp.addRule(CENTER_VERTICAL);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(30);
		buttonView = new TextView(context);
		buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		buttonView.setTextColor(0xff6aa2ff);
		// The button is hidden until setButtonVisible(true) is called.
		buttonView.setVisibility(GONE);
		addView(buttonView,lp);

		RelativeLayout.LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(1));
		p.addRule(ALIGN_PARENT_BOTTOM);
		p.leftMargin = ViewUtils.scaleToScreenWidth(30);
		bottomLine = new View(context);
		bottomLine.setBackgroundColor(0xffebebeb);
		addView(bottomLine, p);
	}

	public void setButtonVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden button takes up no space.
		buttonView.setVisibility(visible ? View.VISIBLE :  View.GONE);
	}

	public void setSwitchMode(boolean flag) {
		// Both views change together, so after this call exactly one of the arrow and the switch
		// is visible.
		switchView.setVisibility(flag ?  View.VISIBLE : View.GONE);
		arrowView.setVisibility(flag ?  View.GONE : View.VISIBLE);
	}

	public void setBtmLinesMarginLeft(int size){
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)bottomLine.getLayoutParams();
		// This edits the existing params object; the new margin applies at the next layout.
		param.leftMargin = size;
	}

	public void setBtmLinesVisable(int visable){
		bottomLine.setVisibility(visable);
	}

	public void setButtonClickListener(View.OnClickListener listener) {
		// The button has its own listener, separate from the listener for row taps.
		buttonView.setOnClickListener(listener);
	}

	public void setButtonText(String t) {
		buttonView.setText(t);
	}

	public void setMessage(String t) {
		messageView.setText(t);
	}

	public void setMessageTextSize(int size) {
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		// The row's own listener is also stored in clickListener.
		super.setOnClickListener(listener);
		clickListener = listener;
	}

	public void setSwitch(boolean flag) {
		switchView.setSwtich(flag);
	}

	public void setSwitchListener(SwitchView.OnSwitchListener listener) {
		// Without this call the switch has no listener in this row.
		switchView.setOnSwitchListener(listener);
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
}
