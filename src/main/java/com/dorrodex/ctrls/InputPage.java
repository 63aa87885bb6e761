/*
 * Builds a dialog-like page: a white rounded box sits centered over a translucent dark backdrop.
 * The box holds a title, a vertical list of text fields, an optional neutral text button and a bar
 * with up to two side-by-side buttons. Callers fill the fields through setItems,
 * setItemsWithInputTypes or setItemsFull, which copy the arrays into per-attribute lists and then
 * rebuild every field, so each call resets the field text. Field values are read back by position
 * through getItemText, usually from inside a button listener, which receives this page rather than
 * the tapped button. Back presses first notify the cancel listener and are swallowed when the page
 * is not cancelable.
 */
package com.dorrodex.ctrls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrodex.bluecarkey.R;
import com.dorrodex.framework.BasePage;
import com.dorrodex.utils.ViewUtils;

import java.util.ArrayList;

public class InputPage extends BasePage {
	private TextView titleView;
	private LinearLayout itemContainer;
	/**
	 * Holds itemContainer; rebuildItems either fixes its height or lets it wrap, depending on the
	 * field count.
	 */
	private android.widget.ScrollView scrollView;
	private TextView neutralButton;
	private RelativeLayout buttonBar;
	private TextView negativeButton;
	private TextView positiveButton;
	private View divider;
	private OnCancelListener cancelListener;
	
	public interface OnCancelListener {
		void onCancel(View page);
	}
	
	/**
	 * Parallel per-field lists indexed by field position. itemTitles decides how many fields
	 * exist, and its values become each field's initial text rather than a separate caption. A
	 * shorter list leaves the later fields at their defaults.
	 */
	private ArrayList<String> itemTitles = new ArrayList<String>();
	private ArrayList<String> leftLabels = new ArrayList<String>();
	private ArrayList<String> hints = new ArrayList<String>();
	private ArrayList<String> rightLabels = new ArrayList<String>();

	/**
	 * Values pass unchanged to the EditText input type and to a length filter, with the same index
	 * bound as the string lists.
	 */
	private ArrayList<Integer> inputTypes = new ArrayList<Integer>();
	private ArrayList<Integer> maxLengths = new ArrayList<Integer>();
	
	private OnClickListener positiveListener;
	private OnClickListener negativeListener;
	private OnClickListener neutralListener;
	
	/**
	 * When false, handleBackPress reports the back press as consumed so the page stays, though the
	 * cancel listener has already been called.
	 */
	private boolean cancelable = true;
	
	public InputPage(Context context) {
		super(context);
		initViews(context);
	}

	public InputPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public InputPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}
	
	@Override
	public boolean handleBackPress() {
		// The listener hears about every back press, whether or not the page then closes; when
		// cancelable, the outcome is left to BasePage.
		if (cancelListener != null) {
			cancelListener.onCancel(this);
		}
		if (!cancelable) {
			return true;
		}
		return super.handleBackPress();
	}
	
	public void setTitle(String text) {
		titleView.setText(text);
	}
	
	public void setItemText(int index, String text) {
		// The index equals the child position because rebuildItems adds fields in order; an index
		// at or past the count is ignored.
		if (index < itemContainer.getChildCount()) {
			InputItem item = (InputItem)itemContainer.getChildAt(index);
			item.setText(text);
		}
	}
	
	public String getItemText(int index) {
		// Returns null for an index at or past the field count, e.g. index 3 when there are three
		// fields.
		if (index < itemContainer.getChildCount()) {
			InputItem item = (InputItem)itemContainer.getChildAt(index);
			return item.getText();
		}
		return null;
	}
	
	public void setItems(String[] titles, String[] hints, String[] rightLabels) {
		// Input types, length limits and left labels all stay unset in this form.
		setItemsFull(titles, hints, rightLabels, null, null, null);
	}
	
	public void setItemsWithInputTypes(String[] titles, String[] hints, String[] rightLabels, int[] inputTypes) {
		setItemsFull(titles, hints, rightLabels, inputTypes, null, null);
	}

	/**
	 * titles must be non-null, and its length sets the field count; every other array may be null
	 * or shorter. For example, three titles with one hint give three fields, only the first with a
	 * hint. Each list is cleared before copying, so a call fully replaces the previous setup
	 * before rebuildItems recreates all fields.
	 */
	public void setItemsFull(String[] titles, String[] hints, String[] rightLabels, int[] inputTypes, int[] maxLengths, String[] leftLabels) {
		itemTitles.clear();
		for (String title : titles)	itemTitles.add(title);
		this.hints.clear();
		if (hints != null)
			for (String hint : hints) this.hints.add(hint);
		this.rightLabels.clear();
		if (rightLabels != null)
			for (String rl : rightLabels) this.rightLabels.add(rl);
		this.inputTypes.clear();
		if (inputTypes != null)
			for (Integer it : inputTypes) this.inputTypes.add(it);
		this.maxLengths.clear();
		if (maxLengths != null)
			for (Integer ml : maxLengths) this.maxLengths.add(ml);
		this.leftLabels.clear();
		if (leftLabels != null) {
			for (String ll : leftLabels) this.leftLabels.add(ll);
		}
		rebuildItems();
	}
	
	/**
	 * Discards all fields and creates one InputItem per title, applying each optional attribute
	 * only where its list reaches that index.
	 */
	private void rebuildItems() {
		itemContainer.removeAllViews();
		for (int i = 0; i < itemTitles.size(); i++) {
			// Each field is 80 scaled units tall with 10 above and 10 below, so it takes 100 units
			// of vertical space.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(80));
			lp.leftMargin = ViewUtils.scaleToScreenWidth(20);
			lp.rightMargin = ViewUtils.scaleToScreenWidth(20);
			lp.topMargin = ViewUtils.scaleToScreenWidth(10);
			lp.bottomMargin = ViewUtils.scaleToScreenWidth(10);
			InputItem item = new InputItem(getContext());
			item.setText(itemTitles.get(i));
			// The view id equals the field's index.
			item.setId(i);
			// A no-op listener keeps the field clickable, so taps on its area are consumed there
			// instead of reaching the views behind it.
			item.setOnClickListener(emptyClickListener);
			
			if (i < hints.size()) {
				item.setHint(hints.get(i));
			}
			
			if (i < rightLabels.size()) {
				item.setRightLabel(rightLabels.get(i));
			}
			
			if (i < inputTypes.size()) {
				item.setInputType(inputTypes.get(i));
			}
			
			if (i < maxLengths.size()) {
				item.setMaxLength(maxLengths.get(i));
			}
			
			if (i < leftLabels.size()) {
				item.setLeftLabel(leftLabels.get(i));
			}
			
			itemContainer.addView(item, lp);
		}
		
		// Five fields need 5 × 100 = 500 scaled units and fit under 520, so the scroll view wraps
		// them. From six fields (600 units) on, the height is fixed at 520 and the rest scrolls.
		if (itemTitles.size() > 5) {
			ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewUtils.scaleToScreenWidth(520);
			scrollView.setLayoutParams(lp);
		} else {
			ViewGroup.LayoutParams lp = scrollView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			scrollView.setLayoutParams(lp);
		}
	}
	
	/**
	 * The neutral button sits outside buttonBar, so it can show while the bar is hidden; nothing
	 * in this class hides it again.
	 */
	public void setNeutralButton(String text, OnClickListener onClick) {
		neutralButton.setVisibility(VISIBLE);
		neutralButton.setText(text);
		this.neutralListener = onClick;
	}
	
	/**
	 * Null or empty text only records the listener, and the bar collapses when the negative button
	 * is not visible either. With text, the divider copies the negative button's visibility, so it
	 * shows only when both buttons do.
	 */
	public void setPositiveButton(String text, OnClickListener onClick) {
		this.positiveListener = onClick;
		
		if (text == null || text.length() <= 0) {
			if (negativeButton.getVisibility() != VISIBLE) {
				buttonBar.setVisibility(GONE);
			}
			return;
		}
		
		buttonBar.setVisibility(VISIBLE);
		positiveButton.setVisibility(VISIBLE);
		positiveButton.setText(text);

		divider.setVisibility(negativeButton.getVisibility());
	}
	
	/**
	 * Mirrors setPositiveButton with the roles swapped. For example, calling setPositiveButton and
	 * then this: the first call leaves the divider gone, and this one shows it because the
	 * positive button is now visible.
	 */
	public void setNegativeButton(String text, OnClickListener onClick) {
		this.negativeListener = onClick;
		
		if (text == null || text.length() <= 0) {
			if (positiveButton.getVisibility() != VISIBLE) {
				buttonBar.setVisibility(GONE);
			}
			return;
		}
		
		buttonBar.setVisibility(VISIBLE);
		negativeButton.setVisibility(VISIBLE);
		negativeButton.setText(text);
		
		divider.setVisibility(positiveButton.getVisibility());
	}
	
	/**
	 * Shared by all three buttons, it dispatches by identity. It hands the listener this page
	 * rather than the tapped view, so callers can read field values from it. A button without a
	 * listener does nothing.
	 */
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			OnClickListener listener = null;
			if (v == positiveButton) {
				if (positiveListener == null) return;
				listener = positiveListener;
			} else if (v == negativeButton) {
				if (negativeListener == null) return;
				listener = negativeListener;
			} else if (v == neutralButton) {
				if (neutralListener == null) return;
				listener = neutralListener;
			} else {
				return;
			}
			
			listener.onClick(InputPage.this);
		}
	};
	
	private OnClickListener emptyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			//do nothing
		}
	};
	
	/**
	 * Builds the fixed view tree once per construction. The centered box is 80% of the shorter
	 * screen side wide and stacks, in order, the title, the scroll view, the neutral button and
	 * the button bar.
	 */
	private void initViews(Context context) {
		// Semi-transparent black backdrop behind the box.
		setBackgroundColor(0x60000000);
		{
			RelativeLayout.LayoutParams boxLp = new RelativeLayout.LayoutParams(
					(int)(ViewUtils.getShortSide() * 0.8),
					LinearLayout.LayoutParams.WRAP_CONTENT);
			boxLp.addRule(RelativeLayout.CENTER_IN_PARENT);
			LinearLayout box = new LinearLayout(context);
			addView(box, boxLp);
			box.setOrientation(LinearLayout.VERTICAL);
			
			GradientDrawable boxBg = new GradientDrawable();
			boxBg.setColor(0xffffffff);
			boxBg.setCornerRadius(ViewUtils.scaleToScreenWidth(12));
			box.setBackgroundDrawable(boxBg);
			
			{
				LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(130));
				RelativeLayout titleLayout = new RelativeLayout(context);
				box.addView(titleLayout, titleLayoutParams);
				
				{
					RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					titleLp.addRule(RelativeLayout.CENTER_IN_PARENT);
					titleLp.leftMargin = ViewUtils.scaleToScreenWidth(30);
					titleLp.rightMargin = ViewUtils.scaleToScreenWidth(30);
					titleView = new TextView(context);
					titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
					titleView.setTextColor(0xff000000);
					titleView.setGravity(Gravity.CENTER);
					titleLayout.addView(titleView, titleLp);
				}
			}
			
			{
				LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Keeps a gap between the fields and the buttons below them.
				bodyLp.bottomMargin = ViewUtils.scaleToScreenWidth(20);
				scrollView = new android.widget.ScrollView(context);
				box.addView(scrollView, bodyLp);
				scrollView.setVerticalFadingEdgeEnabled(false);
			}
			
			{
				LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
				buttonLp.bottomMargin = ViewUtils.scaleToScreenWidth(15);
				buttonLp.topMargin = ViewUtils.scaleToScreenWidth(15);
				neutralButton = new TextView(context);
				box.addView(neutralButton, buttonLp);
				neutralButton.setGravity(Gravity.CENTER);
				neutralButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
				neutralButton.setTextColor(0xff333333);
				neutralButton.setText("");
				neutralButton.setOnClickListener(buttonClickListener);
				
				// Hidden until setNeutralButton gives it text.
				neutralButton.setVisibility(GONE);
			}
			
			{
				LinearLayout.LayoutParams buttonBarLp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(100));
				buttonBarLp.topMargin = ViewUtils.scaleToScreenWidth(30);
				buttonBar = new RelativeLayout(context);
				box.addView(buttonBar, buttonBarLp);
				buttonBar.setMinimumHeight(ViewUtils.scaleToScreenWidth(15));
				
				// Stays hidden until a positive or negative button gets text.
				buttonBar.setVisibility(GONE);				
				
				{
					RelativeLayout.LayoutParams buttonsLp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					buttonsLp.addRule(RelativeLayout.CENTER_IN_PARENT);
					// The buttons are inset from the bar's edges, while the horizontal line added
					// later spans the full width.
					buttonsLp.leftMargin = ViewUtils.scaleToScreenWidth(15);
					buttonsLp.rightMargin = ViewUtils.scaleToScreenWidth(15);
					LinearLayout buttons = new LinearLayout(context);
					buttonBar.addView(buttons, buttonsLp);
					
					ColorDrawable d1 = new ColorDrawable(0xffffffff);
					ColorDrawable d2 = new ColorDrawable(0xfff5f5f5);
					
					{
						StateListDrawable sd = ViewUtils.createSelectorTwo(d1, d2);
						
						LinearLayout.LayoutParams buttonLayoutParams =
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						// Equal weights split the bar between the two buttons; when one is GONE,
						// the other takes the whole width.
						buttonLayoutParams.weight = 1.0f;
						positiveButton = new TextView(context);
						buttons.addView(positiveButton, buttonLayoutParams);
						positiveButton.setGravity(Gravity.CENTER);
						positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
						positiveButton.setTextColor(0xff000000);
						positiveButton.setBackgroundDrawable(sd);
						// Default label, replaced by setPositiveButton and hidden until then.
						positiveButton.setText("确定");
						positiveButton.setOnClickListener(buttonClickListener);
						
						positiveButton.setVisibility(GONE);
					}
					
					{
						StateListDrawable sd = ViewUtils.createSelectorTwo(d1, d2);
						
						LinearLayout.LayoutParams buttonLayoutParams =
								new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
						buttonLayoutParams.weight = 1.0f;
						negativeButton = new TextView(context);
						buttons.addView(negativeButton, buttonLayoutParams);
						negativeButton.setGravity(Gravity.CENTER);
						negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
						negativeButton.setTextColor(0xff000000);
						negativeButton.setBackgroundDrawable(sd);
						negativeButton.setText("取消");
						negativeButton.setOnClickListener(buttonClickListener);
						
						negativeButton.setVisibility(GONE);
					}
					
					{
						// Added without layout rules, so it lies across the top edge of the bar at
						// full width.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, 1);
						View h = new View(context);
						h.setBackgroundColor(0xffe6e6e6); //XXX: 水平分割线
						buttonBar.addView(h, lp);
					}
					
					{
						// A one-pixel line centered horizontally, which is exactly the boundary
						// between the two equal-width buttons; the button setters toggle its
						// visibility.
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								1, RelativeLayout.LayoutParams.MATCH_PARENT);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						divider = new View(context);
						divider.setBackgroundColor(0xffe6e6e6); //XXX: 竖直分割线
						buttonBar.addView(divider, lp);						
					}
				}
			}
			
			// Created last and made the scroll view's only child; rebuildItems fills it.
			itemContainer = new LinearLayout(context);
			scrollView.addView(itemContainer);
			itemContainer.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * One text field whose optional left and right labels are drawn into bitmaps and shown as
	 * compound drawables inside the EditText.
	 */
	private class InputItem extends RelativeLayout {
		private EditText editText;
		private Drawable leftDrawable;
		private Drawable rightDrawable;
		
		public InputItem(Context context) {
			super(context);
			init(context);
		}
		
		public InputItem(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}
		
		private void init(Context context) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			editText = new EditText(context);
			editText.setTextColor(0xff000000);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
			addView(editText, lp);
			
			// leftDrawable is still null here, so this leaves the field without compound
			// drawables.
			editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, null, null);
			
			// Decodes the nine-patch resource and wraps it with its chunk, so its borders stretch
			// to the field's size before it becomes the background.
			final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.framework_inputbg_gray);
            final NinePatchDrawable npd = new NinePatchDrawable(bm, bm.getNinePatchChunk(), new Rect(), null);
            editText.setBackgroundDrawable(ViewUtils.createStateListDrawable(context, npd, null, npd, null));
			
			this.setClickable(true);
		}
		
		public String getText() {
			return editText.getText().toString();
		}
		
		public void setHint(String hint) {
			editText.setHint(hint);
		}
		
		public void setInputType(int inputType) {
			editText.setInputType(inputType);
		}
		
		public void setMaxLength(int max) {
			// Replaces any existing input filters with this single length limit.
			editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
		}
		
		public void setText(String text) {
			editText.setText(text);
		}
		
		/**
		 * Draws the text into a bitmap with 30 scaled units of space on each side: width is text
		 * width + 60, and drawing starts at x = 30. The height spans the font's top to bottom,
		 * with the baseline at -fm.top, so ascenders and descenders both fit. rightDrawable is
		 * passed again so that setting one label keeps the other.
		 */
		public void setLeftLabel(String text) {
			Paint textPaint = new Paint();
	        textPaint.setColor(0xffaaaaaa);
	        textPaint.setAntiAlias(true);
	        textPaint.setTextSize(ViewUtils.scaleToScreenWidth(30));
	        Rect bounds = new Rect();
	        textPaint.getTextBounds(text, 0, text.length(), bounds);
	        Paint.FontMetrics fm = textPaint.getFontMetrics();
	        Bitmap bitmap = Bitmap.createBitmap(
	                bounds.width() + ViewUtils.scaleToScreenWidth(60),
	                (int)(fm.bottom - fm.top),
	                Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        canvas.drawText(text, ViewUtils.scaleToScreenWidth(30), -fm.top, textPaint);
	         
	        BitmapDrawable bd = new BitmapDrawable(bitmap);
	        bd.setTargetDensity(canvas);
	        
			leftDrawable = bd;
			editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
		}
		
		/**
		 * Renders like setLeftLabel, but the text starts at x = 0 and the 30 scaled units of space
		 * come only after it, separating it from the field's right edge.
		 */
		public void setRightLabel(String text) {
	        Paint textPaint = new Paint();
	        textPaint.setColor(0xffaaaaaa);
	        textPaint.setAntiAlias(true);
	        textPaint.setTextSize(ViewUtils.scaleToScreenWidth(30));
	        Rect bounds = new Rect();
	        textPaint.getTextBounds(text, 0, text.length(), bounds);
	        Paint.FontMetrics fm = textPaint.getFontMetrics();
	        Bitmap bitmap = Bitmap.createBitmap(
	                bounds.width() + ViewUtils.scaleToScreenWidth(30),
	                (int)(fm.bottom - fm.top),
	                Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        canvas.drawText(text, 0, -fm.top, textPaint);
	         
	        BitmapDrawable bd = new BitmapDrawable(bitmap);
	        bd.setTargetDensity(canvas);
	        
			rightDrawable = bd;
			editText.setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
		}
	}
}
