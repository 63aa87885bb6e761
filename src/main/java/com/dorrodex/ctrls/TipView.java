/*
 * Builds its children once, in the constructor: an indeterminate ProgressBar on top and a TextView
 * below, both centred horizontally in a vertical layout. setText changes only that TextView.
 * Corner radius, spinner size and spacing go through ViewUtils.scaleToScreenWidth, so they follow
 * the screen width, while the text size is a fixed 14 dip.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrodex.utils.ViewUtils;

/**
 * Loading box: a spinning ProgressBar over a line of text, centred on a rounded, dark,
 * see-through background. The caller sizes it and shows or hides the overlay that holds it.
 */
public class TipView extends LinearLayout {

    private TextView textView;

    public TipView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xcc000000);
        background.setCornerRadius(ViewUtils.scaleToScreenWidth(16));
        setBackgroundDrawable(background);

        LayoutParams layoutParams1 = new LayoutParams(ViewUtils.scaleToScreenWidth(64), ViewUtils.scaleToScreenWidth(64));
        layoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // The spinner is a square of 64 scaled units; being indeterminate, it spins without any
        // progress value.
        addView(progressBar, layoutParams1);

        LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams2.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams2.topMargin = ViewUtils.scaleToScreenWidth(20);
        // Side margins keep the text away from the rounded edges; a long line wraps inside them
        // when the caller's width is too small for it.
        layoutParams2.leftMargin = layoutParams2.rightMargin = ViewUtils.scaleToScreenWidth(15);
        textView = new TextView(context);
        textView.setTextColor(0xffffffff);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(textView, layoutParams2);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
