/*
 * Builds a modal colour picker page: a dimmed backdrop with a rounded white panel holding a title,
 * a scrollable column of colour swatch rows and an optional two-button bar. setColors stores the
 * colour values and calls rebuildItems, which recreates one row per colour with its list index as
 * the view id, and then marks the requested row. Taps on a row go through itemClickHandler, which
 * only reports the index. Each row keeps its own colour, so getItemColor and the tag accessors
 * read the live child views. Button and divider handling follow the same rules as the text choice
 * page.
 */
package com.dorrodex.ctrls;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class ColorChoicePage extends BasePage
{
	public interface OnItemClickListener
	{
		public void onItemClick(View actionSheet, int which);
	}
	public interface OnItemCheckedListener
	{
		public void onItemChecked(View actionSheet, int which, boolean isChecked);
	}
	public interface OnCancelListener
	{
		public void onCancel(View actionSheet);
	}
	/**
	 * One swatch row: a coloured View inset 30 scaled units horizontally and 10 vertically, above
	 * a 1-pixel bottom line. The colour is kept in a field as well as painted, so it can be read
	 * back without inspecting the background.
	 */
	private class ColorItemView extends RelativeLayout
	{
		private int color;
		private View colorSwatch;
		private View bottomLine;
		private void initLayout(Context context)
		{
			setBackgroundDrawable(ViewUtils.createSelector(context, 
					new ColorDrawable(0xFFFFFFFF), 
					new ColorDrawable(0xFFF5F5F5)));
			RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.leftMargin = ViewUtils.scaleToScreenWidth(30);
			params.rightMargin = ViewUtils.scaleToScreenWidth(30);
			params.topMargin = ViewUtils.scaleToScreenWidth(10);
			params.bottomMargin = ViewUtils.scaleToScreenWidth(10);
			colorSwatch = new View(context);
			// Black until setColor runs; rebuildItems sets the real colour right after creating
			// each row.
			colorSwatch.setBackgroundColor(0xFF000000);
			addView(colorSwatch, params);

			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLine = new View(context);
			bottomLine.setBackgroundColor(0xFFE6E6E6);
			addView(bottomLine, params);
			
			setClickable(true);
		}

		public ColorItemView(Context context)
		{
			super(context);
			initLayout(context);
		}
		public ColorItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initLayout(context);
		}

		public void hideBottomLine()
		{
			bottomLine.setVisibility(View.GONE);
		}

		/**
		 * Stores the value and repaints the swatch; the int is an ARGB colour as taken by
		 * setBackgroundColor.
		 */
		public void setColor(int c)
		{
			color = c;
			colorSwatch.setBackgroundColor(color);
		}
		
		public int getColor()
		{
			return color;
		}
		
	}
	
	/**
	 * Colour values in row order; a colour's position is its row's id and the index reported on
	 * click.
	 */
	private ArrayList<Integer> colors = new ArrayList<Integer>();
	private LinearLayout itemContainer;
	private RelativeLayout buttonBar;
	private android.widget.ScrollView scrollView;
	private TextView titleView;
	/**
	 * Vertical line between the buttons; it is visible only while both buttons are.
	 */
	private View divider;
	private boolean canceledOnTouchOutside = true;
	private OnCancelListener cancelListener;
	private OnItemClickListener itemClickListener;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private TextView positiveButton;
	private TextView negativeButton;
	/**
	 * Shared by both buttons: it compares them by identity, passes the page itself to the
	 * listener, and ignores taps when no listener is set.
	 */
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View button)
		{
			if (button == positiveButton)
			{
				if (positiveListener == null)
				{
					return;
				}
				positiveListener.onClick(ColorChoicePage.this);
			}
			else if (button == negativeButton)
			{
				if (negativeListener == null)
				{
					return;
				}
				negativeListener.onClick(ColorChoicePage.this);
			}

		}
	};
	/**
	 * Rows have no check state here; every tap reports only the row's id, which equals its index
	 * in colors.
	 */
	private OnClickListener itemClickHandler = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ColorItemView itemView = (ColorItemView)v;
			if (itemClickListener != null)
			{
				itemClickListener.onItemClick(ColorChoicePage.this, itemView.getId());
			}
		}
	};

	private void initViews(Context context)
	{
		double screenWidth = ViewUtils.getShortSide();
		setBackgroundColor(0x60000000);
		// A backdrop tap acts as a back press when canceledOnTouchOutside allows it; the context
		// must be an Activity for the cast to succeed.
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (canceledOnTouchOutside)
				{
					((Activity)getContext()).onBackPressed();
				}
			}
		});
		
		// The panel width is 80% of the shorter screen side, truncated: a 720-pixel side gives
		// 576.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(screenWidth * 0.8), 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout mainLayout = new LinearLayout(context);
		addView(mainLayout, params);
		// Consumes taps on the panel so they do not fall through to the backdrop listener.
		mainLayout.setClickable(true);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0xFFFFFFFF);
		drawable.setCornerRadius(ViewUtils.scaleToScreenWidth(12));
		mainLayout.setBackgroundDrawable(drawable);

		
		//title
		{
			{
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				RelativeLayout titleLayout = new RelativeLayout(context);
				mainLayout.addView(titleLayout, lp);
				titleLayout.setBackgroundResource(R.drawable.framework_dialog_titlebg);
				{
					RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 
							ViewGroup.LayoutParams.WRAP_CONTENT);
					lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
					titleView = new TextView(context);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					titleView.setTextColor(0xFF000000);
					titleLayout.addView(titleView, lp2);
				}
			}
		}
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			scrollView = new android.widget.ScrollView(context);
			mainLayout.addView(scrollView, lp);
			scrollView.setVerticalFadingEdgeEnabled(false);
		}
		{
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewUtils.scaleToScreenWidth(100));
			buttonBar = new RelativeLayout(context);
			mainLayout.addView(buttonBar, lp);
			buttonBar.setMinimumHeight(ViewUtils.scaleToScreenWidth(15));
			// Hidden until a button setter receives a non-empty label.
			buttonBar.setVisibility(View.GONE);
			{
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp2.leftMargin = ViewUtils.scaleToScreenWidth(15);
				lp2.rightMargin = ViewUtils.scaleToScreenWidth(15);
				LinearLayout buttons = new LinearLayout(context);
				buttonBar.addView(buttons, lp2);
				// both buttons share the same normal and pressed drawables
				ColorDrawable normalDrawable = new ColorDrawable(0xFFFFFFFF);
				ColorDrawable pressedDrawable = new ColorDrawable(0xFFF5F5F5);
				{
					StateListDrawable dr = ViewUtils.createSelector(context, 
							normalDrawable, 
							pressedDrawable);
					LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					// Equal weights split the bar evenly when both buttons show; a single visible
					// button fills it because the other is GONE.
					lp3.weight = 1;
					positiveButton = new TextView(context);
					buttons.addView(positiveButton, lp3);
					positiveButton.setGravity(Gravity.CENTER);
					positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					positiveButton.setTextColor(0xFF000000);
					positiveButton.setBackgroundDrawable(dr);
					positiveButton.setText("确定");
					positiveButton.setOnClickListener(buttonClickListener);
					positiveButton.setVisibility(View.GONE);
				}
				{
					StateListDrawable dr = ViewUtils.createSelector(context, 
							normalDrawable, 
							pressedDrawable);
					LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
					lp3.weight = 1;
					negativeButton = new TextView(context);
					buttons.addView(negativeButton, lp3);
					negativeButton.setGravity(Gravity.CENTER);
					negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					negativeButton.setTextColor(0xFF000000);
					negativeButton.setBackgroundDrawable(dr);
					negativeButton.setText("取消");
					negativeButton.setOnClickListener(buttonClickListener);
					negativeButton.setVisibility(View.GONE);
				}
			}
			{
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						1);
				View divider = new View(context);
				divider.setBackgroundColor(0xFFE6E6E6);
				buttonBar.addView(divider, lp2);
			}
			{
				// The vertical divider kept in the field; the button setters show it only when
				// both buttons are visible.
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						1, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				divider = new View(context);
				divider.setBackgroundColor(0xFFE6E6E6);
				buttonBar.addView(divider, lp2);
			}
		}

		// Rows go into the scroll view so that more than five colours scroll within the capped
		// height.
		itemContainer = new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		
	}
	
	public ColorChoicePage(Context context)
	{
		super(context);
		initViews(context);
	}

	public ColorChoicePage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public ColorChoicePage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Recreates every row from colors, discarding earlier tags and selection, and hides the last
	 * row's bottom line so nothing is drawn under the final swatch.
	 */
	private void rebuildItems()
	{
		itemContainer.removeAllViews();
		ColorItemView item = null;
		for (int index = 0; index < colors.size(); ++index)
		{
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewUtils.scaleToScreenWidth(100));
			params.leftMargin = ViewUtils.scaleToScreenWidth(20);
			params.rightMargin = ViewUtils.scaleToScreenWidth(20);
			int color = colors.get(index);
			item = new ColorItemView(getContext());
			item.setColor(color);
			item.setId(index);
			item.setOnClickListener(itemClickHandler);
			itemContainer.addView(item, params);
		}
		if (item != null)
		{
			item.hideBottomLine();
		}
		// More than five rows fixes the scroll height at 520 scaled units. Rows are 100 tall, so
		// six (600) overflow and scroll, while five (500) fit with wrap_content.
		if (colors.size() > 5)
		{
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewUtils.scaleToScreenWidth(520);
		}
		else
		{
			ViewGroup.LayoutParams params = scrollView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// Re-applying the mutated params is what triggers a layout pass with the new height.
		scrollView.setLayoutParams(scrollView.getLayoutParams());
	}
	
	public void setCanceledOnTouchOutside(boolean flag)
	{
		canceledOnTouchOutside = flag;
	}

	/**
	 * Calls the cancel listener if one is set, then returns whatever BasePage decides.
	 */
	@Override
	public boolean handleBackPress()
	{
		if (cancelListener != null)
		{
			cancelListener.onCancel(this);
		}
		return super.handleBackPress();
	}

	public void setOnCancelListener(OnCancelListener listener)
	{
		cancelListener = listener;
	}
	
	public void setTitle(String title)
	{
		titleView.setText(title);
	}

	/**
	 * A null or empty label stores the listener but leaves the button hidden, and hides the bar
	 * only when the negative button is not visible. A real label shows the bar and copies the
	 * negative button's visibility onto the divider, so the divider appears only with both
	 * buttons.
	 */
	public void setPositiveButton(String label, OnClickListener listener)
	{
		positiveListener = listener;
		if ((label != null) && (label.length() > 0))
		{
			buttonBar.setVisibility(View.VISIBLE);
			positiveButton.setVisibility(View.VISIBLE);
			positiveButton.setText(label);
			divider.setVisibility(negativeButton.getVisibility());
		}
		else if (negativeButton.getVisibility() != View.VISIBLE)
		{
			buttonBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Mirror of setPositiveButton with the buttons swapped.
	 */
	public void setNegativeButton(String label, OnClickListener listener)
	{
		negativeListener = listener;
		if ((label != null) && (label.length() > 0))
		{
			buttonBar.setVisibility(View.VISIBLE);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(label);
			divider.setVisibility(positiveButton.getVisibility());
		}
		else if (positiveButton.getVisibility() != View.VISIBLE)
		{
			buttonBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Tags are stored on the row views and are dropped by the next setColors; indexes at or beyond
	 * the row count return null.
	 */
	public Object getItemTag(int which)
	{
		if (which < itemContainer.getChildCount())
		{
			return ((ColorItemView)itemContainer.getChildAt(which)).getTag();
		}
		return null;
	}

	/**
	 * Reads the colour stored in the row; indexes at or beyond the row count return 0.
	 */
	public int getItemColor(int which)
	{
		if (which < itemContainer.getChildCount())
		{
			return ((ColorItemView)itemContainer.getChildAt(which)).getColor();
		}
		return 0;
	}

	public void setItemTag(int which, Object data)
	{
		if (which < itemContainer.getChildCount())
		{
			((ColorItemView)itemContainer.getChildAt(which)).setTag(data);
		}
	}

	/**
	 * Replaces the colours and rebuilds, then marks the row at selectedIndex through
	 * View.setSelected, which ColorItemView does not override. An index outside the row range
	 * selects nothing. colors must not be null, because the for-each dereferences it.
	 */
	public void setColors(int[] colors, int selectedIndex, OnItemClickListener listener)
	{
		itemClickListener = listener;
		this.colors.clear();
		for (int color : colors)
		{
			this.colors.add(color);
		}
		rebuildItems();
		int itemCount = itemContainer.getChildCount();
		for (int index = 0; index < itemCount; ++index)
		{
			if (index == selectedIndex)
			{
				ColorItemView item = (ColorItemView)itemContainer.getChildAt(index);
				item.setSelected(true);
				break;
			}
		}
	}
	
}
