/*
 * Builds the dialog's views once, in the constructor: a centred box with a scrolling text area
 * above a fixed-height button bar, where the bar and both buttons start hidden. setTitleAndMessage
 * rebuilds only the children of the scrolling area. setPositiveButton and setNegativeButton each
 * store a listener and label their button. They then work out the divider and both buttons' corner
 * shapes again from which buttons are visible now. One click listener serves both buttons and
 * picks the stored listener by comparing the tapped view with the two button fields.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

/**
 * AlertDialog's rounded box with a title, a message and up to two buttons, shown as a page over a
 * dimmed backdrop. The buttons only call their listeners; the caller closes the page.
 */
public class AlertPage extends BasePage {

	/**
	 * Holds the title text, the message text and a bottom spacer; setTitleAndMessage empties and
	 * refills it on every call.
	 */
	private LinearLayout messageContainer;
	private RelativeLayout buttonBar;
	private View divider;
	private TextView positiveButton;
	private TextView negativeButton;
	/**
	 * Either listener may be null; a tap on that button then does nothing.
	 */
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;

	/**
	 * Both buttons share this listener and it tells them apart by identity. It must exist before
	 * createButton runs, which holds because field initialisers run before the constructor body.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == positiveButton) {
				if (positiveListener != null) {
					// The listener gets the page itself, not the tapped button, so it can close
					// the page.
					positiveListener.onClick(AlertPage.this);
				}
			} else if (v == negativeButton) {
				if (negativeListener != null) {
					negativeListener.onClick(AlertPage.this);
				}
			}
		}
	};

	public AlertPage(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		// This colour fills the whole page, so everything around the box forms the dimmed
		// backdrop.
		setBackgroundColor(0x60000000);
		// Same width as AlertDialog's box: 90 dp of backdrop on each side.
		int width = ViewUtils.getShortSide() - ViewUtils.scaleByDensity(180);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT);
		LinearLayout dialogBox = new LinearLayout(context);
		addView(dialogBox, params);
		dialogBox.setOrientation(LinearLayout.VERTICAL);
		// Taps inside the box stay in the box.
		dialogBox.setClickable(true);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFFFFFFFF);
		drawable.setCornerRadius(ViewUtils.scaleByDensity(12));
		dialogBox.setBackgroundDrawable(drawable);

		// The weight lets a long message shrink to a scrolling area so the buttons stay on screen.
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.weight = 1f;
		ScrollView scrollView = new ScrollView(context);
		dialogBox.addView(scrollView, params2);
		scrollView.setVerticalFadingEdgeEnabled(false);
		messageContainer = new LinearLayout(context);
		messageContainer.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(messageContainer);

		// Hidden until a button gets a non-empty label.
		params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(90));
		buttonBar = new RelativeLayout(context);
		dialogBox.addView(buttonBar, params2);
		buttonBar.setVisibility(View.GONE);

		LinearLayout buttons = new LinearLayout(context);
		buttonBar.addView(buttons, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The positive button is added first, so it takes the left half and the negative button
		// the right half; when only one is visible, its weight gives it the full width.
		positiveButton = createButton(context, buttons);
		negativeButton = createButton(context, buttons);

		View separator = new View(context);
		separator.setBackgroundColor(0xFFE6E6E6);
		// With no position rules, this 1-pixel line sits at the top of the bar, between the text
		// area and the buttons.
		buttonBar.addView(separator, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

		params = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
		// Centred to match the two equal-weight halves; setButton shows it only while both buttons
		// are visible.
		params.addRule(CENTER_HORIZONTAL);
		divider = new View(context);
		divider.setBackgroundColor(0xFFE6E6E6);
		buttonBar.addView(divider, params);
	}

	private TextView createButton(Context context, LinearLayout buttons) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.weight = 1f;
		TextView button = new TextView(context);
		buttons.addView(button, params);
		button.setGravity(Gravity.CENTER);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		button.setTextColor(0xFF333333);
		button.setOnClickListener(buttonClickListener);
		// Starts hidden; setButton shows it once it gets a non-empty label.
		button.setVisibility(View.GONE);
		return button;
	}

	/**
	 * Sizes are in dp and the gravities are Gravity values. An empty title or message is left
	 * out.
	 */
	public void setTitleAndMessage(String title, int titleSize, int titleGravity, String message, int messageSize, int messageGravity) {
		// Clears earlier texts, so a repeated call replaces them instead of adding to them.
		messageContainer.removeAllViews();
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasMessage = message != null && message.length() > 0;
		// With both present each gets a 60 dp top margin; a single one gets 80 dp.
		int topMargin = ViewUtils.scaleByDensity(hasTitle && hasMessage ? 60 : 80);
		if (hasTitle) {
			addText(title, titleSize, titleGravity, topMargin);
		}
		if (hasMessage) {
			addText(message, messageSize, messageGravity, topMargin);
		}
		// A spacer that keeps the last text 60 scaled units above the button bar, or above the
		// box's bottom edge when no button shows; it is added even when both texts are empty.
		View bottomMargin = new View(getContext());
		messageContainer.addView(bottomMargin, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(60)));
	}

	private void addText(String text, int size, int gravity, int topMargin) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.topMargin = topMargin;
		// Title and message share the same side margins, so their text lines up.
		param.leftMargin = ViewUtils.scaleByDensity(60);
		param.rightMargin = ViewUtils.scaleByDensity(60);
		TextView textView = new TextView(getContext());
		textView.setTextColor(0xFF333333);
		textView.setGravity(gravity);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		textView.setText(text);
		messageContainer.addView(textView, param);
	}

	public void setPositiveButton(String text, OnClickListener listener) {
		positiveListener = listener;
		setButton(positiveButton, text);
	}

	public void setNegativeButton(String text, OnClickListener listener) {
		negativeListener = listener;
		setButton(negativeButton, text);
	}

	private void setButton(TextView button, String text) {
		// A null or empty label leaves this button and the bar as they were; only the listener is
		// replaced.
		if (text != null && text.length() > 0) {
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			buttonBar.setVisibility(View.VISIBLE);
		}
		// Worked out again on every call, so the result does not depend on which setter ran first.
		boolean both = positiveButton.getVisibility() == View.VISIBLE && negativeButton.getVisibility() == View.VISIBLE;
		divider.setVisibility(both ? View.VISIBLE : View.GONE);
		// Positive sits on the left, negative on the right; each rounds only the bottom corners
		// on the box's edge.
		updateBackground(positiveButton, !both, true);
		updateBackground(negativeButton, true, !both);
	}

	private void updateBackground(TextView button, boolean roundRight, boolean roundLeft) {
		int r = ViewUtils.scaleByDensity(12);
		// GradientDrawable reads x/y radius pairs for top-left, top-right, bottom-right and
		// bottom-left; here only the bottom two pairs can be non-zero. Example: with both buttons
		// visible, the positive button gets roundRight false and roundLeft true, so
		// {0,0,0,0,0,0,r,r}.
		float[] radii = new float[] { 0, 0, 0, 0, roundRight ? r : 0, roundRight ? r : 0, roundLeft ? r : 0, roundLeft ? r : 0 };
		GradientDrawable normal = new GradientDrawable();
		normal.setColor(0xFFFFFFFF);
		normal.setCornerRadii(radii);
		GradientDrawable pressed = new GradientDrawable();
		pressed.setColor(0xFFF5F5F5);
		pressed.setCornerRadii(radii);
		// The normal and pressed shapes share the same radii, so the press highlight keeps the
		// box's rounded corner.
		button.setBackgroundDrawable(ViewUtils.createSelectorTwo(normal, pressed));
	}
}
