/*
 * Button made of an outer horizontal layout holding one inner container with an icon and a text
 * view. The order of the two and the container's orientation can be changed. Pressed and normal
 * looks are kept in fields and swapped by dispatchTouchEvent: down shows the pressed bitmap or
 * drawable, background and text color, and up or cancel shows the normal ones. Bitmaps take
 * precedence over drawables, and -1 or 0 marks a background or text color as unset.
 * setIconPosition rebuilds both child views, so call it before the methods that style them.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// 一个带图标和文字的按钮，图标和文字的位置可以自由安排
public class IconButton extends LinearLayout
{
    /**
     * Receives orientation changes; its two children are the icon and the text, in display order.
     */
    private LinearLayout container;
    protected ImageView iconView;           // 图标
    private TextView textView;             // 文字
    private Bitmap normalBitmap = null;
    private Bitmap pressedBitmap = null;
    private Drawable normalDrawable = null;
    private Drawable pressedDrawable = null;

    /**
     * -1 means the background is left unchanged on touch.
     */
    private int pressedBackgroundColor = -1;
    private int normalBackgroundColor = -1;
    /**
     * 0 means the text color is left unchanged on touch.
     */
    private int pressedTextColor = 0;
    private int normalTextColor = 0;

    // 初始化界面
    private void initViews(Context context)
    {
        // 中间层
        LinearLayout.LayoutParams centerViewLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        centerViewLayout.gravity = Gravity.CENTER;
        container = new LinearLayout(context);
        addView(container, centerViewLayout);
        // An orientation attribute from a layout file was kept on this layout (see setOrientation),
        // so the container takes it and this layout goes back to horizontal.
        container.setOrientation(getOrientation());
        super.setOrientation(HORIZONTAL);

        // 图标
        LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconViewLayout.gravity = Gravity.CENTER;
        iconView = new ImageView(context);
        container.addView(iconView, iconViewLayout);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // 文字
        LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewLayout.gravity = Gravity.CENTER;
        textView = new TextView(context);
        container.addView(textView, textViewLayout);
        // Multi-line here; setIconPosition switches the new text view to a single line.
        textView.setSingleLine(false);
        textView.setGravity(Gravity.CENTER);
    }


    // 显示图片资源
    public void setDrawables(Drawable normal, Drawable pressed)
    {
        // Drawables are used only when no bitmap is stored. Setting them does not clear stored
        // bitmaps, which keep taking precedence on touch.
        normalDrawable = normal;
        pressedDrawable = pressed;
        iconView.setImageDrawable(normal);
    }

    public void setBitmapResources(int normalResId, int pressedResId)
    {
        // Decodes both resources on each call and keeps the bitmaps for the press swap.
        normalBitmap = BitmapFactory.decodeResource(getResources(), normalResId);
        pressedBitmap = BitmapFactory.decodeResource(getResources(), pressedResId);
        iconView.setImageBitmap(normalBitmap);
    }

    public void setBitmaps(Bitmap normal, Bitmap pressed)
    {
        normalBitmap = normal;
        pressedBitmap = pressed;
        iconView.setImageBitmap(normal);
    }

    // 当图标为图像的的时候事件处理控制
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A stored bitmap takes precedence; the drawable is used only when the bitmap is null.
            if (pressedBitmap != null)
            {
                iconView.setImageBitmap(pressedBitmap);
            }
            else if (pressedDrawable != null)
            {
                iconView.setImageDrawable(pressedDrawable);
            }
            if (pressedBackgroundColor != -1)
            {
                setBackgroundColor(pressedBackgroundColor);
            }
            if (pressedTextColor != 0)
            {
                textView.setTextColor(pressedTextColor);
            }
        }
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
        {
            if (normalBitmap != null)
            {
                iconView.setImageBitmap(normalBitmap);
            }
            else if (normalDrawable != null)
            {
                iconView.setImageDrawable(normalDrawable);
            }
            if (normalBackgroundColor != -1)
            {
                setBackgroundColor(normalBackgroundColor);
            }
            if (normalTextColor != 0)
            {
                textView.setTextColor(normalTextColor);
            }
        }
        // The event goes to this layout's own onTouchEvent rather than being dispatched to the
        // icon and text views.
        return super.onTouchEvent(ev);
    }

    /**
     * Arguments come pressed first, then normal, the reverse of setTextColors. The normal
     * background is not applied until the first up or cancel.
     */
    public void setBackgroundColors(int pressedColor, int normalColor)
    {
        pressedBackgroundColor = pressedColor;
        normalBackgroundColor = normalColor;
    }

    public void setTextColors(int normalColor, int pressedColor)
    {
        // The normal color is shown at once; the pressed one waits for a touch.
        textView.setTextColor(normalColor);
        pressedTextColor = pressedColor;
        normalTextColor = normalColor;
    }

    public void setTextSizeWithUnit(int unit, int value)        // unit，单位分别为：TypedValue.COMPLEX_UNIT_PX， COMPLEX_UNIT_DIP，COMPLEX_UNIT_SP
    {
        textView.setTextSize(unit, value);
    }

    // 一般初始化函数
    public IconButton(Context context)
    {
        super(context);

        initViews(context);
    }
    public IconButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initViews(context);
    }

    // 得到文字
    public String getText()
    {
        return textView.getText().toString();
    }

    // 设置图标的左边距
    public void setIconMarginLeft(int value)
    {
        LinearLayout.LayoutParams lp = (LayoutParams) iconView.getLayoutParams();
        lp.leftMargin = value;
        iconView.setLayoutParams(lp);
        iconView.invalidate();
    }

    // 设置图标和文字间的位置，iconFirst为true：图标在左，文字在右；iconFirst为false：文字在左，图标在右
    public void setIconPosition(boolean iconFirst)
    {
        // Both views are recreated, so any text, image, size, margin, typeface or color set on the
        // old ones is lost. Stored bitmaps and drawables stay in the fields and reappear only on
        // the next touch.
        container.removeAllViews();
        if (iconFirst)
        {
            // 图标
            LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconViewLayout.gravity = Gravity.CENTER;
            iconView = new ImageView(getContext());
            container.addView(iconView, iconViewLayout);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // 文字
            LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textViewLayout.gravity = Gravity.CENTER;
            textView = new TextView(getContext());
            container.addView(textView, textViewLayout);
        }
        else
        {
            // 文字
            LinearLayout.LayoutParams textViewLayout = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textViewLayout.gravity = Gravity.CENTER;
            textView = new TextView(getContext());
            container.addView(textView, textViewLayout);
            // 图标
            LinearLayout.LayoutParams iconViewLayout = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconViewLayout.gravity = Gravity.CENTER;
            iconView = new ImageView(getContext());
            container.addView(iconView, iconViewLayout);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        // Both branches end with single-line text, unlike the multi-line text that initViews sets.
        textView.setSingleLine();
    }

    // 设置图标的大小
    public void setIconSize(int value)
    {
        // Replaces the icon's layout params, so a left margin from setIconMarginLeft is dropped;
        // FIT_XY stretches the image to the square.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(value, value);
        lp.gravity = Gravity.CENTER;
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.setLayoutParams(lp);
    }

    // 设置图标和文字间的排列方向
    @Override
    public  void setOrientation(int value)
    {
        // Applies to the icon/text container, not to this outer layout. The super constructor calls
        // this for a layout file's orientation attribute before the container exists; initViews
        // then passes the value on.
        if (container == null)
            super.setOrientation(value);
        else
            container.setOrientation(value);
    }

    // 设置空白间距
    public void setSpace(int value)
    {
        // Child 1 is the second view in display order, so the gap is its margin from the first.
        // Both children must exist.
        View v = container.getChildAt(1);
        LinearLayout.LayoutParams lp = (LayoutParams)v.getLayoutParams();
        // The margin side follows the container's orientation: left when horizontal, top when
        // vertical.
        if (container.getOrientation() == LinearLayout.HORIZONTAL)
        {
            lp.leftMargin = value;
        }
        else if (container.getOrientation() == LinearLayout.VERTICAL)
        {
            lp.topMargin = value;
        }
        v.setLayoutParams(lp);
    }

    // 设置文字
    public void setText(String text)
    {
        this.textView.setText(text);
    }

    // 设置文字颜色
    public void setTextColor(int color)
    {
        textView.setTextColor(color);
    }

    // 设置文字颜色
    public void setTextColor(ColorStateList colors)
    {
        textView.setTextColor(colors);
    }

    // 设置文字的位置
    public void setTextGravity(int value)
    {
        textView.setGravity(value);
    }

    // 设置文字的左边距
    public void setTextMarginLeft(int value)
    {
        LinearLayout.LayoutParams lp = (LayoutParams) textView.getLayoutParams();
        lp.leftMargin = value;
        textView.setLayoutParams(lp);
        textView.invalidate();
    }

    // 设置文字的上边距
    public void setTextMarginTop(int value)
    {
        LinearLayout.LayoutParams lp = (LayoutParams) textView.getLayoutParams();
        lp.topMargin = value;
        textView.setLayoutParams(lp);
        textView.invalidate();
    }

    // 设置文字大小
    public void setTextSize(int size)
    {
        // TextView interprets this size in scaled pixels (sp).
        textView.setTextSize(size);
    }

    // 设置文字字体
    public void setTypeface(Typeface typeface)
    {
        textView.setTypeface(typeface);
    }
};
