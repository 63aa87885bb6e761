/*
 * Lets the user rename, remap or delete one paired key through BLE commands, committing each
 * change only after the device answers. setKeyData binds a DeviceInfo and one DeviceKey from its
 * keys list and fills the two setting rows. An edit sets the pending field keyName or keyIndex,
 * then sendCommand shows a mask and posts a 5000 ms timeout. A handled reply in bleListener hides
 * the mask and copies the pending value into keyEntry, or for a delete removes keyEntry from
 * deviceInfo.keys and closes the page. A timeout or a missing connection calls setKeyData again,
 * which discards the pending value, and replies are handled only between onStart and onStop.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.ChoicePage;
import com.dorrodex.ctrls.ImageButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.netapi.DeviceKey;
import com.dorrodex.setting.ArrowSettingItem;
import com.dorrodex.utils.ViewUtils;

public class KeyDetailPage extends BasePage {

	private RelativeLayout titleBar;

	private TextView titleText;
	private ImageButton backButton;

	private LinearLayout contentLayout;
	private ArrowSettingItem nameItem;
	private ArrowSettingItem locationItem;
	private TextView deleteButton;

	private RelativeLayout maskLayout;
	private TipView loadingView;

	/**
	 * keyIndex and keyName hold the values just chosen. They are copied into keyEntry only when
	 * the device replies; a timeout or a missing connection sets them back to keyEntry's.
	 */
	private int keyIndex;
	private String keyName;

	private DeviceInfo deviceInfo;
	/**
	 * Holds an empty DeviceKey until setKeyData replaces it with the caller's entry.
	 */
	private DeviceKey keyEntry = new DeviceKey();

	private boolean pending;

	/**
	 * Hides the mask; keyEntry keeps its previous values, and the page shows them again.
	 */
	private Runnable timeoutTask = new Runnable(){
		@Override
		public void run(){
			ViewUtils.showToast(getContext(),getResources().getString(R.string.sbtxcsqcs));
			maskLayout.setVisibility(View.GONE);
			// setKeyData also resets keyName and keyIndex, so the next edit starts from the
			// committed values rather than the rejected ones.
			setKeyData(deviceInfo,keyEntry);
		}
	};

	private BLECore.ResponseListener bleListener = new BLECore.ResponseListener(){
		@Override
		public void onCommandResult(int cmdType,int cmdId,int result,byte[] data){
			// Replies for 0x1036 and 0x103c only drop the mask; each of the other three ids also
			// changes state below.
			if(
				cmdType == 0x1101 && 
				(cmdId == 0x1036 || cmdId == 0x1038 || cmdId == 0x103e || cmdId == 0x103c || cmdId == 0x103b) 
			    ){
				// Done first so timeoutTask cannot fire and undo a value the device has just
				// accepted.
				hideMask();
				if(cmdId == 0x103e){
					// List.remove(Object) matches by equals, so keyEntry must match an entry of
					// deviceInfo.keys for the key to leave the list.
					deviceInfo.keys.remove(keyEntry);
					// Closes this page once the entry has left the list it shares with the caller.
					MainLayout.getInstance().removeOverlay(KeyDetailPage.this);
				}
				if(cmdId == 0x103b){
					// keyName was set when the dialog accepted the name, so this is the only place
					// the new name reaches keyEntry.
					keyEntry.name = keyName;
				}
				if(cmdId == 0x1038){
					// Same pattern for the action index chosen in the list.
					keyEntry.index = keyIndex;
				}
			}
		}	
	};

	private OnClickListener clickListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			if(view == backButton){
				((Activity)getContext()).onBackPressed();
			}else if(view == nameItem){
				final InputPage inputPage = new InputPage(getContext());
				inputPage.setTitle(getResources().getString(R.string.ajmc));
				// The text field starts with the pending name, which equals keyEntry.name unless
				// an edit is still waiting.
				inputPage.setItemsFull(new String[]{ keyName },null,null,new int[]{1},new int[]{6},null);
				inputPage.setNegativeButton(getResources().getString(R.string.ok), new OnClickListener(){
					@Override
					public void onClick(View view){
						try{
							String name = inputPage.getItemText(0);
							// GB2312 encodes ASCII in one byte and each of its Chinese characters
							// in two, so the 10-byte check admits ten Latin letters or five
							// Chinese characters. A name of six Chinese characters is 12 bytes and
							// is refused with a toast.
							byte[] gbBytes = name.getBytes("gb2312");
							if(gbBytes.length > 10){ //名称长度限制为10个字节
								Toast.makeText(getContext(),getResources().getString(R.string.mccgzdcdzd5),Toast.LENGTH_LONG).show();
								return;
							}
							// The row and keyName change now, before any reply; keyEntry is left
							// alone until bleListener sees 0x103b.
							nameItem.setMessage(name);
							keyName = name;
							//钥匙索引 + 10字节名称,不足部分补0
							byte[] cmdData = new byte[11];
							cmdData[0] = (byte)keyEntry.id;
							for(int i = 0 ; i < 10 ; i++){
								if(i < gbBytes.length){
									cmdData[i+1] = gbBytes[i];
								}else{
									cmdData[i+1] = 0x00;
								}
							}
							// Without a connection, sendCommand calls setKeyData, which puts the
							// old name back in the row and in keyName.
							sendCommand(0x103b,cmdData);
							// The dialog closes once a name within the limit goes to sendCommand;
							// a refused name keeps it open for editing.
							MainLayout.getInstance().removeOverlay(inputPage);

						}catch(Exception e){
						}
					}
				});
				inputPage.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener(){
					@Override
					public void onClick(View view){
						MainLayout.getInstance().removeOverlay(inputPage);
					}
				});
				MainLayout.getInstance().showPage(inputPage);
			}else if(view == locationItem){
				final ChoicePage choicePage = new ChoicePage(getContext());
				// The list is built from deviceInfo, and the tapped position becomes keyIndex
				// directly.
				String[] itemNames = ViewUtils.buildKeyActionNames(getResources(),deviceInfo);
				choicePage.setSingleChoiceItems(itemNames,-1, new ChoicePage.OnItemClickListener(){
					@Override
					public void onItemClick(View view,int index){
						// keyIndex changes before the command is sent; if the device never
						// answers, timeoutTask restores it from keyEntry.
						keyIndex = index;
						locationItem.setMessage(ViewUtils.getKeyActionName(getResources(),deviceInfo,keyIndex));
						// Two-byte payload: the key id, then the chosen position.
						byte[] cmdData = new byte[]{(byte)keyEntry.id,(byte)keyIndex};
						sendCommand(0x1038,cmdData);
						MainLayout.getInstance().removeOverlay(choicePage);
					}
				});
				choicePage.setTitle(getResources().getString(R.string.ajdz));
				choicePage.setCanceledOnTouchOutside(false);
				MainLayout.getInstance().pushOverlay(choicePage,false);
			}else if(view == deleteButton){
				// The payload is the id byte alone. keyEntry leaves keys only after the device
				// replies.
				sendCommand(0x103e,new byte[]{(byte)keyEntry.id});
			}
		}
	};

	public KeyDetailPage(Context context){
		super(context);
		initViews(context);	
	}

	/**
	 * Needs non-null arguments. keyEntry should be the entry stored in deviceInfo.keys so that
	 * deletion can find it.
	 */
	public void setKeyData(DeviceInfo deviceInfo,DeviceKey keyEntry){
		this.deviceInfo = deviceInfo;
		this.keyEntry = keyEntry;
		this.nameItem.setMessage(keyEntry.name);
		// Resetting the pending copies here is what lets timeoutTask and sendCommand undo an edit
		// the device never confirmed.
		this.keyName = keyEntry.name;
		this.keyIndex = keyEntry.index;
		// The location row shows the label for the committed index, looked up against deviceInfo.
		this.locationItem.setMessage(ViewUtils.getKeyActionName(getResources(),deviceInfo,keyEntry.index));
	}

	private void initViews(Context context){
		setBackgroundColor(0xffebebeb);

		RelativeLayout.LayoutParams rp;
		RelativeLayout.LayoutParams rp1;
		LinearLayout.LayoutParams lp;

		titleBar = new RelativeLayout(context);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenHeight(100));
		titleBar.setId(ViewUtils.nextId());
		titleBar.setBackgroundColor(0xff0c1623);
		addView(titleBar,rp);

		RelativeLayout.LayoutParams rp2;

		titleText = new TextView(getContext());
		rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleText.setText(getResources().getString(R.string.ajsz));
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		titleText.setTextColor(0xffffffff);
		titleBar.addView(titleText,rp2);

		backButton = new ImageButton(getContext());
		rp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rp2.addRule(RelativeLayout.CENTER_VERTICAL);
		rp2.leftMargin = ViewUtils.scaleToScreenWidth(13);
		backButton.setBitmapResources(R.drawable.framework_back_normal,R.drawable.framework_back_press);
		backButton.setOnClickListener(clickListener);
		titleBar.addView(backButton,rp2);

		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rp.addRule(RelativeLayout.BELOW,titleBar.getId());
		addView(contentLayout,rp);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(110));
		nameItem = new ArrowSettingItem(context);
		nameItem.setTitle(getResources().getString(R.string.ajmc));
		nameItem.setTitleSize(17);
		nameItem.setMessageTextSize(15);
		nameItem.setOnClickListener(clickListener);
		contentLayout.addView(nameItem,lp);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(110));
		locationItem = new ArrowSettingItem(context);
		locationItem.setTitle(getResources().getString(R.string.ajdz));
		locationItem.setTitleSize(17);
		locationItem.setMessageTextSize(15);
		locationItem.setOnClickListener(clickListener);
		contentLayout.addView(locationItem,lp);

		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = ViewUtils.scaleToScreenWidth(30);
		lp.gravity = Gravity.CENTER_HORIZONTAL;

		LinearLayout btnLayout = new LinearLayout(getContext());
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.addView(btnLayout,lp);

		LinearLayout.LayoutParams lp2;

		lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewUtils.scaleToScreenWidth(100));
		deleteButton = new TextView(context);
		deleteButton.setText(getResources().getString(R.string.sc));
		deleteButton.setGravity(Gravity.CENTER);
		deleteButton.setTextColor(0xfffe4a49);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		GradientDrawable gdNormal = new GradientDrawable();
		gdNormal.setColor(0xffffffff);
		GradientDrawable gdSelected = new GradientDrawable();
		gdSelected.setColor(0xfffafafa);
		deleteButton.setBackground(ViewUtils.createSelector(context,gdNormal,gdSelected));
		deleteButton.setOnClickListener(clickListener);
		btnLayout.addView(deleteButton,lp2);

		maskLayout = new RelativeLayout(context);
		rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		// Covers everything under the title bar. Because it is clickable, it takes touches, so no
		// second edit can start while a command is waiting.
		rp.addRule(RelativeLayout.BELOW,titleBar.getId());
		maskLayout.setBackgroundColor(0x60000000);
		addView(maskLayout,rp);
		maskLayout.setClickable(true);

		loadingView = new TipView(context);
		rp1 = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(240),ViewUtils.scaleToScreenWidth(170));
		rp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		maskLayout.addView(loadingView,rp1);
		// Hidden at start: unlike the pairing page, nothing is sent until the user makes an edit.
		maskLayout.setVisibility(View.GONE);
	}

	/**
	 * Cancelling the timeout here is what keeps a late timer from rolling back a confirmed edit.
	 */
	private void hideMask(){
		maskLayout.setVisibility(View.GONE);
		removeCallbacks(timeoutTask);
	}

	private void showLoading(String message){
		maskLayout.setVisibility(View.VISIBLE);
		loadingView.setText(message);
	}

	/**
	 * Without a connection nothing is sent and no mask appears; a toast is shown and the page shows
	 * keyEntry's values again.
	 */
	private void sendCommand(int cmdTypeId,byte[] cmdData){
		if(BleServiceClient.getInstance(getContext()).isConnected()){
			showLoading(getResources().getString(R.string.clz));
			BleServiceClient.getInstance(getContext()).sendCommand(cmdTypeId,cmdData);
			// Each call posts a fresh 5000 ms timeout, which hideMask in the reply handler
			// cancels.
			postDelayed(timeoutTask,5000);
		}else{
			ViewUtils.showToast(getContext(),getResources().getString(R.string.czsbwljsb));
			setKeyData(deviceInfo,keyEntry);
		}
	}

	@Override
	public boolean onActivityResult(int requestCode,int resultCode,Intent data){
		return false;
	}

	@Override
	public boolean handleBackPress(){
		return false;
	}

	@Override
	public void onInit(){

	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event){
		return false;
	}

	@Override
	public void onStart(){
		// Registered before super.onStart and removed in onStop, so a reply arriving while the
		// page is stopped is not seen.
		BleServiceClient.getInstance(getContext()).addResponseListener(bleListener);
		super.onStart();
	}

	@Override
	public void onStop(){
		BleServiceClient.getInstance(getContext()).removeResponseListener(bleListener);
		super.onStop();
	}

	@Override
	public void onDestroy(){
		// Cancels the pending timeout so it cannot run setKeyData after the page is gone.
		removeCallbacks(timeoutTask);
	}

}
