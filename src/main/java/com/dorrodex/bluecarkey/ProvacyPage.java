/*
 * Shows a dimmed overlay with a white, round-cornered card holding a heading and a fixed-height
 * scrollable body text. In that text, two resource substrings are coloured blue and made tappable,
 * and each tap opens a URL through MainLayout. The button bar and both buttons start GONE and
 * appear only when the caller passes non-empty text to setConfirmButton or setCancelButton. One
 * shared click listener forwards taps to the stored listeners with the page as the view. Back
 * presses notify the optional CancelCallback and are always reported as handled.
 */
package com.dorrodex.bluecarkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

public class ProvacyPage extends BasePage {
	private TextView confirmButton;
	
	private TextView cancelButton;
	
	private RelativeLayout buttonBar;
	
	private View buttonDivider;
	
	private CancelCallback cancelCallback;
	
	private LinearLayout contentLayout;
	
	private OnClickListener confirmListener;
	
	private OnClickListener cancelListener;
	
	public ProvacyPage(Context context) {
		super(context);
		initLayout(context);
	}
	
	public ProvacyPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initLayout(context);
	}
	
	public ProvacyPage(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		
		initLayout(context);
	}
	

	/**
	 * Builds the card from top to bottom. contentLayout is added first and the bar second, so the
	 * heading and body added to contentLayout at the end still sit above the bar.
	 */
	private void initLayout(Context context) {
		double screenTmp = ViewUtils.getShortSide();
		// The card is 85% of ViewUtils.getShortSide(). For example, 720 gives (int)612.0 = 612 px.
		int screenWidth = (int)(screenTmp * 0.85d);
		
		// A darker dim than DeviceChangePage uses (alpha 0x99 versus 0x60).
		setBackgroundColor(0x99000000);
		
		RelativeLayout.LayoutParams rparam = new RelativeLayout.LayoutParams(screenWidth, LayoutParams.WRAP_CONTENT);
		rparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		LinearLayout layout = new LinearLayout(context);
		addView(layout, rparam);
		layout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable drawable= new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setCornerRadius(ViewUtils.scaleByDensity(12));
		layout.setBackgroundDrawable(drawable);
		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentLayout = new LinearLayout(context);
		layout.addView(contentLayout, param);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(100));
		buttonBar = new RelativeLayout(context);
		layout.addView(buttonBar, param);
		buttonBar.setMinimumHeight(ViewUtils.scaleByDensity(15));
		// Hidden from the start. A setter given non-empty text shows it.
		buttonBar.setVisibility(View.GONE);
		
		rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.CENTER_IN_PARENT);
		rparam.leftMargin = ViewUtils.scaleByDensity(15);
		rparam.rightMargin = ViewUtils.scaleByDensity(15);
		
		LinearLayout btnLayout = new LinearLayout(context);
		buttonBar.addView(btnLayout, rparam);
		
		ColorDrawable normalDrawable = new ColorDrawable(Color.WHITE);
		ColorDrawable pressedDrawable = new ColorDrawable(0xfff5f5f5);
		StateListDrawable sd = ViewUtils.createSelector(context, normalDrawable, pressedDrawable);
		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparam.weight = 1;
		confirmButton = new TextView(context);
		// Confirm is added first, so it sits on the left and cancel on the right. DeviceChangePage
		// uses the opposite order.
		btnLayout.addView(confirmButton, lparam);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		confirmButton.setTextColor(0xff666666);
		confirmButton.setBackgroundDrawable(sd);
		confirmButton.setText(getResources().getString(R.string.ok));
		confirmButton.setOnClickListener(buttonClickListener);
		confirmButton.setVisibility(View.GONE);
		
		sd = ViewUtils.createSelector(context, normalDrawable, pressedDrawable);
		lparam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparam.weight = 1;
		cancelButton = new TextView(context);
		btnLayout.addView(cancelButton, lparam);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		cancelButton.setTextColor(0xffffd05e);
		cancelButton.setBackgroundDrawable(sd);
		cancelButton.setText(getResources().getString(R.string.cancel));
		cancelButton.setOnClickListener(buttonClickListener);
		cancelButton.setVisibility(View.GONE);
		
		rparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);

		
		View divider = new View(context);
		divider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(divider, rparam);
		
		rparam = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		rparam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		buttonDivider = new View(context);
		buttonDivider.setBackgroundColor(0xffe6e6e6);
		buttonBar.addView(buttonDivider, rparam);
		
		// Each link is located with indexOf, so only the first occurrence is styled. Both
		// substrings must occur in desc: otherwise indexOf gives -1 and setSpan rejects the
		// negative start with an exception.
		String desc = getResources().getString(R.string.wmhzxyszc);
		String part = getResources().getString(R.string.yhxy);
		int startIndex = desc.indexOf(part);
		// The span end is exclusive. For example, a 4-character part found at index 10 covers
		// characters 10 to 13.
		int endIndex = startIndex + part.length();
		SpannableString spannableString = new SpannableString(desc);
		// This span and the ClickableSpan's updateDrawState both paint blue. updateDrawState also
		// removes the default link underline.
		spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		
		ClickableSpan agreementClickSpan = new ClickableSpan() {
            @Override  
            public void onClick(View widget) {
            	// Opens the agreement URL through the shared MainLayout instance.
            	MainLayout.getInstance().openUrl(AppConstants.URL_AGREEMENT);
            }
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
        };  
        spannableString.setSpan(agreementClickSpan, startIndex, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        // The same variables are reused for the second link, found the same way.
        part = getResources().getString(R.string.yszc);
		startIndex = desc.indexOf(part);
		endIndex = startIndex + part.length();
		
		spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), startIndex, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
		
		agreementClickSpan = new ClickableSpan() {
            @Override  
            public void onClick(View widget) {
            	// Opens the privacy URL through the shared MainLayout instance.
            	MainLayout.getInstance().openUrl(AppConstants.URL_PRIVATE);		                	
            }
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
        };  
        spannableString.setSpan(agreementClickSpan, startIndex, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = ViewUtils.scaleByDensity(30);
		param.leftMargin = ViewUtils.scaleByDensity(60);
		param.rightMargin = ViewUtils.scaleByDensity(60);
		TextView txtV = new TextView(getContext());
		txtV.setTextColor(Color.BLACK);
		txtV.setGravity(Gravity.CENTER_HORIZONTAL);
		txtV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		txtV.setText(getResources().getString(R.string.yhxyyyszc));
		contentLayout.addView(txtV, param);

		// The body area is a fixed 400 scaled units high whatever the text length, and its scroll
		// bar is hidden.
		param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(400));
		param.topMargin = ViewUtils.scaleByDensity(20);
		param.leftMargin = ViewUtils.scaleByDensity(30);
		param.rightMargin = ViewUtils.scaleByDensity(30);
		param.bottomMargin = ViewUtils.scaleByDensity(30);
		ScrollView scrollView = new ScrollView(context);
		contentLayout.addView(scrollView, param);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(true);
		
		TextView txtDesc = new TextView(getContext());
		txtDesc.setTextColor(Color.BLACK);
		txtDesc.setGravity(Gravity.LEFT);
		txtDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		txtDesc.setText(spannableString);
		// LinkMovementMethod is what delivers taps to the ClickableSpans. Without it the links
		// would be drawn but would not respond.
		txtDesc.setMovementMethod(LinkMovementMethod.getInstance());
		scrollView.addView(txtDesc);
		
	}
	
	/**
	 * Never calls super and always returns true, so back is reported as handled whether or not a
	 * callback is set.
	 */
	@Override
	public boolean handleBackPress() {
		if(cancelCallback != null) {
			cancelCallback.onCancel(this);
		}
		
		return true;
	}
	
	/**
	 * Forwards the tap to the listener for whichever button was pressed and passes the page as the
	 * view. A button with no listener ignores the tap.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			OnClickListener listener = null;
			
			if(v == confirmButton) {
				if(confirmListener == null) {
					return;
				} else {
					listener = confirmListener;
				}
			} else if(v == cancelButton) {
				if(cancelListener == null) {
					return;
				} else {
					listener = cancelListener;
				}
			}
			
			listener.onClick(ProvacyPage.this);
		}
	};
	
	/**
	 * 设置确认按钮，如果text为空或null，则不显示确认按钮
	 * @param text
	 * @param listener
	 */
	public void setConfirmButton(String text, OnClickListener listener) {
		// The listener is stored even when the text is empty. Showing a button also shows the bar,
		// and the divider copies the other button's visibility, so it appears only with both
		// buttons. For example, confirm with text and cancel never set leaves the divider GONE.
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
		// Mirrors setConfirmButton with the roles swapped. Both setters must have run with text
		// for the divider to show.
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
	
	public void setOnCancelListener(CancelCallback callback) {
		// Replaces any earlier callback. With null, back presses notify nothing but are still
		// consumed.
		this.cancelCallback = callback;
	}
	
	/**
	 * handleBackPress calls it with the page as the view.
	 */
	public static interface CancelCallback {
		public void onCancel(View view);
	}
	
}
