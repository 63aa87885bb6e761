package com.dorrodex.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.AppConstants;
import com.dorrodex.bluecarkey.CarKeySettingPage2;
import com.dorrodex.bluecarkey.ConfigStore;
import com.dorrodex.bluecarkey.MainLayout;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

public class AboutPage extends BasePage {
	private RelativeLayout headerLayout;
	private LinearLayout contentLayout;
	private ImageButton backButton;

	public AboutPage(Context context) {
		super(context);
		initLayout(context);
	}

	public AboutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public AboutPage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
	}

	private void initLayout(Context context) {
		setBackgroundColor(0xfff2f2f2);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(100));
		p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayout = new RelativeLayout(context);
		// The id is required because the content column is placed with RelativeLayout.BELOW
		// against it.
		headerLayout.setId(ViewUtils.nextId());
		headerLayout.setBackgroundColor(0xff020a12);
		addView(headerLayout, p);
		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView tv = new TextView(getContext());
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		tv.setTextColor(Color.WHITE);
		tv.setText(getResources().getString(R.string.gywm));
		headerLayout.addView(tv, p);

		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		p.addRule(RelativeLayout.CENTER_VERTICAL);
		p.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_hover);
		// backClickListener is a field initializer, which Java runs after super() returns and
		// before this constructor reaches initLayout, so it is already non-null here.
		backButton.setOnClickListener(backClickListener);
		headerLayout.addView(backButton, p);

		p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		p.addRule(RelativeLayout.BELOW,headerLayout.getId());
		// The content fills the space below the header, pushed down by a further scaled margin of
		// 130.
		p.topMargin = ViewUtils.scaleToScreenWidth(130);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, p);


		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(150), ViewUtils.scaleToScreenWidth(150));
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		ImageView iv = new ImageView(context);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageResource(R.drawable.ic_launcher);
		contentLayout.addView(iv, lp);
		// tapping the icon more than five times opens the car key settings page
		iv.setOnClickListener(new View.OnClickListener() {
			private int clickCount = 0;
			@Override
			public void onClick(View v) {
				clickCount ++;
				// clickCount belongs to this listener object, so it builds up across taps with no
				// time limit: taps one to five do nothing, the sixth opens the page and resets the
				// count, and reaching the page again takes six more taps.
				if(clickCount > 5) {
					clickCount = 0;
					CarKeySettingPage2 page = new CarKeySettingPage2(getContext());
					// The new page receives the stored device info before MainLayout shows it.
					page.setDeviceInfo(ConfigStore.getDeviceInfo());
					MainLayout.getInstance().showPage(page);
				}
			}
		});

		lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = ViewUtils.scaleToScreenWidth(20);
		TextView version = new TextView(context);
		version.setText(ViewUtils.getVersionName(context));
		version.setTextColor(Color.GRAY);
		version.setTextSize(10);
		contentLayout.addView(version, lp);

		lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = ViewUtils.scaleToScreenWidth(10);
		TextView appName = new TextView(context);
		// The app name string is looked up through the R class of the com.tencent.bugly package,
		// not through this app's R.
		appName.setText(getResources().getString(com.tencent.bugly.R.string.app_name)+"");
		appName.setTextColor(Color.BLACK);
		appName.setTextSize(14);
		contentLayout.addView(appName, lp);

		lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = ViewUtils.scaleToScreenWidth(100);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(50);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(50);
		TextView copyright = new TextView(context);
		// The app name and the sgzzkkj string are joined with no separator.
		copyright.setText(getResources().getString(com.tencent.bugly.R.string.app_name)+getResources().getString(R.string.sgzzkkj));
		copyright.setTextColor(Color.GRAY);
		copyright.setTextSize(12);
		contentLayout.addView(copyright, lp);

		lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = ViewUtils.scaleToScreenWidth(200);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(25);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(25);

		TextView agree = new TextView(context);
		agree.setGravity(Gravity.CENTER);
		String text = getResources().getString(R.string.yhxyyyszc);
		String needClickText = getResources().getString(R.string.yhxy);
		// The yhxy phrase must occur inside the yhxyyyszc text, because indexOf returns -1
		// otherwise and setSpan rejects a negative start. For example, a phrase of length 4 found
		// at index 6 gives a span from 6 up to 10, end exclusive.
		int startPos = text.indexOf(needClickText);
		int endPos = needClickText.length() + startPos;
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// Tapping this span opens the agreement URL; updateDrawState draws the span in blue with
		// no underline.
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view){
				MainLayout.getInstance().openUrl(AppConstants.URL_AGREEMENT);
			} @Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
		}, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLUE);
		builder.setSpan(colorSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //设置文本颜色

		String privacyText = getResources().getString(R.string.yszc);
		// The same rule applies here: the yszc phrase must appear in the text.
		int privacyStartPos = text.indexOf(privacyText);
		int privacyEndPos = privacyText.length() + privacyStartPos;
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view){
				MainLayout.getInstance().openUrl(AppConstants.URL_PRIVATE);
			} @Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
		}, privacyStartPos, privacyEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(0xff333333);
		// Colours the text between the two links dark grey. The privacy phrase must come after the
		// agreement phrase, or the start would exceed the end and setSpan would throw.
		builder.setSpan(colorSpan2, endPos, privacyStartPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //设置文本颜色
		ForegroundColorSpan colorSpan3 = new ForegroundColorSpan(Color.BLUE);
		builder.setSpan(colorSpan3, privacyStartPos, privacyEndPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); //设置文本颜色
		agree.setText(builder);
		// Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
		agree.setMovementMethod(LinkMovementMethod.getInstance());
		agree.setLineSpacing(ViewUtils.scaleToScreenWidth(10), 1.0f);
		// Base colour for any text that no span covers.
		agree.setTextColor(0xff333333);
		agree.setTextSize(14);
		contentLayout.addView(agree, lp);

		lp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.topMargin = ViewUtils.scaleToScreenWidth(30);
		lp.leftMargin = ViewUtils.scaleToScreenWidth(25);
		lp.rightMargin = ViewUtils.scaleToScreenWidth(25);
		TextView copyright2 = new TextView(context);
		copyright2.setGravity(Gravity.CENTER);
		copyright2.setText(getResources().getString(R.string.gzzkkj));
		copyright2.setLineSpacing(ViewUtils.scaleToScreenWidth(10), 1.0f);
		copyright2.setTextColor(Color.GRAY);
		copyright2.setTextSize(12);
		contentLayout.addView(copyright2, lp);
	}

	/**
	 * No setup or release happens in these hooks; every view is built in the constructors.
	 */
	@Override
	public void onInit() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean handleBackPress() {
		// Returning false means this page does not consume the back press, key events or activity
		// results itself.
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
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

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view's context must be an Activity, or the cast throws; the press is then
			// handled by that activity's own back logic.
			if(backButton == v) {
				Activity act = (Activity) getContext();
				act.onBackPressed();
			}
		}
	};

}
