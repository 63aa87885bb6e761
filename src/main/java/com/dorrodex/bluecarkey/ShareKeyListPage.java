/*
 * Shows the shared keys of one device as a scrollable list of rows, and lets the user open, add or
 * delete a key. The caller sets the device with setDeviceInfo, and each onStart call reloads the
 * list. loadShareKeys and deleteShareKey each send a POST request on a new thread, then post the
 * result back to the view thread. There, showShareKeys rebuilds the rows and itemViews, or a
 * single row is removed. The key limit from the server is kept in keyLimit and is checked against
 * itemViews before a new key can be added.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.StatusTips;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.netapi.UpdateInfo;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.JsonHelper;
import com.dorrodex.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class ShareKeyListPage extends BasePage {
	/**
	 * One list row bound to one key. Clicking the row opens ShareKeyPage for that key, and its
	 * delete button asks for confirmation before calling deleteShareKey on the outer page.
	 */
	private class ShareKeyItemView extends RelativeLayout {
		/**
		 * Set only by bindKeyInfo. The click handlers and deleteShareKey read it, so a row must be
		 * bound before it is used.
		 */
		private UpdateInfo keyInfo;

		private TextView dateText;
		private TextView validityText;
		private TextView deleteButton;
		private TextView expiryText;

		public UpdateInfo getKeyInfo() {
			return keyInfo;
		}

		final ShareKeyListPage getPage() {
			return ShareKeyListPage.this;
		}

		public ShareKeyItemView(Context context) {
			super(context);

			setBackgroundColor(0xFFFFFFFF);

			LayoutParams params;
			GradientDrawable drawable;
			View view;

			//日期
			params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = ViewUtils.scaleToScreenWidth(30); params.topMargin = ViewUtils.scaleToScreenWidth(20);
			dateText = new TextView(getContext()); dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); dateText.setTextColor(0xFF666666);
			// Placeholder text. bindKeyInfo always replaces it.
			dateText.setText("2022年10月1日");
			addView(dateText, params);
			//授权时间
			params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = ViewUtils.scaleToScreenWidth(30); params.topMargin = ViewUtils.scaleToScreenWidth(60);
			validityText = new TextView(getContext()); validityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16); validityText.setTextColor(0xFF333333);
			// Placeholder text. bindKeyInfo replaces it only when versionCode gives at least one
			// hour.
			validityText.setText("授权时间：1天");
			addView(validityText, params);

			//删除按钮
			params = new LayoutParams(ViewUtils.scaleToScreenWidth(90), ViewUtils.scaleToScreenWidth(42)); params.rightMargin = ViewUtils.scaleToScreenWidth(30);
			params.addRule(ALIGN_PARENT_RIGHT); params.addRule(CENTER_VERTICAL);
			deleteButton = new TextView(getContext());
			deleteButton.setText(getResources().getString(R.string.sc));
			deleteButton.setGravity(Gravity.CENTER); deleteButton.setTextColor(0xFFFFFFFF); deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			drawable = new GradientDrawable(); drawable.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); drawable.setColor(0xFFFF3333);
			GradientDrawable drawablePress = new GradientDrawable(); drawablePress.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); drawablePress.setColor(0xFFFF4444);
			deleteButton.setBackground(ViewUtils.createSelector(context, drawable, drawablePress));
			addView(deleteButton, params);
			// The id must be set before the expiry label's LEFT_OF rule below reads getId().
			// Without it, the rule would have no anchor view.
			deleteButton.setId(View.generateViewId());
			//有效期
			params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.rightMargin = ViewUtils.scaleToScreenWidth(20); params.addRule(CENTER_VERTICAL); params.addRule(LEFT_OF, deleteButton.getId());
			expiryText = new TextView(getContext()); expiryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12); expiryText.setTextColor(0xFF666666);
			expiryText.setText(getResources().getString(R.string.ygq));
			addView(expiryText, params);

			//分隔线
			params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(1));
			params.addRule(ALIGN_PARENT_BOTTOM);
			view = new View(getContext());
			view.setBackgroundColor(0xFFDDDDDD);
			addView(view, params);

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					ShareKeyPage page = new ShareKeyPage(getContext());
					page.bindDevice(deviceInfo, keyInfo);
					MainLayout.getInstance().showPage(page);
				}
			});

			deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog dialog = new AlertDialog(getContext());
					dialog.setText(getResources().getString(R.string.scsq), getResources().getString(R.string.scsqh));
					dialog.setCancelableOnTouchOutside(false);
					// The negative button, not the positive one, starts the delete. The positive
					// button has a null listener.
					dialog.setNegativeButton(getResources().getString(R.string.jxsc), new OnClickListener() {
						@Override
						public void onClick(View view) {
							getPage().deleteShareKey(keyInfo.versionName);
						}
					});
					dialog.setPositiveButton(getResources().getString(R.string.cancel), null);
					dialog.show();
				}
			});
		}

		/**
		 * Fills the row from a key whose fields were set in getShareKeyList. timestamp is
		 * start_time in seconds, size is lefttime, and versionCode is expire_interval.
		 */
		public void bindKeyInfo(UpdateInfo keyInfo) {
			DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.getDefault());
			if (ViewUtils.isEnglishLocale(getContext())) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			}
			// Multiplies by 1000 because the formatter takes milliseconds and timestamp holds
			// seconds.
			dateText.setText(dateFormat.format(keyInfo.timestamp * 1000L));

			this.keyInfo = keyInfo;

			// The arithmetic treats size as minutes. Example: 1500 gives d = 1500/24/60 = 1, h =
			// (1500 % 1440)/60 = 1, and m = 0. A value of zero or less shows the same text as the
			// constructor default.
			if (keyInfo.size > 0) {
				long d = keyInfo.size / 24 / 60;
				long h = (keyInfo.size % (24 * 60)) / 60;
				long m = (keyInfo.size % (24 * 60)) % 60;

				String str;
				// English shows only the largest non-zero unit, so 1500 gives one day. If d, h and
				// m are all zero, the fixed "1 minute" text stays.
				if (ViewUtils.isEnglishLocale(getContext())) {
					String t = "1 minute";
					if (d > 0) {
						t = d + getResources().getString(R.string.day);
					} else if (h > 0) {
						t = h + getResources().getString(R.string.xs);
					} else if (m > 0) {
						t = m + getResources().getString(R.string.fz);
					}
					str = "Expires in " + t;
				} else {
					// Other locales join every non-zero unit, so 1500 gives the day part followed
					// by the hour part and the suffix.
					str = (d > 0 ? d + getResources().getString(R.string.day) : "") +
								(h > 0 ? h + getResources().getString(R.string.xs) : "") +
								(m > 0 ? m + getResources().getString(R.string.fz) : "") +
								"后过期";
				}

				expiryText.setText(str);
			} else {
				expiryText.setText(getResources().getString(R.string.ygq));
			}

			//授权时间
			long v_d = keyInfo.versionCode / 24; long v_h = (keyInfo.versionCode % 24);
			if (v_d > 0) {
				validityText.setText(getResources().getString(R.string.sqsj) + v_d + getResources().getString(R.string.day));
			} else if (v_h > 0) {
				validityText.setText(getResources().getString(R.string.sqsj) + v_h + getResources().getString(R.string.xs));
			}
		}
	}

	private RelativeLayout headerLayout;
	private ScrollView scrollView;
	private LinearLayout listLayout;
	private TextView addButtonEmpty;
	private TextView addButtonInList;

	private StatusTips statusTips;

	/**
	 * Supplied through setDeviceInfo. It is passed on to ShareKeyPage and read by both requests.
	 */
	private DeviceInfo deviceInfo;
	/**
	 * Maximum number of keys as sent by the server in key_limit_up. A value of 0 means no limit is
	 * checked.
	 */
	private int keyLimit = 0;
	/**
	 * Rows currently in listLayout, in server order. Its size is the key count used by the limit
	 * check.
	 */
	private ArrayList<ShareKeyItemView> itemViews = new ArrayList<>();

	private ImageButton backButton;

	/**
	 * Shared by the back button and both add buttons. Views are told apart by reference.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == backButton) {
				((Activity)getContext()).onBackPressed();
			} else if (view == addButtonEmpty || view == addButtonInList) {
				// Example: with keyLimit 3 and three rows, a toast is shown and no page opens.
				// With keyLimit 0, ShareKeyPage always opens.
				if (keyLimit > 0 && itemViews.size() >= keyLimit) {
					ViewUtils.showToast(getContext(), getResources().getString(R.string.sqydsx) + keyLimit + getResources().getString(R.string.gsq));
				} else {
					ShareKeyPage page = new ShareKeyPage(getContext());
					// A null key makes ShareKeyPage start a new key rather than show an existing
					// one.
					page.bindDevice(deviceInfo, null);
					MainLayout.getInstance().showPage(page);
				}
			}
		}
	};

	public ShareKeyListPage(Context context) {
		super(context);

		initViews(context);
	}

	/**
	 * Sends the key id under "ki". Returns the raw response body, or null when the helper returns
	 * null.
	 */
	private String requestDeleteShareKey(String keyId) {
		HttpHelper httpHelper = new HttpHelper();
		ArrayList<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<String, String>("ki", keyId));
		String response = httpHelper.requestNoCookie("https://iot.vendor.example/car/delsharekeyv2.php", "POST", params, null, true, null);
		if (null != response) {
			return response;
		}

		return null;
	}

	private void initViews(Context context) {
		setBackgroundColor(0xFFEBEBEB);

		RelativeLayout.LayoutParams params;

		//顶部栏
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
		// The id is needed by the scroll view's BELOW rule, which keeps the list under the header.
		headerLayout = new RelativeLayout(context); headerLayout.setId(ViewUtils.nextId());
		headerLayout.setBackgroundColor(0xFF020A12);
		addView(headerLayout, params);
		//标题
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		TextView textView = new TextView(getContext());
		textView.setText(getResources().getString(R.string.kcsqgl));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		textView.setTextColor(0xFFFFFFFF);
		headerLayout.addView(textView, params);

		//后退
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT); params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new com.dorrodex.ctrls.ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		headerLayout.addView(backButton, params);

		//滚动区域
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.BELOW, headerLayout.getId());
		scrollView = new ScrollView(context);
		addView(scrollView, params);

		// 内容布局
		listLayout = new LinearLayout(context);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(listLayout);

		//添加按钮
		addButtonInList = new TextView(context);
		addButtonInList.setText(getResources().getString(R.string.xzsq)); addButtonInList.setGravity(Gravity.CENTER); addButtonInList.setTextColor(0xFFFFFFFF);
		addButtonInList.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		GradientDrawable gd = new GradientDrawable(); gd.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); gd.setColor(0xFF333333);
		GradientDrawable gdPress = new GradientDrawable(); gdPress.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); gdPress.setColor(0xFF444444);
		addButtonInList.setBackground(ViewUtils.createSelector(context, gd, gdPress));
		addButtonInList.setOnClickListener(clickListener);

		// 添加按钮
		params = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(260), ViewUtils.scaleToScreenWidth(70));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addButtonEmpty = new TextView(context);
		addButtonEmpty.setText(getResources().getString(R.string.xzsq)); addButtonEmpty.setGravity(Gravity.CENTER); addButtonEmpty.setTextColor(0xFFFFFFFF);
		addButtonEmpty.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		gd = new GradientDrawable(); gd.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); gd.setColor(0xFF333333);
		gdPress = new GradientDrawable(); gdPress.setCornerRadius(ViewUtils.scaleToScreenWidth(45)); gdPress.setColor(0xFF444444);
		addButtonEmpty.setBackground(ViewUtils.createSelector(context, gd, gdPress));
		addButtonEmpty.setOnClickListener(clickListener);
		addView(addButtonEmpty, params);

		// Hidden until a load returns an empty list.
		addButtonEmpty.setVisibility(GONE);

		// 提示
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT ,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		statusTips = new StatusTips(getContext());
		addView(statusTips, params);
		statusTips.setOnVisibleChangeListener(new StatusTips.OnVisibleChangeListener() {
			@Override
			public void onVisibleChanged(boolean visible) {
				// The list is hidden while a status message shows, so the two do not overlap.
				listLayout.setVisibility(visible ? GONE : VISIBLE);
			}
		});
		statusTips.setOnRetryListener(new StatusTips.OnRetryListener() {
			@Override
			public void onRetry() {
				// A retry runs the full load again, including the device checks.
				loadShareKeys();
			}
		});
	}

	private void loadShareKeys() {
		// Without a device model, serial number and token, no request is sent and only a message
		// is shown.
		if (null == deviceInfo || TextUtils.isEmpty(deviceInfo.model) || TextUtils.isEmpty(deviceInfo.serialNumber) || TextUtils.isEmpty(deviceInfo.md5Token)) {
			statusTips.showText(getResources().getString(R.string.wljgsb));
			return;
		}

		// The status view is shown only on the first load. A reload keeps the old rows visible
		// until the new result arrives.
		if (itemViews.size() == 0) {
			statusTips.showRetry();
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<UpdateInfo> keys = getShareKeyList();
				// post runs the result handling on the view thread, where the views may be
				// changed.
				post(new Runnable() {
					@Override
					public void run() {
						if (null != keys) {
							statusTips.hide();
							showShareKeys(keys);
						} else {
							// A null list means the request failed or the response had no data
							// array. An empty list counts as success.
							statusTips.showNoNetwork();
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Rebuilds every row from the new list, so rows from a previous load never remain.
	 */
	private void showShareKeys(ArrayList<UpdateInfo> keyInfos) {
		if (keyInfos.size() > 0) {
			itemViews.clear();
			listLayout.removeAllViews();

			// Each row is 120 units high on the scaled width, and each one binds its key before it
			// is added.
			for (int i = 0; i < keyInfos.size(); i++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenWidth(120));
				ShareKeyItemView itemView = new ShareKeyItemView(getContext());
				itemView.bindKeyInfo(keyInfos.get(i));
				itemViews.add(itemView);
				listLayout.addView(itemView, params);
			}

			addButtonEmpty.setVisibility(GONE);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewUtils.scaleToScreenWidth(260), ViewUtils.scaleToScreenWidth(70));
			params.topMargin = ViewUtils.scaleToScreenWidth(60); params.gravity = Gravity.CENTER_HORIZONTAL;
			listLayout.removeView(addButtonInList);
			// Appended after all rows, so the in-list add button always sits below the last key.
			listLayout.addView(addButtonInList, params);
		} else {
			// With no keys, only the centred add button is shown; rows of an earlier load go.
			itemViews.clear();
			listLayout.removeAllViews();
			addButtonEmpty.setVisibility(VISIBLE);
		}
	}

	/**
	 * Runs on the worker thread. It also updates keyLimit as a side effect before returning the
	 * list.
	 */
	private ArrayList<UpdateInfo> getShareKeyList() {
		String devAddress = deviceInfo.serialNumber;
		//六段地址按倒序拼接
		if (null != devAddress && devAddress.length() > 0) {
			String[] address = devAddress.split(":");
			// Example: "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA". Any other number of segments is
			// sent unchanged.
			if (address.length == 6) {
				devAddress = address[5] + address[4] + address[3] + address[2] + address[1] + address[0];
			}
		}

		HttpHelper httpHelper = new HttpHelper();
		ArrayList<Pair<String, String>> params = new ArrayList<>();
		params.add(new Pair<String, String>("dn", deviceInfo.model));
		params.add(new Pair<String, String>("da", devAddress));
		String response = httpHelper.requestNoCookie("https://iot.vendor.example/car/sharekeylistv2.php", "POST", params, null, true, null);
		if (null != response) {
			JsonHelper json = new JsonHelper(response);
			// A missing key_limit_up sets the limit back to 0, which turns the limit check off.
			keyLimit = json.getIntOrDefault("key_limit_up", 0);
			JSONArray jsonArray = json.getJSONArray("data");
			if (jsonArray != null) {
				ArrayList<UpdateInfo> keyInfos = new ArrayList<>();
				// If reading any entry throws, the loop stops there and the entries read so far
				// are returned.
				try {
					for (int i = 0; i < jsonArray.length(); i++) {
						UpdateInfo updateInfo = new UpdateInfo();
						JsonHelper jh = new JsonHelper(jsonArray.getJSONObject(i));
						updateInfo.timestamp = jh.getLong("start_time");
						updateInfo.versionName = jh.getString("keyid");
						updateInfo.versionCode = jh.getInt("expire_interval");
						updateInfo.size = jh.getInt("lefttime");
						updateInfo.url = jh.getString("openlink");
						keyInfos.add(updateInfo);
					}
				} catch (Exception e) {}
				return keyInfos;
			}
		}

		return null;
	}

	/**
	 * Deletes on the server first. A row leaves the list only when the response code is 0, so a
	 * failed delete keeps the row.
	 */
	private void deleteShareKey(final String keyId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String response = requestDeleteShareKey(keyId);
				post(new Runnable() {
					@Override
					public void run() {
						if (null != response) {
							JsonHelper json = new JsonHelper(response);
							// A missing code reads as -1, which is treated as a server-side
							// failure.
							int code = json.getIntOrDefault("code", -1);
							Toast.makeText(getContext(), code == 0 ? getResources().getString(R.string.sccg) : getResources().getString(R.string.scsbfwq), Toast.LENGTH_SHORT).show();
							if (code == 0)
							for (ShareKeyItemView itemView : itemViews) {
								if (keyId.equals(itemView.getKeyInfo().versionName)) {
									listLayout.removeView(itemView);
									itemViews.remove(itemView);
									// The break comes straight after remove, so the loop ends
									// before the iterator sees the changed list.
									break;
								}
							}
						} else {
							// A null response means no reply was received, which gets a message
							// different from a server refusal.
							Toast.makeText(getContext(), getResources().getString(R.string.scsbqjc), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onInit() {

	}

	@Override
	public boolean handleBackPress() {
		return false;
	}

	@Override
	public void onStart() {
		// Loading here, not in onInit, refreshes the list each time the page starts, including
		// after ShareKeyPage has added or changed a key.
		loadShareKeys();
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public boolean onKeyUp(int i, KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean onKeyDown(int i, KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Must be called before onStart. Otherwise loadShareKeys finds no device and shows only the
	 * message.
	 */
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
