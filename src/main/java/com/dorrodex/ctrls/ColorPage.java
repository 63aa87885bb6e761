/*
 * Shows a modal color picker over a translucent backdrop: a white rounded panel with a title bar
 * and a grid of 5 rows of 6 color swatches. showColors stores the caller's palette and listener.
 * buildSwatches then rebuilds the grid, reusing palette entries in a cycle when there are fewer
 * than 30, and showColors marks one swatch selected. Tapping a swatch reports its color to the
 * select listener. Tapping the backdrop, when allowed, triggers the activity's back press, and
 * handleBackPress reports cancellation before deferring to BasePage. The index accessors address
 * swatches row by row and find nothing until showColors has built the grid.
 */
package com.dorrodex.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class ColorPage extends BasePage
{
    // 选择颜色的回调函数
    public interface ColorSelectListener
    {
        /**
         * Receives the tapped swatch's stored color, which is 0 for a "none" swatch.
         */
        public void onColorSelected(int color);
    }

    // 取消的回调函数
    public interface CancelListener
    {
        /**
         * Receives this page; it is called from handleBackPress.
         */
        public void onCancel(View page);
    };

    // 单个颜色色块View
    private class ColorSwatch extends RelativeLayout
    {
        private TextView label;         // 颜色为无色时，显示该标签
        /**
         * Starts at 0 and is only replaced by setColor.
         */
        private int color;

        public ColorSwatch(Context context)
        {
            super(context);
            init(context);
        }
        public ColorSwatch(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init(context);
        }

        private void init(Context context)
        {
            RelativeLayout.LayoutParams labelLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
            labelLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
            // 字符显示
            label = new TextView(context);
            label.setText("无");
            label.setTextColor(0xff333333);
            label.setTextSize(12);
            addView(label, labelLayout);
            label.setVisibility(View.GONE);

            // init runs from the constructor, so color is still 0 here and this paints the swatch
            // transparent; setColor supplies the real fill.
            setBackgroundColor(color);
            setClickable(true);
        }

        // 得到实际填充的颜色
        public int getColor()
        {
            return this.color;
        }

        // 设置填充的颜色
        public void setColor(int value)
        {
            this.color = value;
            // 颜色值为0时，归属“无颜色”按钮
            if (value == 0)
            {
                this.setBackgroundColor(0x00000000);
                GradientDrawable d = new GradientDrawable();
                d.setStroke(ViewUtils.scaleToScreenWidth(1), 0xff999999);
                d.setColor(0);
                // This drawable replaces the plain transparent color set just above, so the
                // outline is what shows.
                this.setBackground(d);

                label.setVisibility(View.VISIBLE);
            }
            // 否则，归属各个色块
            else
            {
                this.setBackgroundColor(value);
            }
        }
    };
    // 是否能通过点击边框之外区域关闭对话框
    private boolean canceledOnTouchOutside = true;

    private TextView titleView;
    private LinearLayout swatchRows;
    /**
     * Palette copied in by showColors. buildSwatches takes each index modulo its size, so it must
     * hold at least one entry when a build runs.
     */
    private ArrayList<Integer> colors = new ArrayList<>();
    private ColorSelectListener selectListener;
    private CancelListener cancelListener;

    /**
     * Clears and recreates the whole grid on each call. The 530-unit width the panel reserves for
     * the rows equals six 80-unit swatches plus five 10-unit gaps.
     */
    private void buildSwatches()        // 构建色块，即开始显示颜色
    {
        swatchRows.removeAllViews();
        // 固定创建5行6列的色块，颜色不足时循环使用
        for (int row = 0; row < 5; row++)
        {
            // 创建每一行
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (row > 0)
                rowLayout.topMargin = ViewUtils.scaleToScreenWidth(10);
            LinearLayout rowView = new LinearLayout(getContext());
            swatchRows.addView(rowView, rowLayout);

            for (int col = 0; col < 6; col++)
            {
                // 创建每一列
                LinearLayout.LayoutParams swatchLayout = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(80), ViewUtils.scaleToScreenWidth(80));
                // Grid position n = row*6+col takes palette entry n mod size. With 4 colors, the
                // first swatch of the second row (n = 6) gets entry 2.
                int which = (row*6+col) % colors.size();
                if (col > 0)
                    swatchLayout.leftMargin = ViewUtils.scaleToScreenWidth(10);
                ColorSwatch swatch = new ColorSwatch(getContext());
                swatch.setColor(colors.get(which));
                // The id is the palette index, not the grid position, so with fewer than 30 colors
                // several swatches share an id.
                swatch.setId(which);
                swatch.setOnClickListener(swatchClickListener);
                rowView.addView(swatch, swatchLayout);
            }
        }
    }

    /**
     * One listener is shared by every swatch; the cast holds because it is attached only to
     * ColorSwatch views. The page is not closed here.
     */
    private OnClickListener swatchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // 选中颜色
            ColorSwatch v = (ColorSwatch)view;
            if (selectListener != null)
                selectListener.onColorSelected(v.getColor());
        }
    };


    @Override
    public boolean handleBackPress()
    {
        // Cancellation is reported first, with this page as the argument, and then BasePage
        // handles the press.
        if (cancelListener != null)
            cancelListener.onCancel(this);
        return super.handleBackPress();
    }

    // 得到指定索引的颜色值
    public int getColorAt(int index)
    {
        // The bound is rows times 6: 0 before showColors and 30 after. Early or too-large indexes
        // therefore return 0, the same value as a "none" swatch.
        if (index < swatchRows.getChildCount() * 6)
        {
            ColorSwatch swatch = swatchAt(index);
            return swatch.getColor();
        }
        return 0;
    }

    // The swatch at index, counted row by row through the rows of 6 that buildSwatches makes.
    private ColorSwatch swatchAt(int index)
    {
        // Row is index / 6 and column is index % 6; index 13 gives row 2, column 1.
        return (ColorSwatch)((LinearLayout)swatchRows.getChildAt(index / 6)).getChildAt(index % 6);
    }

    // 得到指定索引的Tag对象
    public Object getTagAt(int index)
    {
        // Tags are stored on the swatch views, so every rebuild by showColors discards them; set
        // tags after showing colors.
        if (index < swatchRows.getChildCount() * 6)
        {
            ColorSwatch swatch = swatchAt(index);
            return swatch.getTag();
        }
        return null;
    }

    // 设置指定索引的Tag对象
    public void setTagAt(int index, Object value)
    {
        // Indexes past the grid are ignored without notice.
        if (index < swatchRows.getChildCount() * 6)
        {
            ColorSwatch swatch = swatchAt(index);
            swatch.setTag(value);
        }
    }

    // 以对话框形式显示，列出所有颜色色块
    public void showColors(int[] colors, int checkColorIndex, ColorSelectListener listener)
    {
        // The listener and palette replace any earlier ones.
        this.selectListener = listener;
        this.colors.clear();
        for (int color : colors)
            this.colors.add(color);
        // 绘制颜色色块
        buildSwatches();
        // 选中指定颜色
        int swatchCount = swatchRows.getChildCount() * 6;
        // checkColorIndex is a grid position in 0..29; any other value selects nothing. The loop
        // stops at that one position, so it acts as a range check.
        for (int i = 0; i < swatchCount; i++)
        {
            if (i == checkColorIndex)
            {
                ColorSwatch v = swatchAt(i);
                v.setSelected(true);
                break;
            }
        }
    }

    // 设置是否能通过点击边框之外区域关闭对话框
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside)
    {
        // The backdrop listener reads this at tap time, so it can be changed while the page is
        // showing.
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    // 设置页面取消消息回调函数
    public void setOnCancelListener(CancelListener listener)
    {
        this.cancelListener = listener;
    }

    // 设置标题
    public void setTitle(String s)
    {
        // titleView exists from construction on, so the title can be set before or after
        // showColors.
        titleView.setText(s);
    }

    public ColorPage(Context context)
    {
        super(context);
        init(context);
    }
    public ColorPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    public ColorPage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        initViews(context);
    }
    private void initViews(Context context)
    {
        // 背景半透明
        this.setBackgroundColor(0x60000000);

        // 点击空白处，对话框消失
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canceledOnTouchOutside)
                {
                    // The cast requires the page to be built with an Activity context. The close
                    // goes through the activity's own back handling.
                    Activity activity = (Activity)getContext();
                    activity.onBackPressed();
                }
            }
        };
        this.setOnClickListener(l);

        // 对话框框体
        RelativeLayout.LayoutParams baseLayout = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(570), RelativeLayout.LayoutParams.WRAP_CONTENT);
        baseLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        LinearLayout base = new LinearLayout(context);
        this.addView(base, baseLayout);
        // A clickable panel consumes its taps, so taps inside the panel but between swatches do
        // not reach the backdrop listener and close the page.
        base.setClickable(true);
        base.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable baseBg = new GradientDrawable();
        baseBg.setColor(0xffffffff);
        baseBg.setCornerRadius(ViewUtils.scaleToScreenWidth(12));
        base.setBackgroundDrawable(baseBg);

        // 标题
        LinearLayout.LayoutParams titleBarLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout titleBar = new RelativeLayout(context);
        base.addView(titleBar, titleBarLayout);
        titleBar.setBackgroundResource(R.drawable.framework_dialog_titlebg);

        RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT);
        titleLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 标题显示
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Color.BLACK);
        titleBar.addView(titleView, titleLayout);

        // 颜色布局方式
        LinearLayout.LayoutParams rowsLayout = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(530), LayoutParams.WRAP_CONTENT);
        rowsLayout.gravity = Gravity.CENTER_HORIZONTAL;
        rowsLayout.topMargin = ViewUtils.scaleToScreenWidth(20);
        // Stays empty until showColors; buildSwatches adds one horizontal row layout per row.
        swatchRows = new LinearLayout(context);
        swatchRows.setOrientation(LinearLayout.VERTICAL);
        base.addView(swatchRows, rowsLayout);

        // 对话框底部留白
        LinearLayout.LayoutParams gapLayout = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(530), ViewUtils.scaleToScreenWidth(20));
        // Blank view that leaves a 20-unit gap below the last row.
        View v = new View(context);
        base.addView(v, gapLayout);
    }
};
