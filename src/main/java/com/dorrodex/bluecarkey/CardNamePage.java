/*
 * Lets the user name a card and sends that name to the device over Bluetooth, either as a new card
 * or as a rename of an existing one, and can send a delete for an existing card. Each button tap
 * builds a byte payload and passes it to sendCommand, which shows a blocking loading mask and arms
 * a five-second timeout. The BLE reply listener then clears the mask and timeout, updates the
 * shared card list in ConfigStore and closes this overlay. Callers pass the card through
 * setCardInfo and call enableDelete for a card that already exists; without enableDelete, every
 * save goes out as command 4119 with no slot.
 */
package com.dorrodex.bluecarkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.AppInfo;
import com.dorrodex.utils.ViewUtils;

//卡名称修改页面
public class CardNamePage extends BasePage {
	//内容
	private AppInfo cardInfo = new AppInfo();
	/**
	 * False until enableDelete is called. It decides whether saving sends 4119 with the bare name
	 * or 4130 with the slot in front of it.
	 */
	private boolean isExistingCard;
	
	//控件
	private RelativeLayout titleBar, loadingMask;
	private EditText nameInput;
	private TextView titleText, saveButton, deleteButton;
	private ImageButton backButton;
	private LinearLayout contentLayout;
	private TipView loadingView; 
	
	//消息回调
	private Runnable timeoutTask = new Runnable() {		
		// sendCommand posts this for 5000 ms. If hideLoading has not removed it by then, it shows
		// a failure toast and lifts the mask but leaves the page open.
		@Override
		public void run() {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
			loadingMask.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Registered only between onStart and onStop. Only replies of type 4353 to command
	 * 4119, 4130 or 4131 are handled.
	 */
	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener() {

		@Override
		public void onCommandResult(int cmdType, int cmdId, int result, byte[] buf) {
			// 只处理本页面发出的添加/删除/修改命令的回复
			if(cmdType == 4353) {
				if(cmdId == 4119
						|| cmdId == 4130
						|| cmdId == 4131) {
					// Runs for any of the three commands whatever the result, so the mask and the
					// pending timeout are cleared even when the reply reports failure.
					hideLoading();
					// For 4119, only result 1 with at least three bytes reaches the page close
					// below. Results 0 and 2 show their toasts and keep the page open for another
					// try, and any other result or a short buffer returns silently.
					if(cmdId == 4119) {
						if(result == 1) {
							if(buf == null || buf.length < 3) {
								return;
							}
							// buf[0] is not read. buf[1] becomes the slot and buf[2] the state;
							// for example, {x, 3, 1} gives slot 3 and state 1 before the card is
							// appended to the shared list.
							cardInfo.slot = buf[1];
							cardInfo.state = buf[2];
							ConfigStore.getDeviceInfo().cards.add(cardInfo);
							Toast.makeText(getContext(), getResources().getString(R.string.kptjcg), Toast.LENGTH_SHORT).show();
						} else if(result == 0) {
							ViewUtils.showToast(getContext(), getResources().getString(R.string.kpslycg));
							return;
						} else if(result == 2) {
							ViewUtils.showToast(getContext(), getResources().getString(R.string.kpyczqwcf));
							return;
						} else {
							return;
						}
					}
					// The card leaves the list only when the device confirms the delete.
					if(cmdId == 4131 && result == 1) {
						// List.remove finds the entry through AppInfo's equals, so the list entry
						// must compare equal to this page's cardInfo.
						cardInfo.state = 0;
						ConfigStore.getDeviceInfo().cards.remove(cardInfo);
					}
					// Reached by a successful 4119 and by 4130 or 4131 with any result, so renames
					// and deletes close the page even when the device reports failure.
					MainLayout.getInstance().removeOverlay(CardNamePage.this);
				}
			}
		}
		
	};
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Goes through the hosting Activity's back handling instead of removing the overlay
			// directly; the cast requires the page's context to be an Activity.
			if(view == backButton) {
				((Activity)getContext()).onBackPressed();
			}
			else if(view == saveButton) {
				try {
					String name = nameInput.getText().toString();
					if(name.length() == 0) {
						Toast.makeText(getContext(), getResources().getString(R.string.qsrkpmc), Toast.LENGTH_LONG).show();
						return;
					}
					// The limit counts GB2312 bytes, not characters. ASCII letters take one byte
					// and Chinese characters two, so "abc" is 3 bytes, five Chinese characters fit
					// exactly in 10, and six (12 bytes) are refused.
					byte nameBytes[] = name.getBytes("gb2312");
					if(nameBytes.length > 10) {
						Toast.makeText(getContext(), getResources().getString(R.string.mccgzdcdzd5), Toast.LENGTH_LONG).show();
						return;
					}
					
					// The name is written to cardInfo before any reply arrives, so it stays
					// changed even if the command later fails or times out.
					cardInfo.name = name;
					if(!isExistingCard) {
						// 名称固定10字节, 不足补0
						byte param[] = new byte[10];
						// For "abc" the 10-byte payload is its three bytes followed by seven zero
						// bytes.
						for(int i = 0; i < param.length; i ++) {
							param[i] = i < nameBytes.length ? nameBytes[i] : (byte)0;
						}
						sendCommand(4119, param);	
					} else {
						// 卡序号 + 10字节名称
						byte param[] = new byte[11];
						// The slot comes from a 4119 reply or from the object given to
						// setCardInfo, and the cast keeps only its low 8 bits.
						param[0] = (byte)cardInfo.slot;
						// The same padding shifted one place: "abc" yields the slot, three name
						// bytes and then seven zeros, 11 bytes in all.
						for(int i = 0; i < 10; i ++) {
							param[i + 1] = i < nameBytes.length ? nameBytes[i] : (byte)0;
						}
						sendCommand(4130, param);	
					}
				} catch (Exception e) {
				}
			}
			else if(view == deleteButton) {
				// Sends the slot followed by a zero byte. The card leaves the list only when the
				// reply reports result 1.
				sendCommand(4131, new byte[]{(byte)cardInfo.slot, 0});
			}
		}

	};
	
	public CardNamePage(Context context) {
		super(context);
		// Every view is built here, so setCardInfo and enableDelete, which touch nameInput,
		// deleteButton and titleText, can be called right after construction.
		initViews(context);
	}

	@Override
	public void onInit() {
	}

	private void initViews(Context context) {
		setBackgroundColor(0xffebebeb);
		RelativeLayout.LayoutParams params = null;
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(100));
		titleBar = new RelativeLayout(context);
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xFF0C1623);
		addView(titleBar, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText = new TextView(getContext());
		titleText.setText(getResources().getString(R.string.xgkpmc));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		titleText.setTextColor(0xFFFFFFFF);
		titleBar.addView(titleText, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton = new ImageButton(getContext());
		backButton.setBitmapResources(R.drawable.framework_back_normal, R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton, params);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		addView(contentLayout, params);
		
		int nameInputHeight = ViewUtils.scaleToScreenWidth(80);
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, nameInputHeight);
		linearParams.topMargin = ViewUtils.scaleToScreenWidth(100);
		linearParams.gravity = Gravity.CENTER_HORIZONTAL;
		linearParams.leftMargin = linearParams.rightMargin = ViewUtils.scaleToScreenWidth(30);
		nameInput = new EditText(context);
		nameInput.setTextColor(0xFF000000);
		nameInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		nameInput.setHint(getResources().getString(R.string.qsrkpmc));
		nameInput.setSingleLine();
		nameInput.setGravity(Gravity.CENTER_VERTICAL);
		contentLayout.addView(nameInput, linearParams);
		
		GradientDrawable nameInputBackground = new GradientDrawable();
		nameInputBackground.setCornerRadius(ViewUtils.scaleToScreenWidth(10));
		nameInputBackground.setColor(0xFFFFFFFF);
		nameInputBackground.setStroke(ViewUtils.scaleToScreenWidth(1), 0xFFDDDDDD);
		nameInput.setBackground(nameInputBackground);
		
		int buttonHeight = ViewUtils.scaleToScreenWidth(80);
		linearParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearParams.topMargin = ViewUtils.scaleToScreenWidth(100);
		linearParams.gravity = Gravity.CENTER_HORIZONTAL;
		LinearLayout buttonLayout = new LinearLayout(getContext());
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(buttonLayout, linearParams);
		
		int deleteButtonWidth = ViewUtils.scaleToScreenWidth(200);
		linearParams = new LinearLayout.LayoutParams(deleteButtonWidth, buttonHeight);
		linearParams.rightMargin = ViewUtils.scaleToScreenWidth(60);
		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.sc));
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setTextColor(0xFFFFFFFF);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		GradientDrawable deleteNormal = new GradientDrawable(), deletePressed = new GradientDrawable();
		deleteNormal.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
		deleteNormal.setColor(0xFF999999);
		deletePressed.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
		deletePressed.setColor(0xFFAAAAAA);
		deleteButton.setBackground(ViewUtils.createSelector(context, deleteNormal, deletePressed));
		deleteButton.setOnClickListener(clickListener);
		buttonLayout.addView(deleteButton, linearParams);
		
		// Delete stays hidden until enableDelete, so a new card can only be saved.
		deleteButton.setVisibility(View.GONE);
		
		int saveButtonWidth = ViewUtils.scaleToScreenWidth(200);
		linearParams = new LinearLayout.LayoutParams(saveButtonWidth, buttonHeight);
		saveButton = new TextView(context);
		saveButton.setText(getResources().getString(R.string.bc));
		saveButton.setGravity(Gravity.CENTER);
		saveButton.setTextColor(0xFFFFFFFF);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		GradientDrawable saveNormal = new GradientDrawable(), savePressed = new GradientDrawable();
		saveNormal.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
		saveNormal.setColor(0xFF333333);
		savePressed.setCornerRadius(ViewUtils.scaleToScreenWidth(45));
		savePressed.setColor(0xFF444444);
		saveButton.setBackground(ViewUtils.createSelector(context, saveNormal, savePressed));
		saveButton.setOnClickListener(clickListener);
		buttonLayout.addView(saveButton, linearParams);
		
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The mask starts below the title bar, which leaves the back button reachable while a
		// command is pending.
		params.addRule(RelativeLayout.BELOW, titleBar.getId());
		loadingMask = new RelativeLayout(context);
		loadingMask.setBackgroundColor(0x60000000);
		addView(loadingMask, params);
		// Being clickable, the mask swallows touches, so save and delete under it cannot be
		// pressed again while a reply is awaited.
		loadingMask.setClickable(true);
		
		params = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240), ViewUtils.scaleToScreenWidth(170));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView = new TipView(context);
		loadingMask.addView(loadingView, params);
		
		loadingMask.setVisibility(View.GONE);
	}

	/**
	 * Removing the timeout here keeps a late failure toast from appearing after a reply has
	 * already arrived.
	 */
	private void hideLoading() {
		loadingMask.setVisibility(View.GONE);
		removeCallbacks(timeoutTask);
	}
	
	private void sendCommand(int command, byte[] param) {
		// When disconnected, nothing is sent and no timeout is armed; only a toast is shown.
		if(BleServiceClient.getInstance(getContext()).isConnected()) {
			showLoading(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(command, param);
			// Each call posts another timeout. removeCallbacks in hideLoading drops every pending
			// instance of it.
			postDelayed(timeoutTask, 5000L);
		} else {
			ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
		}
	}
	
	private void showLoading(String hint) {
		loadingMask.setVisibility(View.VISIBLE);
		loadingView.setText(hint);
	}
	
	@Override
	public void onStart() {
		// Attached before the base start logic and detached in onStop, so replies that arrive
		// while the page is stopped are not handled.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
		super.onStart();
	}

	@Override
	public void onStop() {
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Cancels any pending timeout so it cannot act on a destroyed page, then sends 4129 with
		// no payload without checking the connection.
		removeCallbacks(timeoutTask);
		BleServiceClient.getInstance(getContext()).sendCommand(4129, null);
	}
	
	@Override
	public boolean handleBackPress() {
		return false;
	}
	
	public void setCardInfo(AppInfo cardInfo) {
		// Keeps the given object itself, so the slot, state and name this page writes land on that
		// same instance.
		this.cardInfo =  cardInfo;
		nameInput.setText(cardInfo.name);
	}

	/**
	 * Switches to editing an existing card: saving then sends 4130 with cardInfo.slot, the delete
	 * button appears and the title changes.
	 */
	public void enableDelete() {
		isExistingCard = true;
		deleteButton.setVisibility(View.VISIBLE);
		titleText.setText(getResources().getString(R.string.bjkp));
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
