/*
 * Builds a centered, rounded white box inside a platform Dialog, with a scrollable area for text
 * or a custom view above a bar of up to two buttons. The outer class holds only the Dialog and
 * forwards almost every call to the inner DialogContentLayout, which owns the views, the button
 * listeners and their colors. Each text setter rebuilds the scroll area from scratch. Each button
 * setter shows the bar and redraws the button corners according to which buttons are visible. A
 * button click runs the caller's listener first and then, unless auto-dismiss is off, dismisses
 * the Dialog; the Dialog's dismiss callback forwards to dismissListener.
 */
package com.dorrodex.ctrls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.utils.ViewUtils;

public class AlertDialog {
	public AlertDialog(Context context) {
		init(context);
	}

	/**
	 * attrs and defStyle are not read; all three constructors build the same dialog.
	 */
	public AlertDialog(Context context, AttributeSet attrs) {
		init(context);
	}

	public AlertDialog(Context context, AttributeSet attrs, int defStyle) {
		init(context);
	}

	private Dialog dialog;
	private DialogContentLayout content;

	/**
	 * The window is as wide as ViewUtils.getShortSide(), centered horizontally, slightly
	 * translucent (alpha 0.97) and shown over a 0.7 dim. The visible box inside it is narrower and
	 * is sized in buildLayout.
	 */
	private void init(Context context) {
		dialog = new Dialog(context, R.style.dialog);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = ViewUtils.getShortSide();
		params.alpha = 0.97f;
		params.dimAmount = 0.7f;
		window.setAttributes(params);
		window.setGravity(Gravity.CENTER_HORIZONTAL);

		content = new DialogContentLayout(context);
		dialog.setContentView(content);

		// This one listener is installed permanently and reads dismissListener only when the
		// dialog is dismissed. So setOnDismissListener can be called or replaced at any time
		// before the dialog closes, and a null field simply does nothing.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
			}
		});
	}

	private DialogInterface.OnDismissListener dismissListener;

	public void setTitleAndMessage(String title, String message) {
		content.setTitleAndMessage(title, message);
	}

	public void setStyledText(CharSequence title, int titleSize, int titleAlign, CharSequence message, int messageSize, int messageAlign) {
		content.setStyledText(title, titleSize, titleAlign, message, messageSize, messageAlign);
	}

	public void setTextWithSize(CharSequence title, int titleSize, CharSequence message, int messageSize) {
		content.setTextWithSize(title, titleSize, message, messageSize);
	}

	public void setText(CharSequence title, CharSequence message) {
		content.setText(title, message);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

	public void setCancelableOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
	}

	public void setAutoDismiss(boolean b) {
		content.setAutoDismiss(b);
	}

	public void setCustomView(View view) {
		content.setCustomView(view);
	}

	public void setSize(int width, int height) {
		content.setSize(width, height);
	}

	/**
	 * The empty title sends the text through the message-only branch of setStyledText, which gives
	 * it the larger top margin of 80.
	 */
	public void setMessage(CharSequence string) {
		content.setText("", string);
	}

	/**
	 * The title size of 0 never reaches visible text, because an empty title is not added to the
	 * layout.
	 */
	public void setMessageWithSize(CharSequence string, int size) {
		content.setTextWithSize("", 0, string, size);
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		content.setPositiveButton(text, listener);
	}

	public void setPositiveButtonColors(int normalColor, int pressedColor) {
		content.setPositiveButtonColors(normalColor, pressedColor);
	}

	public void setPositiveTextColor(int color) {
		content.setPositiveTextColor(color);
	}

	public void setPositiveTextColorList(ColorStateList color) {
		content.setPositiveTextColorList(color);
	}

	public void setPositiveEnabled(boolean enabled) {
		content.setPositiveEnabled(enabled);
	}

	public void setPositiveTextColorIfVisible(int color) {
		content.setPositiveTextColorIfVisible(color);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	/**
	 * The listener is stored rather than given to the Dialog, because the Dialog's own dismiss
	 * listener is already the forwarder set in init.
	 */
	public void setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
		dismissListener = onDismissListener;
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		content.setNegativeButton(text, listener);
	}

	public void setNegativeButtonColors(int normalColor, int pressedColor) {
		content.setNegativeButtonColors(normalColor, pressedColor);
	}

	public void setNegativeTextColor(int color) {
		content.setNegativeTextColor(color);
	}

	public void setNegativeTextColorList(ColorStateList color) {
		content.setNegativeTextColorList(color);
	}

	public void setNegativeEnabled(boolean enabled) {
		content.setNegativeEnabled(enabled);
	}

	public void setNegativeTextColorIfVisible(int color) {
		content.setNegativeTextColorIfVisible(color);
	}

	/**
	 * Shows a message only, at size 14, centered, by way of the String path.
	 */
	public void setMessageString(String string) {
		content.setTitleAndMessage("", string);
	}

	public void setStyledStringText(String title, int titleSize, int titleAlign, String message, int messageSize, int messageAlign) {
		content.setStyledStringText(title, titleSize, titleAlign, message, messageSize, messageAlign);
	}

	public void setStringTextWithSize(String title, int titleSize, String message, int messageSize) {
		content.setStringTextWithSize(title, titleSize, message, messageSize);
	}

	/**
	 * A transparent root whose only direct child is dialogBox, centered. dialogBox stacks the
	 * scroll area above the button bar.
	 */
	private class DialogContentLayout extends RelativeLayout {
		public DialogContentLayout(Context context) {
			super(context);
			buildLayout(context);
		}

		private LinearLayout dialogBox;
		private ScrollView scrollView;
		private LinearLayout messageContainer;

		private RelativeLayout buttonBar;
		private View divider;

		private FrameLayout negativeButton;
		private TextView negativeText;
		private FrameLayout positiveButton;
		private TextView positiveText;

		private void buildLayout(Context context) {
			// The box is narrower than the window by ViewUtils.scaleByDensity(180), measured from
			// the same short side that init uses for the window width.
			int width = ViewUtils.getShortSide() - ViewUtils.scaleByDensity(180);
			this.setBackgroundColor(0);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);

			dialogBox = new LinearLayout(context);
			addView(dialogBox, params);

			dialogBox.setOrientation(LinearLayout.VERTICAL);

			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(0xFFFFFFFF);
			drawable.setCornerRadius(ViewUtils.scaleByDensity(12));
			dialogBox.setBackgroundDrawable(drawable);

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			scrollView = new ScrollView(context);
			dialogBox.addView(scrollView, params2);
			scrollView.setVerticalFadingEdgeEnabled(false);

			// The bar has a fixed density-scaled height of 90. It stays GONE until a button with a
			// non-empty title is set.
			params2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(90));

			buttonBar = new RelativeLayout(context);

			dialogBox.addView(buttonBar, params2);
			buttonBar.setMinimumHeight(ViewUtils.scaleByDensity(15));
			buttonBar.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params6.addRule(CENTER_IN_PARENT);
			// A LinearLayout is horizontal by default. Both buttons use width MATCH_PARENT with
			// weight 1, so two visible buttons split the width equally and a lone visible button
			// fills it. The positive button is added first, so it is on the left.
			LinearLayout mainButtonsLayout = new LinearLayout(context);
			buttonBar.addView(mainButtonsLayout, params6);

			GradientDrawable drawable2 = new GradientDrawable();
			drawable2.setCornerRadius(ViewUtils.scaleByDensity(12));
			drawable2.setColor(0xFFFFFFFF);

			GradientDrawable drawable3 = new GradientDrawable();
			drawable3.setCornerRadius(ViewUtils.scaleByDensity(12));
			drawable3.setColor(0xFFF5F5F5);

			LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params3.weight = 1f;
			positiveButton = new FrameLayout(context);
			mainButtonsLayout.addView(positiveButton, params3);
			positiveButton.setOnClickListener(buttonClickListener);
			positiveButton.setVisibility(View.GONE);

			FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			positiveText = new TextView(context);
			positiveButton.addView(positiveText, params4);
			positiveText.setGravity(Gravity.CENTER);

			positiveText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			positiveText.setTextColor(0xFF333333);
			positiveText.setText(getResources().getString(R.string.ok));

			params3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params3.weight = 1f;
			negativeButton = new FrameLayout(context);
			mainButtonsLayout.addView(negativeButton, params3);
			negativeButton.setOnClickListener(buttonClickListener);
			negativeButton.setVisibility(View.GONE);

			params4 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			negativeText = new TextView(context);
			negativeButton.addView(negativeText, params4);
			negativeText.setGravity(Gravity.CENTER);
			negativeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			negativeText.setTextColor(0xFF333333);
			negativeText.setText(getResources().getString(R.string.cancel));

			// With no rule, this 1-pixel line runs across the top of the bar, between the buttons
			// and the text above.
			params6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			View separator = new View(context);
			separator.setBackgroundColor(0xFFE6E6E6);
			buttonBar.addView(separator, params6);

			// A 1-pixel vertical line centered between the two halves. Setting a button copies the
			// other button's visibility onto it, so the line shows only when both buttons are set.
			params6 = new RelativeLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
			params6.addRule(CENTER_HORIZONTAL);
			divider = new View(context);
			divider.setBackgroundColor(0xFFE6E6E6);
			buttonBar.addView(divider, params6);

			// The container is the ScrollView's single child. All text and custom views go in
			// here, so long content scrolls while the button bar stays fixed.
			messageContainer = new LinearLayout(context);
			scrollView.addView(messageContainer);
			messageContainer.setOrientation(LinearLayout.VERTICAL);
		}

		// Rounds only the bottom corners that lie on the dialog's edge.
		private void updatePositiveBackground() {
			GradientDrawable drawable1 = new GradientDrawable();
			drawable1.setColor(positiveColor);
			GradientDrawable drawable2 = new GradientDrawable();
			drawable2.setColor(positivePressedColor);
			StateListDrawable drawable;

			int cornerRadius = ViewUtils.scaleByDensity(12);
			// The radii are four x/y pairs in the order top-left, top-right, bottom-right,
			// bottom-left. When a negative button is visible on the right, this left-hand button
			// rounds only the bottom-left pair (the last two entries). When it is alone, it rounds
			// both bottom pairs.
			if (negativeButton.getVisibility() == View.VISIBLE) {
				drawable1.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius });
				drawable2.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, cornerRadius, cornerRadius });
			} else {
				drawable1.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
				drawable2.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
			}
			// ViewUtils.createSelectorTwo combines the normal and pressed drawables. Fresh
			// drawables are built on each call, so new colors or visibility take effect.
			drawable = ViewUtils.createSelectorTwo(drawable1, drawable2);
			positiveButton.setBackgroundDrawable(drawable);
		}

		private void updateNegativeBackground() {
			GradientDrawable drawable1 = new GradientDrawable();
			drawable1.setColor(negativeColor);
			GradientDrawable drawable2 = new GradientDrawable();
			drawable2.setColor(negativePressedColor);
			StateListDrawable drawable;
			int cornerRadius = ViewUtils.scaleByDensity(12);
			// This mirrors updatePositiveBackground: next to a visible positive button, this
			// right-hand button rounds only the bottom-right pair (entries 4 and 5).
			if (positiveButton.getVisibility() == View.VISIBLE) {
				drawable1.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0 });
				drawable2.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, 0, 0 });
			} else {
				drawable1.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
				drawable2.setCornerRadii(new float[] { 0, 0, 0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius });
			}
			drawable = ViewUtils.createSelectorTwo(drawable1, drawable2);
			negativeButton.setBackgroundDrawable(drawable);

		}

		public void setTitleAndMessage(String title, String message) {
			setStringTextWithSize(title, 18, message, 14);
		}

		/**
		 * The container is cleared first, so each call replaces any earlier text or custom view. A
		 * non-empty title and message give the title, then the message, each with a top margin of
		 * 60. If only one of them is non-empty, it gets a top margin of 80. If both are empty,
		 * only the spacer is added.
		 */
		public void setStyledText(CharSequence title, int titleSize, int titleAlign, CharSequence message, int messageSize, int messageAlign) {
			messageContainer.removeAllViews();
			TextView titleText = new TextView(getContext());
			titleText.setTextColor(0xFF333333);
			titleText.setGravity(titleAlign);
			// The sizes are in dp, and the align arguments are Gravity values.
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
			TextView messageText = new TextView(getContext());
			messageText.setTextColor(0xFF333333);
			messageText.setGravity(messageAlign);
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageSize);

			LinearLayout.LayoutParams param;
			if (title != null && title.length() > 0 && message != null && message.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(60);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				titleText.setText(title);
				messageContainer.addView(titleText, param);

				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(60);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				messageText.setText(message);
				messageContainer.addView(messageText, param);
			} else if (title != null && title.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(80);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				titleText.setText(title);
				messageContainer.addView(titleText, param);
			} else if (message != null && message.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(80);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				messageText.setText(message);
				messageContainer.addView(messageText, param);
			}
			// The blank view, 60 high, is added in every case and pads the space below the text
			// inside the scroll area.
			View bottomMargin = new View(getContext());
			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(60));
			messageContainer.addView(bottomMargin, param);
		}

		public void setTextWithSize(CharSequence title, int titleSize, CharSequence message, int messageSize) {
			setStyledText(title, titleSize, Gravity.CENTER_HORIZONTAL, message, messageSize, Gravity.CENTER_HORIZONTAL);
		}

		public void setText(CharSequence title, CharSequence message) {
			setTextWithSize(title, 18, message, 14);
		}

		/**
		 * Defaults to true, so a button tap closes the dialog unless setAutoDismiss(false) has
		 * been called; the listener runs in both cases.
		 */
		private boolean autoDismiss = true;

		public void setAutoDismiss(boolean b) {
			autoDismiss = b;
		}

		public void setCustomView(View view) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			setCustomViewWithParams(view, param);
		}

		/**
		 * removeAllViews also removes the text and the bottom spacer, so a custom view replaces
		 * the text entirely. A later text setter removes the custom view in the same way.
		 */
		public void setCustomViewWithParams(View view, LinearLayout.LayoutParams param) {
			messageContainer.removeAllViews();
			messageContainer.addView(view, param);
		}

		/**
		 * This overwrites the box size set in buildLayout with raw values, so either pixel sizes
		 * or the LayoutParams constants MATCH_PARENT and WRAP_CONTENT can be passed.
		 */
		public void setSize(int width, int height) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dialogBox.getLayoutParams();
			params.width = width;
			params.height = height;
			dialogBox.setLayoutParams(params);
			dialogBox.invalidate();
		}

		private OnClickListener positiveListener, negativeListener;

		/**
		 * The listener receives this content layout as its view, not the tapped button. It runs
		 * before dismissal, so the dialog is still showing while it runs. Here dismiss() resolves
		 * to the outer AlertDialog.dismiss, which ends in the forwarded dismiss callback.
		 */
		private OnClickListener buttonClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == positiveButton) {
					if (positiveListener != null) {
						positiveListener.onClick(DialogContentLayout.this);
					}
					if (autoDismiss) {
						dismiss();
					}
				} else if (v == negativeButton) {
					if (negativeListener != null) {
						negativeListener.onClick(DialogContentLayout.this);
					}
					if (autoDismiss) {
						dismiss();
					}
				}
			}

		};

		/**
		 * The listener is stored even when the title is empty. A non-empty title shows the bar and
		 * this button, then redraws this button, and the negative button too if it is visible,
		 * because each button's corners depend on whether the other is visible. An empty title
		 * hides the bar only when the negative button is not showing.
		 */
		public void setPositiveButton(String title, OnClickListener listener) {
			positiveListener = listener;
			if (title != null && title.length() > 0) {
				buttonBar.setVisibility(View.VISIBLE);
				positiveButton.setVisibility(View.VISIBLE);
				positiveText.setText(title);
				divider.setVisibility(negativeButton.getVisibility());
				updatePositiveBackground();
				if (negativeButton.getVisibility() == View.VISIBLE) {
					updateNegativeBackground();
				}
			} else {
				if (negativeButton.getVisibility() != View.VISIBLE) {
					buttonBar.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * By default both buttons are white with a light grey pressed state; the color setters
		 * below change these values and redraw.
		 */
		private int negativeColor = 0xFFFFFFFF;
		private int negativePressedColor = 0xFFF5F5F5;
		private int positiveColor = 0xFFFFFFFF;
		private int positivePressedColor = 0xFFF5F5F5;

		/**
		 * Both backgrounds are rebuilt, and a button that is still GONE gets its background too.
		 */
		public void setPositiveButtonColors(int normalColor, int pressedColor) {
			positiveColor = normalColor;
			positivePressedColor = pressedColor;
			updatePositiveBackground();
			updateNegativeBackground();
		}

		public void setPositiveTextColor(int color) {
			positiveText.setTextColor(color);
		}

		public void setPositiveTextColorList(ColorStateList color) {
			positiveText.setTextColor(color);
		}

		/**
		 * Disabling sets the text to grey (0xFFAAAAAA). Enabling sets the default dark grey, which
		 * replaces any color set by setPositiveTextColor.
		 */
		public void setPositiveEnabled(boolean enabled) {
			if (positiveButton != null) {
				positiveButton.setEnabled(enabled);
				positiveText.setTextColor(enabled ? 0xFF333333 : 0xFFAAAAAA);
			}

		}

		public void setPositiveTextColorIfVisible(int color) {
			if (positiveButton != null) {
				positiveText.setTextColor(color);
			}
		}

		/**
		 * Follows the same rules as setPositiveButton, mirrored for the right-hand button.
		 */
		public void setNegativeButton(String title, OnClickListener listener) {
			negativeListener = listener;
			if (title != null && title.length() > 0) {
				buttonBar.setVisibility(View.VISIBLE);
				negativeButton.setVisibility(View.VISIBLE);
				negativeText.setText(title);
				divider.setVisibility(positiveButton.getVisibility());
				updateNegativeBackground();
				if (positiveButton.getVisibility() == View.VISIBLE) {
					updatePositiveBackground();
				}
			} else {
				if (positiveButton.getVisibility() != View.VISIBLE) {
					buttonBar.setVisibility(View.GONE);
				}
			}
		}

		public void setNegativeButtonColors(int normalColor, int pressedColor) {
			negativeColor = normalColor;
			negativePressedColor = pressedColor;
			updateNegativeBackground();
			updatePositiveBackground();
		}

		public void setNegativeTextColor(int color) {
			negativeText.setTextColor(color);
		}

		public void setNegativeTextColorList(ColorStateList color) {
			negativeText.setTextColor(color);
		}

		public void setNegativeEnabled(boolean enabled) {
			if (negativeButton != null) {
				negativeButton.setEnabled(enabled);
				negativeText.setTextColor(enabled ? 0xFF333333 : 0xFFAAAAAA);
			}
		}

		public void setNegativeTextColorIfVisible(int color) {
			if (negativeButton != null) {
				negativeText.setTextColor(color);
			}
		}

		/**
		 * Uses the same layout rules and margins as setStyledText, but takes String arguments
		 * instead of CharSequence.
		 */
		public void setStyledStringText(String title, int titleSize, int titleAlign, String message, int messageSize, int messageAlign) {
			messageContainer.removeAllViews();
			TextView titleText = new TextView(getContext());
			titleText.setTextColor(0xFF333333);
			titleText.setGravity(titleAlign);
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleSize);
			TextView messageText = new TextView(getContext());
			messageText.setTextColor(0xFF333333);
			messageText.setGravity(messageAlign);
			messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, messageSize);

			LinearLayout.LayoutParams param;
			if (title != null && title.length() > 0 && message != null && message.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(60);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				titleText.setText(title);
				messageContainer.addView(titleText, param);

				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(60);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				messageText.setText(message);
				messageContainer.addView(messageText, param);
			} else if (title != null && title.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(80);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				titleText.setText(title);
				messageContainer.addView(titleText, param);
			} else if (message != null && message.length() > 0) {
				param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param.topMargin = ViewUtils.scaleByDensity(80);
				param.leftMargin = ViewUtils.scaleByDensity(60);
				param.rightMargin = ViewUtils.scaleByDensity(60);
				messageText.setText(message);
				messageContainer.addView(messageText, param);
			}
			View bottomMargin = new View(getContext());
			param = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleByDensity(60));
			messageContainer.addView(bottomMargin, param);
		}

		/**
		 * Centers both lines horizontally; setTitleAndMessage reaches this method with sizes 18
		 * and 14.
		 */
		public void setStringTextWithSize(String title, int titleSize, String message, int messageSize) {
			setStyledStringText(title, titleSize, Gravity.CENTER_HORIZONTAL, message, messageSize, Gravity.CENTER_HORIZONTAL);
		}
	}
}
