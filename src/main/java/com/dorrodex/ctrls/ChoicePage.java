/*
 * Builds a modal list dialog as a page: a dimmed full-screen backdrop holding a rounded white
 * panel with a title, a scrollable column of item rows and an optional two-button bar. Each of the
 * four set...Items methods fills the items list, sets the mode and calls rebuildItems, which
 * recreates every row with its list index as the view id. The shared itemClickHandler then reads
 * the mode to toggle a row, select one row exclusively, or only report the click. A row's checked
 * state lives only in its check icon's visibility, so getSelectedItems and the by-index accessors
 * read the live child views rather than the stored strings.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class ChoicePage extends BasePage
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
	 * One list row: a label on the left, a check icon and an arrow icon pinned to the same
	 * right-edge spot and hidden at first, and a 1-pixel divider along the bottom. The check
	 * icon's visibility is the row's checked state.
	 */
	private class ChoiceItemView extends RelativeLayout
	{
		private TextView label;
		private View divider;
		private ImageView checkIcon;
		private ImageView arrowIcon;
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
			label = new TextView(context);
			label.setTextColor(0xFF000000);
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			addView(label, params);
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The check icon and the arrow share this right-aligned position; the arrow is shown
			// only in detail mode, and the check only by choice-mode setup or clicks.
			params.rightMargin = ViewUtils.scaleToScreenWidth(20);
			checkIcon = new ImageView(context);
			addView(checkIcon, params);
			checkIcon.setImageResource(R.drawable.framework_checked);
			checkIcon.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.rightMargin = ViewUtils.scaleToScreenWidth(20);
			arrowIcon = new ImageView(context);
			addView(arrowIcon, params);
			arrowIcon.setImageResource(R.drawable.framework_arrow_right_gray);
			arrowIcon.setVisibility(View.GONE);

			// Exactly 1 pixel high, not scaled, so the divider stays a hairline on any screen.
			params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			divider = new View(context);
			divider.setBackgroundColor(0xFFE6E6E6);
			addView(divider, params);
			
			// Clickable so the row receives taps, which rebuildItems routes to itemClickHandler.
			setClickable(true);
		}

		public ChoiceItemView(Context context)
		{
			super(context);
			initLayout(context);
		}
		public ChoiceItemView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initLayout(context);
		}

		/**
		 * Checked state is derived from the check icon, so there is no separate flag to keep in
		 * sync.
		 */
		public boolean isChecked()
		{
			return (checkIcon.getVisibility() == View.VISIBLE);
		}
		
		/**
		 * Overrides View.setSelected without calling super, so the view's own selected state is
		 * never changed; the call only shows or hides the check icon.
		 */
		@Override
		public void setSelected(boolean selected)
		{
			checkIcon.setVisibility((selected ? View.VISIBLE : View.GONE));
		}

		public void hideDivider()
		{
			divider.setVisibility(View.GONE);
		}

		/**
		 * The subtitle becomes the TextView hint, which Android displays only while the label text
		 * is empty.
		 */
		public void setSubtitle(String subtitle)
		{
			label.setHint(subtitle);
		}

		public void setLabel(String text)
		{
			label.setText(text);
		}
		
		public String getLabelText()
		{
			return label.getText().toString();
		}

		public void showArrow()
		{
			arrowIcon.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Item labels in display order; a label's position here becomes the row's view id and the
	 * index reported to listeners.
	 */
	private ArrayList<String> items = new ArrayList<String>();
	/**
	 * Subtitles matched to items by position; rebuildItems applies one only where that index
	 * exists, so a shorter list leaves the later rows without one.
	 */
	private ArrayList<String> subtitles = new ArrayList<String>();
	private LinearLayout itemContainer;
	private RelativeLayout buttonBar;
	private android.widget.ScrollView scrollView;
	private TextView titleView;
	/**
	 * Vertical line between the two buttons; it is visible only while both buttons are.
	 */
	private View divider;
	/**
	 * Drives both row decoration in rebuildItems and click behaviour in itemClickHandler; each
	 * set...Items method sets it before rebuilding.
	 */
	private int mode = MODE_NORMAL;
	private final static int MODE_SINGLE_CHOICE = 1;
	private final static int MODE_MULTI_CHOICE = 2;
	private final static int MODE_NORMAL = 3;
	private final static int MODE_DETAIL = 4;
	/**
	 * When true, a tap on the dimmed backdrop outside the panel is turned into a back press.
	 */
	private boolean canceledOnTouchOutside = true;
	private OnCancelListener cancelListener;
	private OnItemClickListener itemClickListener;
	private OnItemCheckedListener checkedListener;
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private TextView positiveButton;
	private TextView negativeButton;
	/**
	 * Shared by both buttons: it tells them apart by identity and passes the whole page, not the
	 * button, to the listener. A button with no listener does nothing on tap.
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
				positiveListener.onClick(ChoicePage.this);
			}
			else if (button == negativeButton)
			{
				if (negativeListener == null)
				{
					return;
				}
				negativeListener.onClick(ChoicePage.this);
			}

		}
	};
	/**
	 * Every row uses this one handler; the row's view id is its index in items, and that index is
	 * what listeners receive.
	 */
	private OnClickListener itemClickHandler = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			ChoiceItemView itemView = (ChoiceItemView)v;
			if (mode == MODE_MULTI_CHOICE)
			{
				// Toggles first, so the listener gets the new state: an unchecked row reports true
				// after the tap.
				itemView.setSelected(!itemView.isChecked());
				if (checkedListener != null)
				{
					checkedListener.onItemChecked(ChoicePage.this, itemView.getId(), itemView.isChecked());
				}
			}
			else if (mode == MODE_SINGLE_CHOICE)
			{
				// The tapped row is checked and the listener is called before the other rows are
				// cleared, so during the callback the previous choice still reads as checked.
				itemView.setSelected(true);
				if (itemClickListener != null)
				{
					itemClickListener.onItemClick(ChoicePage.this, itemView.getId());
				}
				int itemCount = itemContainer.getChildCount();
				for (int index = 0; index < itemCount; ++index)
				{
					ChoiceItemView item = (ChoiceItemView)itemContainer.getChildAt(index);
					if (item == itemView)
					{
						continue;
					}
					item.setSelected(false);
				}
			}
			else
			{
				// Normal and detail modes only report the click; no check icon changes.
				if (itemClickListener != null)
				{
					itemClickListener.onItemClick(ChoicePage.this, itemView.getId());
				}
			}
		}
	};

	/**
	 * Discards all rows and builds new ones from items, so checks, tags and setItemText changes on
	 * the earlier rows are lost. The callers restore checks after calling it.
	 */
	private void rebuildItems()
	{
		itemContainer.removeAllViews();
		ChoiceItemView item = null;
		for (int index = 0; index < items.size(); ++index)
		{
			// Each row is 100 scaled units tall and inset 20 on both sides.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewUtils.scaleToScreenWidth(100));
			params.leftMargin = ViewUtils.scaleToScreenWidth(20);
			params.rightMargin = ViewUtils.scaleToScreenWidth(20);
			item = new ChoiceItemView(getContext());
			item.setLabel(items.get(index));
			// The id is the list index; the click listeners and the index-based accessors depend
			// on this.
			item.setId(index);
			item.setOnClickListener(itemClickHandler);
			if (index < subtitles.size())
			{
				item.setSubtitle(subtitles.get(index));
			}
			if (MODE_DETAIL == mode)
			{
				item.showArrow();
			}
			itemContainer.addView(item, params);
		}
		// item holds the last row built, and its divider is hidden so no line sits under the final
		// row; with no items it stays null and nothing is hidden.
		if (item != null)
		{
			item.hideDivider();
		}
		// Above five rows the scroll area is capped at 520 scaled units. Rows are 100 tall, so
		// five rows (500) fit with wrap_content, while six (600) would exceed 520 and scroll.
		if (items.size() > 5)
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
		// Setting the mutated params back is what makes the ScrollView request a layout with the
		// new height.
		scrollView.setLayoutParams(scrollView.getLayoutParams());
	}

	private void initViews(Context context)
	{
		double screenWidth = ViewUtils.getShortSide();
		setBackgroundColor(0x60000000);
		// Taps on the dim backdrop reach this listener. The page's context must be an Activity, or
		// the cast throws a ClassCastException.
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
		
		// The panel is 80% of the screen's shorter side, truncated to int: a 1080-pixel short side
		// gives 864.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(screenWidth * 0.8), 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		LinearLayout mainLayout = new LinearLayout(context);
		addView(mainLayout, params);
		// Clickable so taps on the panel itself are consumed and do not reach the backdrop
		// listener that closes the page.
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
			// The button bar stays hidden until setPositiveButton or setNegativeButton gets a
			// non-empty label.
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
					// Equal weights split the bar's width evenly when both buttons show; a lone
					// visible button fills the bar because the other is GONE.
					lp3.weight = 1;
					positiveButton = new TextView(context);
					buttons.addView(positiveButton, lp3);
					positiveButton.setGravity(Gravity.CENTER);
					positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					positiveButton.setTextColor(0xFF000000);
					positiveButton.setBackgroundDrawable(dr);
					positiveButton.setText("确定");
					positiveButton.setOnClickListener(buttonClickListener);
					// Hidden, with default text, until setPositiveButton replaces the text and
					// shows it.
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
				// Horizontal hairline along the top of the button bar, separating it from the
				// list.
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 
						1);
				View divider = new View(context);
				divider.setBackgroundColor(0xFFE6E6E6);
				buttonBar.addView(divider, lp2);
			}
			{
				// This vertical hairline is stored in the divider field and centred between the
				// two equal-width buttons; the button setters toggle it.
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						1, 
						ViewGroup.LayoutParams.MATCH_PARENT);
				lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
				divider = new View(context);
				divider.setBackgroundColor(0xFFE6E6E6);
				buttonBar.addView(divider, lp2);
			}
		}

		// Item rows go inside the scroll view so that long lists can scroll.
		itemContainer = new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		
	}
	
	public ChoicePage(Context context)
	{
		super(context);
		initViews(context);
	}

	public ChoicePage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	public ChoicePage(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Changes only the label on screen; the items list keeps the old text, so the next rebuild
	 * brings it back.
	 */
	public void setItemText(int index, String label)
	{
		// Indexes at or beyond the row count are ignored.
		if (index < itemContainer.getChildCount())
		{
			((ChoiceItemView)itemContainer.getChildAt(index)).setLabel(label);
		}
	}
	
	/**
	 * Replaces items, enters multi-choice mode and rebuilds, then checks each row whose
	 * checkedItems entry is true. A null checkedItems leaves every row unchecked; a shorter array
	 * leaves the remaining rows unchecked, and extra entries are ignored. items must not be null,
	 * because the for-each dereferences it.
	 */
	public void setMultiChoiceItems(String[] items, boolean[] checkedItems, 
			OnItemCheckedListener listener)
	{
		checkedListener = listener;
		mode = MODE_MULTI_CHOICE;
		this.items.clear();
		for (String item : items)
		{
			this.items.add(item);
		}
		rebuildItems();
		if (checkedItems == null)
		{
			return;
		}
		int itemCount = itemContainer.getChildCount();
		for (int index = 0; index < itemCount; ++index)
		{
			if (index >= checkedItems.length)
			{
				break;
			}
			if (!checkedItems[index])
			{
				continue;
			}
			ChoiceItemView item = (ChoiceItemView)itemContainer.getChildAt(index);
			item.setSelected(true);
		}
	}
	
	/**
	 * Checks only the row at selectedIndex. An index outside 0 to count-1 matches nothing and
	 * leaves every row unchecked.
	 */
	public void setSingleChoiceItems(String[] items, int selectedIndex, OnItemClickListener listener)
	{
		itemClickListener = listener;
		mode = MODE_SINGLE_CHOICE;
		this.items.clear();
		for (String item : items)
		{
			this.items.add(item);
		}
		rebuildItems();
		int itemCount = itemContainer.getChildCount();
		for (int index = 0; index < itemCount; ++index)
		{
			if (index == selectedIndex)
			{
				ChoiceItemView item = (ChoiceItemView)itemContainer.getChildAt(index);
				item.setSelected(true);
				break;
			}
		}
	}

	/**
	 * Plain list: rows show neither check nor arrow, and a tap only reports the index.
	 */
	public void setItems(String[] items, OnItemClickListener listener)
	{
		itemClickListener = listener;
		mode = MODE_NORMAL;
		this.items.clear();
		for (String item : items)
		{
			this.items.add(item);
		}
		rebuildItems();
	}
	
	/**
	 * Detail mode shows the right arrow on every row. A null subtitles array clears all subtitles.
	 */
	public void setItemsWithSubtitles(String[] items, String[] subtitles, OnItemClickListener listener)
	{
		itemClickListener = listener;
		mode = MODE_DETAIL;
		this.items.clear();
		for (String item : items)
		{
			this.items.add(item);
		}
		// subtitles is replaced only here, yet rebuildItems applies whatever it holds, by
		// position, in every mode.
		this.subtitles.clear();
		if (subtitles != null)
		{
			for (String subtitle : subtitles)
			{
				this.subtitles.add(subtitle);
			}
		}
		rebuildItems();
	}
	
	public void setCanceledOnTouchOutside(boolean flag)
	{
		canceledOnTouchOutside = flag;
	}

	/**
	 * Notifies the cancel listener if one is set, then returns whatever BasePage decides.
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
	 * A null or empty label stores the listener but does not show the button, and hides the bar
	 * only if the negative button is not visible either. With a label, the divider copies the
	 * negative button's visibility, so it appears only once both buttons show: positive alone
	 * leaves it GONE, and a later setNegativeButton call makes it VISIBLE.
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
	 * Mirror of setPositiveButton with the two buttons' roles swapped.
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
	 * Collects the indexes of rows whose check icon shows, in row order; for example, three rows
	 * with only the second checked give {1}. Returns null when there are no rows at all, but an
	 * empty array when rows exist and none is checked.
	 */
	public int[] getSelectedItems()
	{
		int childCount = itemContainer.getChildCount();
		if (childCount > 0)
		{
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (int index = 0; index < childCount; ++index)
			{
				ChoiceItemView item = (ChoiceItemView)itemContainer.getChildAt(index);
				if (item.isChecked())
				{
					indexes.add(index);
				}
			}
			int selectedCount = indexes.size();
			int[] ret = new int[selectedCount];
			for (int index = 0; index < selectedCount; ++index)
			{
				ret[index] = indexes.get(index);
			}
			return ret;
		}
		return null;
	}

	/**
	 * Tags are stored on the row views, so rebuilding the items discards them. Indexes at or
	 * beyond the row count return null.
	 */
	public Object getItemTag(int which)
	{
		if (which < itemContainer.getChildCount())
		{
			return ((ChoiceItemView)itemContainer.getChildAt(which)).getTag();
		}
		return null;
	}
	public void setItemTag(int which, Object data)
	{
		if (which < itemContainer.getChildCount())
		{
			((ChoiceItemView)itemContainer.getChildAt(which)).setTag(data);
		}
	}

	/**
	 * Reads the displayed label, which reflects setItemText changes that the items list does not.
	 */
	public String getItemText(int which)
	{
		if (which < itemContainer.getChildCount())
		{
			return ((ChoiceItemView)itemContainer.getChildAt(which)).getLabelText();
		}
		return null;
	}

}
