/*
 * Shows a white promotional strip: a line of info text with an optional action button, a close
 * button at the left, and a thin grey line along the bottom. Each constructor builds the views
 * once, and setData then decides whether the strip is visible and fills in its text. Clicking
 * either button adds a flag under a key built from the id, saves ConfigStore and hides the strip;
 * the action button also opens the stored URL. clickKey and linkUrl are set only by setData, and
 * the click handler reads both.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.ConfigStore;
import com.dorrodex.bluecarkey.R;
import com.dorrodex.utils.ViewUtils;

public class AdvBar extends RelativeLayout {
	public AdvBar(Context context) {
		super(context);
		buildViews(context);
	}

	public AdvBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildViews(context);
	}

	public AdvBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildViews(context);
	}

	private String clickKey;
	private TextView infoText;
	private TextView actionButton;
	private ImageButton closeButton;
	private String linkUrl;

	/**
	 * The centered container gets margins of 80 on the left and 50 on the right. The close button
	 * has no horizontal rule, so it sits at the left edge, in the space the left margin leaves
	 * free.
	 */
	private void buildViews(Context context) {
		setBackgroundColor(0xFFFFFFFF);
		RelativeLayout buttonsLayout;
		LayoutParams param;

		param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param.leftMargin = ViewUtils.scaleByDensity(80);
		param.rightMargin = ViewUtils.scaleByDensity(50);
		param.addRule(CENTER_VERTICAL);
		buttonsLayout = new RelativeLayout(context);
		addView(buttonsLayout, param);

		param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		param.addRule(CENTER_IN_PARENT);
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonsLayout.addView(linearLayout, param);

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param2.gravity = Gravity.CENTER_VERTICAL;
		infoText = new TextView(context);
		infoText.setTextSize(11);
		infoText.setTextColor(0xFF666666);
		linearLayout.addView(infoText, param2);

		param2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param2.gravity = Gravity.CENTER_VERTICAL;
		param2.leftMargin = ViewUtils.scaleByDensity(20);
		actionButton = new TextView(context);
		actionButton.setPadding(ViewUtils.scaleByDensity(10), ViewUtils.scaleByDensity(8), ViewUtils.scaleByDensity(10), ViewUtils.scaleByDensity(8));
		GradientDrawable actionBackground = new GradientDrawable();
		actionBackground.setColor(0xFFFFD05E);
		actionBackground.setCornerRadius(ViewUtils.scaleByDensity(5));
		actionButton.setBackground(actionBackground);
		actionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
		actionButton.setTextColor(0xFFFFFFFF);
		actionButton.setText("重试");
		linearLayout.addView(actionButton, param2);
		// clickListener is a field initializer. Java runs it after super() returns and before the
		// constructor body calls buildViews, so it is already non-null here.
		actionButton.setOnClickListener(clickListener);
		// The button stays hidden until setData receives a non-empty buttonText; the fixed label
		// set above is only a default.
		actionButton.setVisibility(View.GONE);

		param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		param.addRule(CENTER_VERTICAL);
		param.leftMargin = ViewUtils.scaleByDensity(10);
		closeButton = new ImageButton(context);
		closeButton.setBitmapResources(R.drawable.advbar_closebtn_normal, R.drawable.advbar_closebtn_normal);
		addView(closeButton, param);
		closeButton.setOnClickListener(clickListener);

		// A height of 1 is in raw pixels, unlike the density-scaled margins, so this draws a
		// hairline along the bottom edge.
		param = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		param.addRule(ALIGN_PARENT_BOTTOM);
		View separator = new View(context);
		separator.setBackgroundColor(0xFFE8E8E8);
		addView(separator, param);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag is added and saved before the branch, so a tap on either button is recorded
			// against the key that setData checks.
			ConfigStore.addFlag(clickKey);
			ConfigStore.save(AdvBar.this.getContext());
			if (v == actionButton) {
				AdvBar.this.setVisibility(View.GONE);
				ViewUtils.openUrl(AdvBar.this.getContext(), linkUrl);
			} else if (v == closeButton) {
				AdvBar.this.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * An id of "42" gives the key "advbar_clicked_42". The strip is hidden if id, infoString or
	 * url is null or empty, or if ConfigStore.isFlagUnset reports the key as already set.
	 * Otherwise it is shown, and a null or empty buttonText hides the action button.
	 */
	public void setData(String id, String infoString, String buttonText, String url) {
		linkUrl = url;
		clickKey = "advbar_clicked_" + id;
		if (TextUtils.isEmpty(id) || TextUtils.isEmpty(infoString) || TextUtils.isEmpty(linkUrl) || !ConfigStore.isFlagUnset(clickKey)) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
			if (buttonText != null && buttonText.length() > 0) {
				actionButton.setText(buttonText);
				actionButton.setVisibility(View.VISIBLE);
			} else {
				actionButton.setVisibility(View.GONE);
			}
			infoText.setText(infoString);
		}
	}
}
