/*
 * Runs the main key screen. It builds its whole view tree in code, ties it to the app-wide
 * BleServiceClient, and turns button gestures into two-byte commands. It also turns the client's
 * callbacks back into status text, icons and toasts. Construction goes through initViews, which
 * loads the saved DeviceInfo, registers the state, connection and response listeners, and asks the
 * client to connect. When the client is not ready, control walks requestBluetooth, then
 * checkBluetoothState, then showLocationDialog, falling back to a tappable permission link, and
 * onStart resumes whichever step was left waiting. The one shared DeviceInfo is both shown and
 * written to: sendKeyCommand stores the last action in it for the response handler to read back.
 */
package com.dorrodex.bluecarkey;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrodex.ctrls.AlertDialog;
import com.dorrodex.ctrls.IconButton;
import com.dorrodex.ctrls.InputPage;
import com.dorrodex.ctrls.TipView;
import com.dorrodex.framework.BasePage;
import com.dorrodex.netapi.BaseResponse;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.permissions.PermissionRequest;
import com.dorrodex.utils.ViewUtils;

/**
 * Home page: shows the connection state, sends key commands and guides through Bluetooth and permission setup.
 */
public class HomePage extends BasePage {
    private Handler handler = new Handler();
    /**
     * Guards the first-run connect dialog in checkBluetoothState so it appears at most once per
     * page instance; later passes go straight to the permission link.
     */
    private boolean bluetoothDialogShown = false;
    // Set when the page comes back to the foreground and should re-check the connection
    private boolean pendingConnect = false;
    /**
     * Fires 5 seconds after sendWithProgress unless cancelled, showing a toast and hiding the
     * popup itself. hideNotification cancels it; hidePopup only hides the layout and leaves it
     * armed.
     */
    private Runnable popupTimeoutRunnable = new Runnable() {
        public void run() {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.sbtxcsqcs));
            popupLayout.setVisibility(GONE);
        }
    };
    /**
     * Posted by scheduleHint. The alpha runs 1 to 0 to 1 over 2000 ms and repeats twice more, so
     * the hint blinks for about 6 seconds and then stays visible.
     */
    private Runnable showHintRunnable = new Runnable() {
        public void run() {
            hintLayout.setVisibility(VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(hintLayout, "alpha", 1.0f, 0.0f, 1.0f);
            animator.setDuration(2000);
            animator.setRepeatCount(2);
            animator.start();
        }
    };
    /**
     * Plays the lock and unlock clicks and is released in onDestroy. If loading either asset
     * throws, that sound's id field keeps its default 0.
     */
    private SoundPool soundPool;
    private int lockedSoundId;
    private int unlockedSoundId;

    /**
     * Set while the change-password dialog is up so promptChangePassword cannot stack a second
     * one; every way out of that dialog clears it again.
     */
    private boolean passwordPromptShown;
    /**
     * Set when the permission link replaces the status text. While this or locationPromptShown is
     * set, refreshDeviceInfo leaves that text alone when not connected, and onStart retries
     * requestBluetooth once permissions are granted.
     */
    private boolean bluetoothPromptShown;
    /**
     * Set when the location dialog is shown; onStart clears it and retries requestBluetooth after
     * location services are on again.
     */
    private boolean locationPromptShown;

    private BleServiceClient bleManager;
    /**
     * Kept so onDestroy can remove exactly this listener object from the shared client.
     */
    private BLECore.ResponseListener responseListener;
    /**
     * Loaded once from ConfigStore and changed in place. bleManager.loadDeviceInfo refreshes it
     * from replies, sendKeyCommand writes the last key action into it, and ConfigStore.save is
     * called after such changes.
     */
    private DeviceInfo device;
    private View batteryIcon;
    private View lockedIcon;
    private View keyIcon;
    private RelativeLayout topLayout;
    private TextView titleText;
    private IconButton changeDeviceButton;
    private RelativeLayout bottomLayout;
    private TextView statusMessage;
    private FrameLayout hintLayout;
    private TextView hintText;
    private TextView batteryText;
    private LinearLayout batteryLayout;
    private LinearLayout rightColumn;
    private LinearLayout leftColumn;
    private KeyPressButton lockButton;
    private KeyPressButton unlockButton;
    private KeyPressButton trunkButton;
    private KeyPressButton soundButton;
    private IconButton keepUnlockButton;
    private IconButton shareButton;
    private IconButton settingButton;
    private TipView tipView;
    private RelativeLayout popupLayout;
    private FrameLayout messageLayout;
    private TextView messageText;
    private TextView connectStatusText;
    private LinearLayout statusPill;
    /**
     * Column templates, each 100 wide with a 10 margin on the outer side; the right one also has
     * right gravity. Every button copies gravity and margins from one of them into its own
     * LayoutParams.
     */
    private LinearLayout.LayoutParams leftColumnParams;
    private LinearLayout.LayoutParams rightColumnParams;
    private KeyGuideView overlayView;
    /**
     * The uiLayout value the columns were last built for. refreshDeviceInfo compares it with
     * ConfigStore to detect a switch and rebuild the columns.
     */
    private int keyLayoutMode;
    /**
     * Spinning indicator inside the car image, started and stopped by updateRotation from the
     * battery and start voltages.
     */
    private View engineView;
    // Repeats the hold command every 3 seconds while a key is pressed
    private Runnable keepAliveRunnable = new Runnable() {
        public void run() {
            // Sends command 4112 with no payload on every tick. Nothing here checks the
            // connection; the loop ends only when stopKeepAlive removes the callback.
            bleManager.sendCommand(4112, null);
            HomePage.this.postDelayed(HomePage.this.keepAliveRunnable, 3000L);
        }
    };
    /**
     * Posted by showTimedMessage and removed by showMessage, so an older timer never hides a newer
     * message.
     */
    private Runnable hideMessageRunnable = new Runnable() {
        public void run() {
            hideMessage();
        }
    };

    /**
     * Replaces the status line with the permission sentence, which uses a different string from
     * API 31 on. The safeNotice part of it is coloured and tappable, and a tap restarts
     * requestPermissionThenScan. The title resource must contain safeNotice, because the span
     * range comes from indexOf.
     */
    private void showPermissionLink() {
        String safeNotice = getResources().getString(R.string.djsqqx);
        String title = this.getResources().getString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? R.string.ljsbxydly : R.string.sslysbxy);
        // Example: if safeNotice is 4 characters long and starts at index 10 of title, both spans
        // cover [10, 14).
        int matchStart = title.indexOf(safeNotice);
        int matchEnd = matchStart + safeNotice.length();
        SpannableString spannableString = new SpannableString(title);
        spannableString.setSpan(
                new ForegroundColorSpan(0xA000F311),
                matchStart, matchEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // The click only reaches this span because initViews gave statusMessage a
        // LinkMovementMethod.
        spannableString.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        requestPermissionThenScan();
                    }

                    // Overrides the default link look so the tappable part keeps the same
                    // translucent green as the colour span and has no underline.
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(0xA000F311);
                        ds.setUnderlineText(false);
                    }
                },
                matchStart, matchEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusMessage.setText(spannableString);
        // Marks the link as on screen so refreshDeviceInfo will not overwrite it and onStart knows
        // to retry.
        bluetoothPromptShown = true;
    }

    /**
     * Gate for every tap handler and for the share, settings and keep-unlock buttons. When keyless
     * is disabled it toasts the server message stored in extraInfo and returns false. The press
     * and release handlers of the key buttons do not call it.
     */
    private boolean checkReady() {
        if (!ConfigStore.getState().keylessEnabled) {
            ViewUtils.showToast(getContext(), ConfigStore.getState().extraInfo);
        }
        return ConfigStore.getState().keylessEnabled;
    }

    /**
     * The dialog appears only on API 28 through 30 with location services off. Below 28, from 31
     * on, or with location on, the code goes straight to bleManager.connect.
     */
    private void showLocationDialog() {
        boolean alertLocation = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
                        !ViewUtils.isLocationEnabled(getContext()))) {
            alertLocation = true;
        }
        // In this dialog the negative button opens the system location settings in a new task, and
        // the positive one sends the app to the background. Touching outside is disabled, so one
        // of the two must be chosen.
        if (alertLocation) {
            AlertDialog dialog = new AlertDialog(getContext());
            String messageText = getResources().getString(R.string.smlysbxdk);
            dialog.setText(getResources().getString(R.string.dksjdw), messageText);
            dialog.setCancelableOnTouchOutside(false);
            dialog.setNegativeButton(getResources().getString(R.string.qsz), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.tc), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainLayout.getInstance().moveToBackground();
                }
            });
            dialog.show();
            // The flag and the status text stay until onStart sees location enabled and retries.
            locationPromptShown = true;
            statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            statusMessage.setText(getResources().getString(R.string.qxdksjdwgn));
        } else {
            // The cast selects the DeviceInfo overload of connect.
            bleManager.connect((DeviceInfo) null);
        }
    }

    /**
     * Asks for BLECore.getRequiredPermissions through PermissionRequest. Only when all are granted
     * does the chain go on to requestBluetooth; otherwise the permission link is shown again, so
     * tapping it retries this same request.
     */
    private void requestPermissionThenScan() {
        new PermissionRequest((Activity) getContext(), BLECore.getRequiredPermissions(),
                new PermissionRequest.Callback() {
                    @Override
                    public void onFinished(boolean allGranted) {
                        if (allGranted) {
                            requestBluetooth();
                        } else {
                            showPermissionLink();
                        }
                    }
                }).requestPermissions();
    }

    /**
     * Starts connecting to the given device.
     */
    private void startConnect(DeviceInfo data) {
        // Resets the status line and pill to the not-connected look before connecting, so a
        // previous device's connected state does not stay on screen while another is tried.
        statusMessage.setVisibility(VISIBLE);
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusMessage.setText(getResources().getString(R.string.zzljsb) + "...");
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.scaleByDensity(50));
        background.setColor(0x20FF4646);
        background.setStroke(ViewUtils.scaleByDensity(1), 0xA0FF4646);
        statusPill.setBackground(background);

        connectStatusText.setText(getResources().getString(R.string.wljsb));
        connectStatusText.setTextColor(0xA0FF4646);
        // The page's own device field is not replaced here; only the selected DeviceInfo goes to
        // the client.
        bleManager.connect(data);
    }

    /**
     * Updates the page after the device has connected.
     */
    private void handleConnected() {
        // Pushes the page's DeviceInfo to the client first. It then removes any pending
        // showHintRunnable so the hint does not appear after the connection succeeded.
        bleManager.setDeviceInfo(device);
        hintText.clearAnimation();
        hintLayout.setVisibility(GONE);
        removeCallbacks(showHintRunnable);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.scaleByDensity(50));
        background.setColor(0x2000F311);
        background.setStroke(ViewUtils.scaleByDensity(1), 0xA000F311);
        statusPill.setBackground(background);

        connectStatusText.setTextColor(0xA000F311);
        connectStatusText.setText(this.getResources().getString(R.string.yljsb));
        // refreshDeviceInfo now sees isConnected and shows the alias or the client's message.
        refreshDeviceInfo();
    }

    /**
     * All three constructors end in initViews, so the page is fully built and already connecting
     * once constructed.
     */
    public HomePage(Context context) {
        super(context);
        initViews(context);
    }

    public HomePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public HomePage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Marks that the next onStart should re-check the connection, the hint and the device status;
     * onStart consumes and clears the flag. With keyless off, DeviceChecker.resetChecking runs
     * before onStart's later checkDevice call.
     */
    public void markPendingConnect() {
        pendingConnect = true;
        if (!ConfigStore.getState().keylessEnabled) {
            DeviceChecker.resetChecking();
        }
    }

    /**
     * Start of the setup chain. With Bluetooth off it asks the system to enable it under request
     * code 1000, which onActivityResult matches; with Bluetooth on it goes on to the permission
     * check.
     */
    private void requestBluetooth() {
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusMessage.setText(getResources().getString(R.string.zzljsb) + "...");
        if (!bleManager.isBluetoothEnabled()) {
            try {
                Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ((Activity) getContext()).startActivityForResult(requestIntent, 1000);
            } catch (SecurityException e) {
                // A SecurityException from startActivityForResult ends up as a status message
                // instead of a system prompt.
                statusMessage.setText(getResources().getString(R.string.wkqlyqxkq));
            }
        } else {
            checkBluetoothState();
        }
    }

    /**
     * Second step of the chain. Missing permissions lead to the first-run dialog (once per page)
     * or to the permission link; granted permissions lead to showLocationDialog.
     */
    private void checkBluetoothState() {
        if (!BLECore.hasPermissions(getContext())) {
            if (ConfigStore.isFirstRun() && !bluetoothDialogShown) {
                bluetoothDialogShown = true;
                AlertDialog dialog = new AlertDialog(getContext());
                String initLockerText = getResources().getString(R.string.yyhqlysm);
                // API 31 and later get a different explanation text.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    initLockerText = getResources().getString(R.string.yyljlysb);
                }
                // The negative button starts the permission request and the positive one falls
                // back to the permission link, so either choice leaves a way to retry.
                dialog.setStyledText(getResources().getString(R.string.sblj), 20, 1, initLockerText, 16, 3);
                dialog.setCancelableOnTouchOutside(false);
                dialog.setPositiveTextColor(0xff666666);
                dialog.setNegativeTextColor(0xFFFFD05E);
                dialog.setNegativeButton(getResources().getString(R.string.kslj), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissionThenScan();
                    }
                });
                dialog.setPositiveButton(getResources().getString(R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPermissionLink();
                    }
                });
                dialog.show();
            } else {
                showPermissionLink();
            }
        } else {
            showLocationDialog();
        }
    }

    /**
     * Builds the page and hooks it to the client in this order: load the device, load the sounds,
     * get the client, register the listeners, ask the client to connect, create all views, and
     * finally fill them with refreshDeviceInfo.
     */
    private void initViews(Context context) {
        // Every later step, including the listeners below, reads this object, so it has to be set
        // first.
        device = ConfigStore.getDeviceInfo();

        // Up to 4 simultaneous streams, played on the music stream.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        try {
            lockedSoundId = soundPool.load(context.getAssets().openFd("locked.mp3"), 1);
            unlockedSoundId = soundPool.load(context.getAssets().openFd("unlocked.mp3"), 1);
        } catch (Exception ignored) {
        }
        // Passes the application context rather than the activity's.
        bleManager = BleServiceClient.getInstance(getContext().getApplicationContext());

        // Posting defers updateConnectionState until the constructor has finished. That method
        // touches statusMessage, hintLayout and the other views, which are only created further
        // down in initViews.
        if (bleManager.isServiceAlive()) {
            // The service may already be ready before this page was created
            post(new Runnable() {
                public void run() {
                    updateConnectionState();
                }
            });
        }
        bleManager.setStateListener(new BleServiceClient.ServiceStateListener() {
            @Override
            public void onDisconnected() {
            }

            @Override
            public void onConnected() {
                // Configures the client before any state refresh, in this order: device,
                // foreground mode, shake type from settings, then the auth key taken from
                // device.md5Token.
                bleManager.setDeviceInfo(device);
                bleManager.setRunningInBackground(false);
                bleManager.setShakeType(ConfigStore.getState().shakeType);
                bleManager.setAuthKey(device.md5Token);

                // Car wash mode puts the KeyGuideView overlay over the page.
                if (device.carWashMode) {
                    showOverlay();
                }
                updateConnectionState();
            }
        });

        // The cast picks the Bundle overload of connect.
        bleManager.connect((android.os.Bundle) null);
        // Connection callbacks mostly repaint the status pill and text. Of the error codes, only
        // ERROR_PASSWORD is acted on, by opening the password input.
        bleManager.setConnectionListener(new BLECore.ConnectionListener() {
            @Override
            public void onCountdown(int remainingSeconds) {
                showConnectError(remainingSeconds);
            }

            @Override
            public void onAuthenticating() {
                showStatusText();
            }

            @Override
            public void onConnecting() {
                Log.d("dev", "onBackgroundConnecting");
                showStatusText();
            }

            @Override
            public void onError(int code) {
                if (code == BLECore.ERROR_PASSWORD)
                    onPasswordError();
            }

            @Override
            public void onDisconnected() {
                showStatusText();
            }

            @Override
            public void onScanning() {
                // While scanning, the status line shows whatever message the client holds.
                statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                statusMessage.setText(bleManager.getMessage());
            }

            @Override
            public void onConnected() {
                handleConnected();
            }
        });
        // Dispatch rules: type 4353 carries key and device results and branches on command; a few
        // other types each map to one outcome. Any path that sets message ends in one short toast,
        // and paths that return early show none.
        bleManager.addResponseListener(responseListener = new BLECore.ResponseListener() {
            @Override
            public void onCommandResult(int type, int command, int result, byte[] data) {
                String message;
                // For type 4353 the command decides. Info and status commands refresh the page and
                // return, a listed group is ignored, and the rest fall through to the handling on
                // result.
                if (type == 4353) {
                    if (command == 4102) {
                        // Command 4102 refreshes the whole display and saves, then asks
                        // DeviceChecker about the device. Reply code 1008 disables keyless and
                        // stores the reply message for checkReady to show. Code 0 enables keyless
                        // and may offer a password change. Any other code changes nothing.
                        bleManager.loadDeviceInfo(device);
                        if (device.carWashMode) {
                            showOverlay();
                        }
                        refreshDeviceInfo();
                        updateRotation();
                        ConfigStore.save(getContext());
                        DeviceChecker.checkDevice(device, new ResponseCallback() {
                            @Override
                            public void onResponse(BaseResponse data, byte[] deviceKey) {
                                if (data.code == 1008) {
                                    ConfigStore.getState().keylessEnabled = false;
                                    ConfigStore.getState().extraInfo = data.message;
                                    ConfigStore.save(getContext());
                                    // Deactivation needs sdkInt of 20 or more with verbose set;
                                    // the activation below needs the same sdkInt with verbose
                                    // clear.
                                    if (device.sdkInt >= 20 && device.verbose) {
                                        bleManager.deactivate();
                                    }
                                    // Shows the message just stored as a toast right away.
                                    checkReady();
                                } else if (data.code == 0) {
                                    ConfigStore.getState().keylessEnabled = true;
                                    ConfigStore.save(getContext());
                                    if (device.sdkInt >= 20 && !device.verbose) {
                                        bleManager.activate(deviceKey);
                                    }
                                    promptChangePassword();
                                }
                            }
                        });
                        return;
                    }
                    // 4103 only updates the voltage text and the engine spin, a smaller repaint
                    // than refreshDeviceInfo.
                    if (command == 4103) {
                        bleManager.loadDeviceInfo(device);
                        updateBatteryText();
                        updateRotation();
                        return;
                    }
                    if (command == 4107) {
                        bleManager.loadDeviceInfo(device);
                        refreshDeviceInfo();
                        return;
                    }
                    if (command == 4145) {
                        bleManager.loadDeviceInfo(device);
                        refreshDeviceInfo();
                        ConfigStore.save(getContext());
                        return;
                    }
                    // These commands produce no UI response at all, whatever result they carry.
                    if (command == 4120 || command == 4121 || command == 4118 || command == 4128 || command == 4129
                            || command == 4119 || command == 4117 || command == 4139 || command == 4137
                            || command == 4138 || command == 4133 || command == 4153 || command == 4154
                            || command == 4148 || command == 4149 || command == 4132) {
                        return;
                    }
                    // result 1 takes the branch below; any other value sets the czsb message.
                    if (result == 1) {
                        // Lock and unlock replies set the lock badge after refreshDeviceInfo has
                        // set it from lockState, so the reply decides which drawable shows.
                        if (command == CommandCodes.KEY_LOCK) {
                            bleManager.loadDeviceInfo(device);
                            refreshDeviceInfo();
                            showActionResult(command);
                            lockedIcon.setVisibility(VISIBLE);
                            lockedIcon.setBackgroundResource(R.drawable.locked);
                            return;
                        } else if (command == CommandCodes.KEY_UNLOCK) {
                            bleManager.loadDeviceInfo(device);
                            refreshDeviceInfo();
                            showActionResult(command);
                            lockedIcon.setVisibility(VISIBLE);
                            lockedIcon.setBackgroundResource(R.drawable.unlocked);
                            return;
                        } else if (command == CommandCodes.KEY_FUNCTION_1 || command == CommandCodes.KEY_FUNCTION_2) {
                            bleManager.loadDeviceInfo(device);
                            refreshDeviceInfo();
                            showActionResult(command);
                            return;
                        } else if (command == 4097) {
                            message = getResources().getString(R.string.ygbkjjs);
                        } else if (command == 4098) {
                            message = getResources().getString(R.string.ydkkjjs);
                        } else {
                            if (command == 4111 || command == 4118) {
                                return;
                            }
                            // 4147 is the reply to sendKeepUnlock. In car wash mode it takes down
                            // the progress popup and cancels its timeout before showing the
                            // overlay. Otherwise the popup stays until popupTimeoutRunnable fires.
                            if (command == 4147) {
                                bleManager.loadDeviceInfo(device);
                                if (device.carWashMode) {
                                    hideNotification();
                                    showOverlay();
                                }
                                return;
                            }
                            if (command == 4114 || command == 4115 || command == 4120 || command == 4121) {
                                return;
                            }
                            // Any other successful command gets the czcg toast.
                            message = getResources().getString(R.string.czcg);
                        }
                    } else {
                        message = getResources().getString(R.string.czsb);
                    }
                } else if (type == 8707) {
                    // Types 8707 and 8710 and the paths above that set message all share the toast
                    // at the end of the method.
                    message = getResources().getString(R.string.mmxgcg);
                } else if (type == 8708) {
                    // Type 8708 replaces the stored token with this fixed constant, hands it to
                    // the client as the auth key and saves. It then uses a dialog instead of a
                    // toast. promptChangePassword compares the token against the same constant.
                    device.md5Token = "e10adc3949ba59abbe56e057f20f883e";
                    bleManager.setDeviceInfo(device);
                    bleManager.setAuthKey(device.md5Token);
                    ConfigStore.save(getContext());
                    AlertDialog dialog = new AlertDialog(getContext());
                    dialog.setCancelableOnTouchOutside(false);
                    dialog.setText("", getResources().getString(R.string.yfsczmmzl));
                    dialog.setNegativeButton(getResources().getString(R.string.zdlms), null);
                    dialog.show();
                    return;
                } else if (type == 8710) {
                    bleManager.loadDeviceInfo(device);
                    // Only the first byte of data is read: 1 picks sbjhcg and any other value
                    // sbjhsb.
                    if (data[0] == 1) {
                        message = getResources().getString(R.string.sbjhcg);
                    } else {
                        message = getResources().getString(R.string.sbjhsb);
                    }
                } else {
                    // Every other type ends here without a toast; 8711 only reloads the device
                    // fields.
                    if (type == 8711) {
                        bleManager.loadDeviceInfo(device);
                    }
                    return;
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
        // Three layers follow. topLayout holds the title bar. bottomLayout fills the page with the
        // car image, status text and the two key columns. popupLayout is added last and sits over
        // both below the top bar.
        setBackgroundColor(0xFF020A12);
        Typeface faceMedium = Typeface.createFromAsset(context.getAssets(), "PingFang SC Regular_mianfeiziti.com.ttf");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        topLayout = new RelativeLayout(context);
        // The id lets popupLayout be placed BELOW the top bar later.
        topLayout.setId(ViewUtils.nextId());
        addView(topLayout, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bottomLayout = new RelativeLayout(context);
        addView(bottomLayout, layoutParams);

        // topBarTotalHeight is the top background's margin plus its height and bounds the car
        // image below.
        int topMargin = ViewUtils.scaleToScreenWidth(110);
        int topHeight = ViewUtils.scaleToScreenWidth(109);
        int topBarTotalHeight = topMargin + topHeight;
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(700), topHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = topMargin;
        View topBgView = new View(context);
        topBgView.setBackgroundResource(R.drawable.home_top_bg);
        topLayout.addView(topBgView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(640), LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = ViewUtils.scaleByDensity(40);
        RelativeLayout titleLayout = new RelativeLayout(context);
        topLayout.addView(titleLayout, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = ViewUtils.scaleByDensity(50);
        titleText = new TextView(context);
        titleText.setSingleLine();
        titleText.setTextColor(0xFFffffff);
        titleText.setTextSize(18);
        titleText.setText(getResources().getString(R.string.lycys));
        titleText.setGravity(Gravity.CENTER);
        titleText.setTypeface(faceMedium);
        titleLayout.addView(titleText, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = ViewUtils.scaleByDensity(30);
        LinearLayout rightLayout = new LinearLayout(getContext());
        titleLayout.addView(rightLayout, layoutParams);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(60), ViewUtils.scaleByDensity(60));
        layoutParams2.rightMargin = ViewUtils.scaleByDensity(20);
        layoutParams2.gravity = Gravity.CENTER_VERTICAL;
        changeDeviceButton = new IconButton(getContext());
        changeDeviceButton.setBitmapResources(R.drawable.change, R.drawable.change_press);
        rightLayout.addView(changeDeviceButton, layoutParams2);
        changeDeviceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceChange();
            }
        });
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.scaleByDensity(50));
        layoutParams3.gravity = Gravity.CENTER_VERTICAL;
        statusPill = new LinearLayout(getContext());
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.scaleByDensity(50));
        background.setColor(0x20FF4646);
        background.setStroke(ViewUtils.scaleByDensity(1), 0xA0FF4646);
        statusPill.setBackground(background);
        statusPill.setId(View.generateViewId());
        rightLayout.addView(statusPill, layoutParams3);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams4.gravity = Gravity.CENTER_VERTICAL;
        layoutParams4.leftMargin = ViewUtils.scaleByDensity(25);
        layoutParams4.rightMargin = ViewUtils.scaleByDensity(25);
        connectStatusText = new TextView(getContext());
        connectStatusText.setSingleLine();
        connectStatusText.setTextColor(0xA0FF4646);
        connectStatusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        connectStatusText.setTypeface(faceMedium);
        connectStatusText.setText(getResources().getString(R.string.wljsb));
        connectStatusText.setGravity(Gravity.CENTER);
        statusPill.addView(connectStatusText, layoutParams4);

        int bottomBottomMargin = ViewUtils.scaleToScreenWidth(80);
        int bottomHeight = ViewUtils.scaleToScreenWidth(109);
        int bottomBarHeight = bottomBottomMargin + bottomHeight;
        // The car image may use the space between the two bars plus an extra 100, so it can
        // overlap them slightly.
        int screenHeight = ViewUtils.getLongSide();
        int centerHeight = screenHeight - bottomBarHeight;
        int scaleMaxHeight = centerHeight - topBarTotalHeight + ViewUtils.scaleByDensity(100);
        int scaleMaxWidth = ViewUtils.scaleByDensity(720);
        // Keeps the 1242x1790 ratio. Example with a width of 720: 720 * 1790 / 1242 = 1037 after
        // integer division. If only 900 fits, the height becomes 900 and the width 900 * 1242 /
        // 1790 = 624.
        int scaleHeight = (scaleMaxWidth * 1790) / 1242;
        // Keep the car image at its 1242x1790 aspect ratio within the free height
        if (scaleHeight > scaleMaxHeight) {
            scaleHeight = scaleMaxHeight;
            scaleMaxWidth = (scaleHeight * 1242) / 1790;
        }
        // Starts at the middle of the long side, goes down half the image height, then back up a
        // quarter of that half. Example: long side 2400 and height 1000 give 1200 + 500 - 125 =
        // 1575. With centerHeight 2200 and a 30 offset, marginTop = 1575 + (625 * 2 / 3 - 30) =
        // 1961, two thirds of the way to the bottom bar.
        int scaleTop = ViewUtils.getLongSide() / 2 + scaleHeight / 2 - ((int) ((scaleHeight / 2) * 0.25d));
        int marginTop = scaleTop + ((((centerHeight - scaleTop) * 2) / 3) - ViewUtils.scaleByDensity(30));
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleToScreenWidth(700), bottomHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = bottomBottomMargin;
        View bottomBgView = new View(context);
        bottomBgView.setBackgroundResource(R.drawable.home_bottom_bg);
        bottomLayout.addView(bottomBgView, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = marginTop;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        statusMessage = new TextView(context);
        statusMessage.setTextColor(0xFFffffff);
        statusMessage.setGravity(Gravity.CENTER);
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusMessage.setText(getResources().getString(R.string.zzljsb) + "...");
        statusMessage.setTypeface(faceMedium);
        // Needed so the ClickableSpan set by showPermissionLink receives taps.
        statusMessage.setMovementMethod(LinkMovementMethod.getInstance());
        bottomLayout.addView(statusMessage, layoutParams);
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.scaleByDensity(60));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.bottomMargin = ViewUtils.scaleByDensity(20);
        // Hidden until scheduleHint's delayed runnable shows it; tapping it opens an explanation
        // dialog.
        hintLayout = new FrameLayout(getContext());
        bottomLayout.addView(hintLayout, layoutParams);
        hintLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setStyledText("", 12, Gravity.CENTER, getResources().getString(R.string.qqrsbsf), 12, 3);
                dialog.setNegativeButton(getResources().getString(R.string.ok), null);
                dialog.show();
            }
        });
        hintLayout.setVisibility(GONE);
        FrameLayout.LayoutParams qrFrame = new FrameLayout.LayoutParams(ViewUtils.scaleByDensity(30), ViewUtils.scaleByDensity(30));
        qrFrame.gravity = Gravity.CENTER_VERTICAL;
        View qrView = new View(getContext());
        qrView.setBackgroundResource(R.drawable.home_query);
        hintLayout.addView(qrView, qrFrame);
        qrFrame = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        qrFrame.gravity = Gravity.CENTER_VERTICAL;
        qrFrame.leftMargin = ViewUtils.scaleByDensity(40);
        hintText = new TextView(getContext());
        hintText.setTextColor(0xB00082EB);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hintText.setGravity(Gravity.CENTER);
        hintText.setText(getResources().getString(R.string.wfljsb));
        hintText.setTypeface(faceMedium);
        hintLayout.addView(hintText, qrFrame);
        layoutParams = new RelativeLayout.LayoutParams(scaleMaxWidth, scaleHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout carLayout = new RelativeLayout(context);
        carLayout.setBackgroundResource(R.drawable.home_car_bg);
        carLayout.setAlpha(0.8f);

        bottomLayout.addView(carLayout, layoutParams);
        // Children of carLayout are placed by fractions of scaleHeight so they keep their spots on
        // the picture at any size. With a height of 1000, the engine sits 190 from the top, the
        // battery row 230, the key icon 365, and the lock badge 260 above the bottom.
        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(35), ViewUtils.scaleByDensity(35));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = (int) (scaleHeight * 0.19d);
        engineView = new LinearLayout(context);
        engineView.setBackgroundResource(R.drawable.engine);
        engineView.setVisibility(GONE);
        carLayout.addView(engineView, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = (int) (scaleHeight * 0.23d);
        batteryLayout = new LinearLayout(context);
        carLayout.addView(batteryLayout, layoutParams);

        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(40), ViewUtils.scaleByDensity(40));
        layoutParams5.gravity = Gravity.CENTER_VERTICAL;
        batteryIcon = new View(context);
        batteryIcon.setBackgroundResource(R.drawable.batter);
        batteryLayout.addView(batteryIcon, layoutParams5);

        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams6.gravity = Gravity.CENTER_VERTICAL;
        batteryText = new TextView(context);
        batteryText.setTextColor(0xFFffffff);
        batteryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        batteryText.setTypeface(faceMedium);
        batteryLayout.addView(batteryText, layoutParams6);
        // Stays hidden until refreshDeviceInfo fills in the voltage.
        batteryLayout.setVisibility(GONE);

        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(50), ViewUtils.scaleByDensity(50));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.topMargin = (int) (scaleHeight * 0.365d);
        keyIcon = new View(getContext());
        keyIcon.setBackgroundResource(R.drawable.key1);
        carLayout.addView(keyIcon, layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(50), ViewUtils.scaleByDensity(50));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = (int) (scaleHeight * 0.26d);
        lockedIcon = new View(context);
        lockedIcon.setBackgroundResource(R.drawable.locked);
        carLayout.addView(lockedIcon, layoutParams);
        // Shown by refreshDeviceInfo when lockState is 1 or 2, or by a lock or unlock reply.
        lockedIcon.setVisibility(GONE);

        // Holder for both columns, full width and centred vertically. Each column is a 280 wide
        // frame pinned to one side with its own background image.
        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.scaleToScreenHeight(1100));
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        FrameLayout layout = new FrameLayout(context);
        bottomLayout.addView(layout, layoutParams);

        // Right column
        FrameLayout.LayoutParams layoutParams8 = new FrameLayout.LayoutParams(ViewUtils.scaleByDensity(280), LayoutParams.MATCH_PARENT);
        layoutParams8.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        FrameLayout layout1 = new FrameLayout(getContext());
        layout.addView(layout1, layoutParams8);

        FrameLayout.LayoutParams layoutParams80 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        View columnBackground = new View(getContext());
        layout1.addView(columnBackground, layoutParams80);
        columnBackground.setBackgroundResource(R.drawable.home_bg_right);

        FrameLayout.LayoutParams layoutParams9 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams9.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        LinearLayout mainKeyColumn = new LinearLayout(getContext());
        mainKeyColumn.setOrientation(LinearLayout.VERTICAL);
        layout1.addView(mainKeyColumn, layoutParams9);

        // Left column
        layoutParams8 = new FrameLayout.LayoutParams(ViewUtils.scaleByDensity(280), LayoutParams.MATCH_PARENT);
        layoutParams8.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        layout1 = new FrameLayout(getContext());
        layout.addView(layout1, layoutParams8);

        layoutParams80 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams80.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        columnBackground = new View(getContext());
        layout1.addView(columnBackground, layoutParams80);
        columnBackground.setBackgroundResource(R.drawable.home_bg_left);

        FrameLayout.LayoutParams layoutParams10 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams10.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        LinearLayout extraKeyColumn = new LinearLayout(getContext());
        extraKeyColumn.setOrientation(LinearLayout.VERTICAL);
        layout1.addView(extraKeyColumn, layoutParams10);
        // By default the right column is the main one and the left the extra one. The fields keep
        // the physical sides, so refreshDeviceInfo can rebuild in either direction when the mode
        // changes.
        rightColumn = mainKeyColumn;
        leftColumn = extraKeyColumn;

        rightColumnParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        rightColumnParams.gravity = Gravity.RIGHT;
        rightColumnParams.rightMargin = ViewUtils.scaleByDensity(10);
        LinearLayout.LayoutParams mainColumnParams = rightColumnParams;
        leftColumnParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        leftColumnParams.leftMargin = ViewUtils.scaleByDensity(10);
        LinearLayout.LayoutParams extraColumnParams = leftColumnParams;
        keyLayoutMode = ConfigStore.getState().uiLayout;
        // Mode 1 puts the main keys on the left and the extra keys on the right
        if (keyLayoutMode == 1) {
            extraKeyColumn = rightColumn;
            mainKeyColumn = leftColumn;
            extraColumnParams = rightColumnParams;
            mainColumnParams = leftColumnParams;
        }
        // Each button gets a fresh LayoutParams copying gravity and margins from its column's
        // template, because the first button has no top gap and the rest have 35.
        LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        lockParams.gravity = mainColumnParams.gravity;
        lockParams.rightMargin = mainColumnParams.rightMargin;
        lockParams.leftMargin = mainColumnParams.leftMargin;

        lockButton = new KeyPressButton(context);
        lockButton.setOrientation(LinearLayout.VERTICAL);
        lockButton.setBitmapResources(R.drawable.home_lock, R.drawable.home_lock_press);
        lockButton.setTextMarginTop(ViewUtils.scaleByDensity(-10));
        lockButton.setText(getResources().getString(R.string.gs));
        lockButton.setTypeface(faceMedium);
        lockButton.setGravity(Gravity.CENTER);
        lockButton.setTextColor(0xFFffffff);
        lockButton.setIconSize(ViewUtils.scaleByDensity(92));

        lockButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        // Tap, press and release send action byte 2, 3 and 4, with the tap count as the value.
        // Press starts the keep-alive loop and release stops it inside sendKeyCommand.
        lockButton.setOnKeyClickListener(new ViewEventListener() {
            @Override
            public void onTaps(int count) {
                if (!checkReady()) return;
                Log.d("dev", "click:" + count);
                // A single tap with autoCloseWindow on and debuggable off sends action 5 instead
                // of a plain tap. Double taps, or debuggable set, send action 2 with the count;
                // for example, two taps send {2, 2}.
                if (device.autoCloseWindow && count <= 1 && !device.debuggable) {
                    sendKeyCommand(1, 5, 1);
                } else {
                    sendKeyCommand(1, 2, count);
                }
            }

            @Override
            public void onViewPressed(View v) {
                sendKeyCommand(1, 3, 1);
            }

            @Override
            public void onViewReleased(View v) {
                sendKeyCommand(1, 4, 1);
            }
        });
        mainKeyColumn.addView(lockButton, lockParams);

        LinearLayout.LayoutParams unlockParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        unlockParams.topMargin = ViewUtils.scaleByDensity(35);
        unlockParams.gravity = mainColumnParams.gravity;
        unlockParams.rightMargin = mainColumnParams.rightMargin;
        unlockParams.leftMargin = mainColumnParams.leftMargin;
        unlockButton = new KeyPressButton(context);
        unlockButton.setTextMarginTop(ViewUtils.scaleByDensity(-10));
        unlockButton.setText(getResources().getString(R.string.ks));
        unlockButton.setTypeface(faceMedium);
        unlockButton.setGravity(Gravity.CENTER);
        unlockButton.setTextColor(0xFFffffff);
        unlockButton.setIconSize(ViewUtils.scaleByDensity(92));
        unlockButton.setOrientation(LinearLayout.VERTICAL);
        unlockButton.setBitmapResources(R.drawable.home_unlock, R.drawable.home_unlock_press);
        unlockButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        unlockButton.setOnKeyClickListener(new ViewEventListener() {
            @Override
            public void onTaps(int count) {
                if (!checkReady()) return;
                Log.d("dev", "click:" + count);
                sendKeyCommand(2, 2, count);
            }

            @Override
            public void onViewPressed(View v) {
                sendKeyCommand(2, 3, 1);
            }

            @Override
            public void onViewReleased(View v) {
                sendKeyCommand(2, 4, 1);
            }
        });
        mainKeyColumn.addView(unlockButton, unlockParams);

        LinearLayout.LayoutParams trunkParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        trunkParams.topMargin = ViewUtils.scaleByDensity(35);
        trunkParams.gravity = mainColumnParams.gravity;
        trunkParams.rightMargin = mainColumnParams.rightMargin;
        trunkParams.leftMargin = mainColumnParams.leftMargin;
        trunkButton = new KeyPressButton(context);
        trunkButton.setTextMarginTop(ViewUtils.scaleByDensity(-10));
        trunkButton.setOrientation(LinearLayout.VERTICAL);
        trunkButton.setBitmapResources(R.drawable.home_trunk, R.drawable.home_trunk_press);
        trunkButton.setText(getResources().getString(R.string.hbx));
        trunkButton.setTypeface(faceMedium);
        trunkButton.setIconSize(ViewUtils.scaleByDensity(92));
        trunkButton.setGravity(Gravity.CENTER);
        trunkButton.setTextColor(0xFFffffff);
        trunkButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        trunkButton.setOnKeyClickListener(new ViewEventListener() {
            @Override
            public void onTaps(int count) {
                if (!checkReady()) return;
                Log.d("dev", "click:" + count);
                // A single tap follows key1Action: 2 and 3 send a tap with that count, 4 sends
                // action 5, and anything else sends one tap. Example: with key1Action 3, one tap
                // sends {2, 3}, the same bytes as three taps. Two or more real taps always send
                // their own count.
                if (count < 2) {
                    if (device.key1Action == 2)
                        sendKeyCommand(3, 2, 2);
                    else if (device.key1Action == 3)
                        sendKeyCommand(3, 2, 3);
                    else if (device.key1Action == 4)
                        sendKeyCommand(3, 5, 1);
                    else
                        sendKeyCommand(3, 2, 1);
                } else {
                    sendKeyCommand(3, 2, count);
                }

            }

            @Override
            public void onViewPressed(View v) {
                sendKeyCommand(3, 3, 1);
            }

            @Override
            public void onViewReleased(View v) {
                sendKeyCommand(3, 4, 1);
            }
        });
        mainKeyColumn.addView(trunkButton, trunkParams);

        LinearLayout.LayoutParams soundParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        soundParams.topMargin = ViewUtils.scaleByDensity(35);
        soundParams.gravity = mainColumnParams.gravity;
        soundParams.rightMargin = mainColumnParams.rightMargin;
        soundParams.leftMargin = mainColumnParams.leftMargin;
        soundButton = new KeyPressButton(context);
        soundButton.setTextMarginTop(ViewUtils.scaleByDensity(-10));
        soundButton.setOrientation(LinearLayout.VERTICAL);
        soundButton.setBitmapResources(R.drawable.home_sound, R.drawable.home_sound_press);
        soundButton.setText(getResources().getString(R.string.xc));
        soundButton.setTypeface(faceMedium);
        soundButton.setGravity(Gravity.CENTER);
        soundButton.setTextColor(0xFFffffff);
        soundButton.setIconSize(ViewUtils.scaleByDensity(92));
        soundButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        soundButton.setOnKeyClickListener(new ViewEventListener() {
            @Override
            public void onTaps(int count) {
                if (!checkReady()) return;
                Log.d("dev", "click:" + count);
                // Same rule as the third key, driven by key2Action.
                if (count < 2) {
                    if (device.key2Action == 2)
                        sendKeyCommand(4, 2, 2);
                    else if (device.key2Action == 3)
                        sendKeyCommand(4, 2, 3);
                    else if (device.key2Action == 4)
                        sendKeyCommand(4, 5, 1);
                    else
                        sendKeyCommand(4, 2, 1);
                } else {
                    sendKeyCommand(4, 2, count);
                }
            }

            @Override
            public void onViewPressed(View v) {
                sendKeyCommand(4, 3, 1);
            }

            @Override
            public void onViewReleased(View v) {
                sendKeyCommand(4, 4, 1);
            }
        });
        mainKeyColumn.addView(soundButton, soundParams);

        LinearLayout.LayoutParams keepUnlockParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        keepUnlockParams.gravity = extraColumnParams.gravity;
        keepUnlockParams.rightMargin = extraColumnParams.rightMargin;
        keepUnlockParams.leftMargin = extraColumnParams.leftMargin;
        keepUnlockButton = new IconButton(context);
        keepUnlockButton.setTextMarginTop(ViewUtils.scaleByDensity(-5));
        keepUnlockButton.setOrientation(LinearLayout.VERTICAL);
        keepUnlockButton.setBitmapResources(R.drawable.home_keepunlock, R.drawable.home_keepunlock_press);
        keepUnlockButton.setText(getResources().getString(R.string.xh));
        keepUnlockButton.setTypeface(faceMedium);
        keepUnlockButton.setGravity(Gravity.CENTER);
        keepUnlockButton.setTextColor(0xFFffffff);
        keepUnlockButton.setIconSize(ViewUtils.scaleByDensity(82));
        keepUnlockButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        keepUnlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep-unlock asks for confirmation first; only the dialog's negative button sends
                // the command.
                if (!checkReady()) return;
                AlertDialog dialog = new AlertDialog(getContext());
                dialog.setCancelableOnTouchOutside(true);
                dialog.setText("", getResources().getString(R.string.qdykqxh));
                dialog.setPositiveButton(getResources().getString(R.string.cancel), null);
                dialog.setNegativeButton(getResources().getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendKeepUnlock();
                    }
                });

                dialog.show();
            }
        });
        extraKeyColumn.addView(keepUnlockButton, keepUnlockParams);

        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        // Devices below sdkInt 15 get no keep-unlock button, and share then starts the column
        // without the 35 gap. updateKeyButtonVisibility keeps this rule when sdkInt changes later.
        if (device.sdkInt < 15) {
            keepUnlockButton.setVisibility(View.GONE);
        } else
            shareParams.topMargin = ViewUtils.scaleByDensity(35);
        shareParams.gravity = extraColumnParams.gravity;
        shareParams.rightMargin = extraColumnParams.rightMargin;
        shareParams.leftMargin = extraColumnParams.leftMargin;
        shareButton = new IconButton(context);
        shareButton.setTextMarginTop(ViewUtils.scaleByDensity(-5));
        shareButton.setOrientation(LinearLayout.VERTICAL);
        shareButton.setBitmapResources(R.drawable.share_key, R.drawable.share_key_press);
        shareButton.setText(getResources().getString(R.string.jc));
        shareButton.setTypeface(faceMedium);
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setTextColor(0xFFffffff);
        shareButton.setIconSize(ViewUtils.scaleByDensity(82));
        shareButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkReady()) return;
                ShareKeyListPage page = new ShareKeyListPage(getContext());
                page.setDeviceInfo(device);
                MainLayout.getInstance().showPage(page);
            }
        });
        extraKeyColumn.addView(shareButton, shareParams);
        LinearLayout.LayoutParams settingParams = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
        settingParams.topMargin = ViewUtils.scaleByDensity(35);
        settingParams.gravity = extraColumnParams.gravity;
        settingParams.rightMargin = extraColumnParams.rightMargin;
        settingParams.leftMargin = extraColumnParams.leftMargin;
        settingButton = new IconButton(context);
        settingButton.setTextMarginTop(ViewUtils.scaleByDensity(-5));
        settingButton.setOrientation(LinearLayout.VERTICAL);
        settingButton.setBitmapResources(R.drawable.home_setting, R.drawable.home_setting_press);
        settingButton.setText(getResources().getString(R.string.setting));
        settingButton.setTypeface(faceMedium);
        settingButton.setGravity(Gravity.CENTER);
        settingButton.setTextColor(0xFFffffff);
        settingButton.setIconSize(ViewUtils.scaleByDensity(82));
        settingButton.setTextSizeWithUnit(TypedValue.COMPLEX_UNIT_DIP, 13);
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!checkReady()) return;
                DeviceSettingsPage page = new DeviceSettingsPage(getContext());
                page.setDeviceInfo(device);
                MainLayout.getInstance().showPage(page);
            }
        });
        extraKeyColumn.addView(settingButton, settingParams);

        // messageLayout is the translucent box over the car image that showMessage fills; it
        // starts hidden.
        RelativeLayout.LayoutParams layoutParams13 = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(400), ViewUtils.scaleByDensity(100));
        layoutParams13.addRule(RelativeLayout.CENTER_IN_PARENT);
        messageLayout = new FrameLayout(getContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(ViewUtils.scaleByDensity(10));
        drawable.setColor(0xA0000000);
        messageLayout.setBackground(drawable);
        carLayout.addView(messageLayout, layoutParams13);
        messageLayout.setVisibility(GONE);
        FrameLayout.LayoutParams layoutParams14 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams14.gravity = Gravity.CENTER;
        messageText = new TextView(getContext());
        messageText.setTextColor(0xFFffffff);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        messageLayout.addView(messageText, layoutParams14);

        layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, topLayout.getId());
        // Dims everything below the top bar. Being clickable, it takes the touches meant for the
        // keys underneath while a tip is shown.
        popupLayout = new RelativeLayout(context);
        popupLayout.setBackgroundColor(0x60000000);
        addView(popupLayout, layoutParams);
        popupLayout.setClickable(true);

        layoutParams = new RelativeLayout.LayoutParams(ViewUtils.scaleByDensity(240), ViewUtils.scaleByDensity(170));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        tipView = new TipView(context);
        popupLayout.addView(tipView, layoutParams);
        popupLayout.setVisibility(GONE);
        // Fills text, icons and labels from the loaded device before any connection event arrives.
        refreshDeviceInfo();
    }

    /**
     * overlayView is created lazily by showOverlay, so it can still be null here.
     */
    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.hide();
        }
    }

    private void hidePopup() {
        popupLayout.setVisibility(GONE);
    }

    private void hideMessage() {
        messageLayout.setVisibility(GONE);
    }

    /**
     * Password page shown on ERROR_PASSWORD or while the client is authorizing. It has three
     * exits: reset calls bleManager.resetPassword, connect stores the entered password, and change
     * device opens the device list.
     */
    private void showPasswordInput(String message) {
        InputPage inputPage = new InputPage(getContext());
        inputPage.setTitle(message);
        inputPage.setItemsFull(
                new String[]{""},
                null,
                null,
                new int[]{InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD},
                new int[]{16},
                null
        );
        // After the reset request the status line shows yfsczmmml and the page closes; no token is
        // changed here.
        inputPage.setNeutralButton(getResources().getString(R.string.czsbmm), new OnClickListener() {
            @Override
            public void onClick(View v) {
                bleManager.resetPassword();
                statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                statusMessage.setText(getResources().getString(R.string.yfsczmmml));
                MainLayout.getInstance().removeOverlay(inputPage);
            }
        });
        inputPage.setNegativeButton(getResources().getString(R.string.lj), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input keeps the page open with a toast. Otherwise the ViewUtils.md5Hex of
                // the text becomes the token; it goes to the client as the auth key and is saved
                // before the page closes.
                String password = inputPage.getItemText(0);
                if (0 == password.length()) {
                    Toast.makeText(getContext(), getResources().getString(R.string.qsrljmm), Toast.LENGTH_SHORT).show();
                } else {
                    device.md5Token = ViewUtils.md5Hex(password);
                    bleManager.setDeviceInfo(device);
                    bleManager.setAuthKey(device.md5Token);
                    ConfigStore.save(getContext());
                    MainLayout.getInstance().removeOverlay(inputPage);
                }
            }
        });
        // Closes this page before opening the device list, so the two overlays are not stacked.
        inputPage.setPositiveButton(getResources().getString(R.string.qhsb), new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainLayout.getInstance().removeOverlay(inputPage);
                showDeviceChange();
            }
        });
        MainLayout.getInstance().showPage(inputPage);
    }

    /**
     * Stores action and value on the shared DeviceInfo and pushes it to the client before sending.
     * The later reply handler reads keyAction and keyPressCount through showActionResult to word
     * its message. The payload is two bytes, action then value, so a value above 127 wraps when
     * cast; for example, 200 becomes -56.
     */
    private void sendKeyCommand(int type, int action, int value) {
        device.keyAction = action;
        device.keyPressCount = value;
        bleManager.setDeviceInfo(device);
        String message;
        switch (type) {
            case CommandCodes.KEY_LOCK:
                message = getResources().getString(R.string.gsj);
                break;
            case CommandCodes.KEY_UNLOCK:
                message = getResources().getString(R.string.jsj);
                break;
            case CommandCodes.KEY_FUNCTION_1:
                message = ViewUtils.describeDeviceSlot(getResources(), device, 1) + getResources().getString(R.string.key);
                break;
            case CommandCodes.KEY_FUNCTION_2:
                message = ViewUtils.describeDeviceSlot(getResources(), device, 2) + getResources().getString(R.string.key);
                break;
            default:
                message = "";
        }
        // The log entry is written even when the client is not connected.
        AppLogger.writeLog("\u624b\u52a8\u6309\u4e0b" + message);
        String state = null;
        // Press (3) starts the keep-alive loop and sets the caz suffix; release (4) stops the loop
        // and hides the message box. Both happen whether or not the client is connected.
        switch (action) {
            case 3:
                state = getResources().getString(R.string.caz);
                startKeepAlive();
                break;
            case 4:
                stopKeepAlive();
                hideMessage();
                break;
        }
        // Sounds, the hold message and the command itself need a connection; without one, only a
        // toast appears.
        if (bleManager.isConnected()) {
            // When the setting is on, the lock and unlock clicks play at half volume on both
            // channels, priority 1, no loop, normal rate.
            if (type == CommandCodes.KEY_LOCK && ConfigStore.getState().lockSoundEnabled) {
                soundPool.stop(0);
                soundPool.play(lockedSoundId, 0.5f, 0.5f, 1, 0, 1.0f);
            }
            if (type == CommandCodes.KEY_UNLOCK && ConfigStore.getState().lockSoundEnabled) {
                soundPool.stop(0);
                soundPool.play(unlockedSoundId, 0.5f, 0.5f, 1, 0, 1.0f);
            }
            if (state != null) {
                showMessage(message + state);
            }
            bleManager.sendCommand(type, new byte[]{(byte) action, (byte) value});
        } else {
            showNotConnectedToast();
        }
    }

    /**
     * Unlike hidePopup, this also cancels the pending timeout so its toast cannot appear
     * afterwards.
     */
    private void hideNotification() {
        popupLayout.setVisibility(GONE);
        removeCallbacks(popupTimeoutRunnable);
    }

    /**
     * Drops any progress popup first so it does not sit over the password page.
     */
    private void onPasswordError() {
        hidePopup();
        showPasswordInput(getResources().getString(R.string.mmcwqsr));
    }

    /**
     * Puts the pill back to the not-connected red look and shows the client's current message.
     */
    private void showConnectError(int countdownSeconds) {
        statusMessage.setVisibility(VISIBLE);
        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusMessage.setText(bleManager.getMessage());

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.scaleByDensity(50));
        background.setColor(0x20FF4646);
        background.setStroke(ViewUtils.scaleByDensity(1), 0xA0FF4646);
        statusPill.setBackground(background);

        connectStatusText.setText(getResources().getString(R.string.wljsb));
        connectStatusText.setTextColor(0xA0FF4646);
    }

    /**
     * Chooses one reaction in priority order: connected; then authorizing, which opens the
     * password prompt; then connecting, which arms the hint and shows the status. Otherwise the
     * setup chain restarts through requestBluetooth.
     */
    private void updateConnectionState() {
        if (bleManager.isConnected())
            handleConnected();
        else if (bleManager.isAuthorizing())
            onPasswordError();
        else if (bleManager.isConnecting()) {
            scheduleHint();
            showStatusText();
        } else
            requestBluetooth();
    }

    /**
     * Hides the hint and, if still not connected, shows it again after 10 seconds; handleConnected
     * removes the pending runnable.
     */
    private void scheduleHint() {
        hintLayout.setVisibility(GONE);
        if (!bleManager.isConnected()) {
            postDelayed(showHintRunnable, 10000);
        }
    }

    /**
     * Shows the tip popup, sends, and arms a 5 second timeout. The popup goes away through
     * hideNotification on a matching reply or through popupTimeoutRunnable.
     */
    private void sendWithProgress(int command, byte[] data) {
        if (BleServiceClient.getInstance(getContext()).isConnected()) {
            showTip(getResources().getString(R.string.clz));
            BleServiceClient.getInstance(getContext()).sendCommand(command, data);
            postDelayed(popupTimeoutRunnable, 5000L);
        } else {
            ViewUtils.showToast(getContext(), getResources().getString(R.string.czsbwljsb));
        }
    }

    /**
     * Status for the states before a connection. With Bluetooth on, it reloads the device first so
     * the model name is current, and a null model gives the zzljlysb text. With Bluetooth off, it
     * shows wkqlyqxkq.
     */
    private void showStatusText() {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.scaleByDensity(50));
        background.setColor(0x20FF4646);
        background.setStroke(ViewUtils.scaleByDensity(1), 0xA0FF4646);
        statusPill.setBackground(background);

        connectStatusText.setText(getResources().getString(R.string.wljsb));
        connectStatusText.setTextColor(0xA0FF4646);

        statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        if (bleManager.isBluetoothEnabled()) {
            bleManager.loadDeviceInfo(device);
            if (device != null && device.model != null) {
                try {
                    statusMessage.setText(getResources().getString(R.string.zzljsb) + device.model + "...");
                } catch (SecurityException e) {
                    statusMessage.setText(getResources().getString(R.string.wkqlyqx));
                }
            } else
                statusMessage.setText(getResources().getString(R.string.zzljlysb));
        } else
            statusMessage.setText(getResources().getString(R.string.wkqlyqxkq));
    }

    /**
     * Created on first use and added as the last child so it is drawn above the whole page; later
     * calls only show it again.
     */
    private void showOverlay() {
        if (overlayView == null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            overlayView = new KeyGuideView(getContext());
            addView(overlayView, layoutParams);
        }
        overlayView.show();
    }

    private void showTip(String message) {
        tipView.setText(message);
        popupLayout.setVisibility(VISIBLE);
    }

    private void showNotConnectedToast() {
        Toast.makeText(getContext(), getResources().getString(R.string.wljsb2), Toast.LENGTH_SHORT).show();
    }

    /**
     * Removing the pending hide first keeps an earlier showTimedMessage timer from hiding this
     * text. A message shown here stays until something hides it.
     */
    private void showMessage(String message) {
        removeCallbacks(hideMessageRunnable);
        messageLayout.setVisibility(VISIBLE);
        messageText.setText(message);
    }

    /**
     * Example: showActionResult passes 2000, so its text disappears 2 seconds later unless another
     * message replaces it.
     */
    private void showTimedMessage(String message, int durationMs) {
        showMessage(message);
        postDelayed(hideMessageRunnable, durationMs);
    }

    /**
     * Offers a password change at most one dialog at a time. It needs a connection, a token still
     * equal to the fixed constant, and pendingConnect clear; onStart clears pendingConnect before
     * calling this.
     */
    private void promptChangePassword() {
        if (passwordPromptShown) return;
        if (!bleManager.isConnected()) return;
        if (device.md5Token.equals("e10adc3949ba59abbe56e057f20f883e") && !pendingConnect) {
            passwordPromptShown = true;
            AlertDialog dialog = new AlertDialog(getContext());
            dialog.setCancelableOnTouchOutside(true);
            dialog.setText(getResources().getString(R.string.swxgmm), "");
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    passwordPromptShown = false;
                }
            });
            dialog.setPositiveButton(getResources().getString(R.string.zbcl), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordPromptShown = false;
                }
            });
            dialog.setNegativeButton(getResources().getString(R.string.qgmm), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordPromptShown = false;
                    PasswordSetupPage page = new PasswordSetupPage(getContext());
                    page.setDeviceInfo(device);
                    MainLayout.getInstance().showPage(page);
                }
            });
            dialog.show();
        }
    }

    /**
     * The visibility check keeps one running animation across repeated 4103 replies: a full turn
     * every 500 ms about the view's centre, repeated forever.
     */
    private void startEngineAnimation() {
        if (engineView.getVisibility() != VISIBLE) {
            engineView.setVisibility(VISIBLE);
            RotateAnimation animation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            engineView.startAnimation(animation);
        }
    }

    private void sendKeepUnlock() {
        // Sends payload {1} with 4147; the reply is handled in onCommandResult.
        sendWithProgress(4147, new byte[]{1});
    }

    /**
     * The first repeat goes out 3 seconds after the press. Removing first stops repeated presses
     * from running two loops.
     */
    private void startKeepAlive() {
        removeCallbacks(keepAliveRunnable);
        postDelayed(keepAliveRunnable, 3000);
    }

    /**
     * The infinite animation has to be cleared or it would keep running on the hidden view.
     */
    private void stopEngineAnimation() {
        if (engineView.getVisibility() != GONE) {
            engineView.clearAnimation();
            engineView.setVisibility(GONE);
        }
    }

    private void stopKeepAlive() {
        removeCallbacks(keepAliveRunnable);
    }

    /**
     * Choosing a device resets DeviceChecker and connects to it; with no selection the page just
     * closes.
     */
    private void showDeviceChange() {
        final DeviceChangePage dialog = new DeviceChangePage(getContext());
        dialog.setConfirmButton(getResources().getString(R.string.lj), new OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceInfo data = dialog.getSelectedDevice();
                if (data != null) {
                    DeviceChecker.resetChecking();
                    startConnect(data);
                }
                MainLayout.getInstance().removeOverlay(dialog);
            }
        });
        dialog.setCancelButton(getResources().getString(R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainLayout.getInstance().removeOverlay(dialog);
            }
        });
        MainLayout.getInstance().showPage(dialog);
    }

    /**
     * Only devices with sdkInt 14 or more are affected. The engine spins when startVoltage is
     * non-zero and the battery reading has reached it. For example, with a start of 1300, a
     * battery of 1380 spins it and 1250 stops it.
     */
    private void updateRotation() {
        if (device.sdkInt >= 14) {
            if (device.batteryVoltage >= device.startVoltage && device.startVoltage != 0)
                startEngineAnimation();
            else
                stopEngineAnimation();
        }
    }

    /**
     * Repaints everything that comes from the device: status text, key visibility, labels and
     * icons, lock badge and voltage. Last of all it rebuilds the columns if uiLayout changed.
     */
    private void refreshDeviceInfo() {
        if (device.autoCloseWindow) {
            keyIcon.setVisibility(VISIBLE);
        } else {
            keyIcon.setVisibility(GONE);
        }
        // Connected: the alias from ConfigStore at size 16, or the client's message at 13 when
        // there is none. Not connected: the client's message, unless a permission or location
        // prompt owns the line.
        if (bleManager.isConnected()) {
            String alias = ConfigStore.lookupDeviceName(device.model);
            if (!TextUtils.isEmpty(alias)) {
                statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                statusMessage.setText(alias);
            } else {
                statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                statusMessage.setText(bleManager.getMessage());
            }
        } else if (!bluetoothPromptShown && !locationPromptShown) {
            statusMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            statusMessage.setText(bleManager.getMessage());
        }
        soundButton.setVisibility(device.panicKeyEnabled ? VISIBLE : GONE);
        trunkButton.setVisibility(device.trunkKeyEnabled ? VISIBLE : GONE);
        trunkButton.setText(ViewUtils.describeDeviceSlot(getResources(), device, 1));
        // Types 0 to 4 pick fixed icon pairs. Type 15 picks a custom pair by key1Index, falling
        // back to home_custom when the index is past the table. Any other type leaves the current
        // icon.
        switch (device.key1Type) {
            case 0:
                trunkButton.setBitmapResources(R.drawable.home_trunk, R.drawable.home_trunk_press);
                break;
            case 1:
                trunkButton.setBitmapResources(R.drawable.home_sound, R.drawable.home_sound_press);
                break;
            case 2:
                trunkButton.setBitmapResources(R.drawable.home_leftdoor, R.drawable.home_leftdoor_press);
                break;
            case 3:
                trunkButton.setBitmapResources(R.drawable.home_rightdoor, R.drawable.home_rightdoor_press);
                break;
            case 4:
                trunkButton.setBitmapResources(R.drawable.home_start, R.drawable.home_start_press);
                break;
            case 15:
                if (device.key1Index < AppConstants.BUTTON_ICONS.length) {
                    trunkButton.setBitmapResources(AppConstants.BUTTON_ICONS[device.key1Index], AppConstants.BUTTON_PRESSED_ICONS[device.key1Index]);
                } else {
                    trunkButton.setBitmapResources(R.drawable.home_custom, R.drawable.home_custom_press);
                }
                break;
        }
        soundButton.setText(ViewUtils.describeDeviceSlot(getResources(), device, 2));
        switch (device.key2Type) {
            case 0:
                soundButton.setBitmapResources(R.drawable.home_trunk, R.drawable.home_trunk_press);
                break;
            case 1:
                soundButton.setBitmapResources(R.drawable.home_sound, R.drawable.home_sound_press);
                break;
            case 2:
                soundButton.setBitmapResources(R.drawable.home_leftdoor, R.drawable.home_leftdoor_press);
                break;
            case 3:
                soundButton.setBitmapResources(R.drawable.home_rightdoor, R.drawable.home_rightdoor_press);
                break;
            case 4:
                soundButton.setBitmapResources(R.drawable.home_start, R.drawable.home_start_press);
                break;
            case 15:
                if (device.key2Index < AppConstants.BUTTON_ICONS.length) {
                    soundButton.setBitmapResources(AppConstants.BUTTON_ICONS[device.key2Index], AppConstants.BUTTON_PRESSED_ICONS[device.key2Index]);
                } else {
                    soundButton.setBitmapResources(R.drawable.home_custom, R.drawable.home_custom_press);
                }
                break;
        }
        // lockState 1 shows the unlocked badge, 2 the locked one, and anything else hides it.
        if (device.lockState == 1) {
            lockedIcon.setVisibility(VISIBLE);
            lockedIcon.setBackgroundResource(R.drawable.unlocked);
        } else if (device.lockState == 2) {
            lockedIcon.setVisibility(VISIBLE);
            lockedIcon.setBackgroundResource(R.drawable.locked);
        } else
            lockedIcon.setVisibility(GONE);
        batteryLayout.setVisibility(VISIBLE);
        // batteryVoltage is in hundredths: 1254 shows as 12.54 after the dy label.
        batteryText.setText(String.format(getResources().getString(R.string.dy) + ":%.02f", device.batteryVoltage / 100.0d));
        // On a layout switch, both columns are emptied and the same button objects are re-added to
        // the swapped columns with fresh params. Keep-unlock comes back only for sdkInt 15 or
        // more, and share's top gap follows it. The method then returns without calling
        // updateKeyButtonVisibility.
        if (ConfigStore.getState().uiLayout != keyLayoutMode) {
            keyLayoutMode = ConfigStore.getState().uiLayout;
            LinearLayout mainColumn = rightColumn;
            LinearLayout extraColumn = leftColumn;
            LinearLayout.LayoutParams mainParams = rightColumnParams;
            LinearLayout.LayoutParams extraParams = leftColumnParams;

            mainColumn.removeAllViews();
            extraColumn.removeAllViews();
            if (keyLayoutMode == 1) {
                mainColumn = leftColumn;
                extraColumn = rightColumn;
                mainParams = leftColumnParams;
                extraParams = rightColumnParams;
            }
            LinearLayout.LayoutParams columParams0 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            columParams0.gravity = mainParams.gravity;
            columParams0.rightMargin = mainParams.rightMargin;
            columParams0.leftMargin = mainParams.leftMargin;
            mainColumn.addView(lockButton, columParams0);

            LinearLayout.LayoutParams columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            columParams1.topMargin = ViewUtils.scaleByDensity(35);
            columParams1.gravity = mainParams.gravity;
            columParams1.rightMargin = mainParams.rightMargin;
            columParams1.leftMargin = mainParams.leftMargin;
            mainColumn.addView(unlockButton, columParams1);

            columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            columParams1.topMargin = ViewUtils.scaleByDensity(35);
            columParams1.gravity = mainParams.gravity;
            columParams1.rightMargin = mainParams.rightMargin;
            columParams1.leftMargin = mainParams.leftMargin;
            mainColumn.addView(trunkButton, columParams1);

            columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            columParams1.topMargin = ViewUtils.scaleByDensity(35);
            columParams1.gravity = mainParams.gravity;
            columParams1.rightMargin = mainParams.rightMargin;
            columParams1.leftMargin = mainParams.leftMargin;
            mainColumn.addView(soundButton, columParams1);

            if (device.sdkInt >= 15) {
                columParams0 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
                columParams0.gravity = extraParams.gravity;
                columParams0.rightMargin = extraParams.rightMargin;
                columParams0.leftMargin = extraParams.leftMargin;
                extraColumn.addView(keepUnlockButton, columParams0);
                columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
                columParams1.topMargin = ViewUtils.scaleByDensity(35);
            } else {
                columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            }
            columParams1.gravity = extraParams.gravity;
            columParams1.rightMargin = extraParams.rightMargin;
            columParams1.leftMargin = extraParams.leftMargin;
            extraColumn.addView(shareButton, columParams1);
            columParams1 = new LinearLayout.LayoutParams(ViewUtils.scaleByDensity(100), LayoutParams.WRAP_CONTENT);
            columParams1.topMargin = ViewUtils.scaleByDensity(35);
            columParams1.gravity = extraParams.gravity;
            columParams1.rightMargin = extraParams.rightMargin;
            columParams1.leftMargin = extraParams.leftMargin;
            extraColumn.addView(settingButton, columParams1);
            return;
        }
        updateKeyButtonVisibility();
    }

    /**
     * Shows keep-unlock for sdkInt 15 or more and removes it below, setting share's top margin to
     * 35 or 0 to match. It only acts when the visibility has to change.
     */
    private void updateKeyButtonVisibility() {
        LinearLayout.LayoutParams layoutParams;
        if (this.device.sdkInt >= 15) {
            if (this.keepUnlockButton.getVisibility() != VISIBLE) {
                this.keepUnlockButton.setVisibility(VISIBLE);
                layoutParams = (LinearLayout.LayoutParams) this.shareButton.getLayoutParams();
                layoutParams.topMargin = ViewUtils.scaleByDensity(35);
                this.shareButton.setLayoutParams(layoutParams);
            }
        } else if (this.keepUnlockButton.getVisibility() != GONE) {
            this.keepUnlockButton.setVisibility(GONE);
            layoutParams = (LinearLayout.LayoutParams) this.shareButton.getLayoutParams();
            layoutParams.topMargin = 0;
            this.shareButton.setLayoutParams(layoutParams);
        }
    }

    private void updateBatteryText() {
        this.batteryText.setText(String.format(this.getResources().getString(R.string.dy) + ":%.02f", this.device.batteryVoltage / 100.0d));
    }

    /**
     * Builds the confirmation from the key and from the device.keyAction and keyPressCount that
     * sendKeyCommand left behind, and shows it for 2 seconds. Action 2 with two or more presses
     * includes the count; for example, three taps give the key name, 3 and the times string. An
     * English locale puts the key name first. Actions 1, 2, 4 and 5 produce text; 3 and others
     * produce none.
     */
    void showActionResult(int command) {
        String keyName;
        switch (command) {
            case CommandCodes.KEY_LOCK:
                keyName = getResources().getString(R.string.gsj);
                break;
            case CommandCodes.KEY_UNLOCK:
                keyName = getResources().getString(R.string.jsj);
                break;
            case CommandCodes.KEY_FUNCTION_1:
                keyName = ViewUtils.describeDeviceSlot(getResources(), device, 1) + getResources().getString(R.string.key);
                break;
            case CommandCodes.KEY_FUNCTION_2:
                keyName = ViewUtils.describeDeviceSlot(getResources(), device, 2) + getResources().getString(R.string.key);
                break;
            default:
                keyName = "";
                break;
        }

        String tip = null;
        switch (device.keyAction) {
            case 2: {
                if (device.keyPressCount >= 2)
                    tip = ViewUtils.isEnglishLocale(getContext()) ? keyName + " has been pressed " + device.keyPressCount + getResources().getString(R.string.times) + "!" : getResources().getString(R.string.yax) + keyName + device.keyPressCount + getResources().getString(R.string.times) + "\uff01";
                else
                    tip = ViewUtils.isEnglishLocale(getContext()) ? keyName + getResources().getString(R.string.yax) + "\uff01" : getResources().getString(R.string.yax) + keyName + "\uff01";
                break;
            }
            case 1: {
                tip = ViewUtils.isEnglishLocale(getContext()) ? keyName + getResources().getString(R.string.yax) + "\uff01" : getResources().getString(R.string.yax) + keyName + "\uff01";
                break;
            }
            case 4: {
                tip = getResources().getString(R.string.czcg);
                break;
            }
            case 5: {
                tip = getResources().getString(R.string.yca) + keyName;
                break;
            }
        }
        if (tip != null)
            showTimedMessage(tip, 2000);
    }

    @Override
    public boolean handleBackPress() {
        return super.handleBackPress();
    }

    @Override
    public void onStart() {
        // When the service is not alive, onStart only reconnects and leaves the rest to later
        // callbacks; pendingConnect is still cleared at the end.
        if (pendingConnect && !bleManager.isServiceAlive()) {
            bleManager.connect((android.os.Bundle) null);
        } else {
            if (pendingConnect) {
                if (bleManager.isAuthorizing()) {
                    onPasswordError();
                }
                scheduleHint();
            }

            // Retries the setup chain at most once per start, checking in order: location now on
            // after the location prompt, permissions granted after the link, or a waiting
            // reconnect while idle. Each needs the client to be neither connecting nor connected.
            if (locationPromptShown && ViewUtils.isLocationEnabled(getContext())
                    && !bleManager.isConnecting() && !bleManager.isConnected()) {
                locationPromptShown = false;
                requestBluetooth();
            } else if (bluetoothPromptShown && BLECore.hasPermissions(getContext())
                    && !bleManager.isConnecting() && !bleManager.isConnected()) {
                bluetoothPromptShown = false;
                requestBluetooth();
            } else if (pendingConnect && bleManager.isServiceAlive()
                    && !bleManager.isConnecting() && !bleManager.isConnected()) {
                requestBluetooth();
            }
            refreshDeviceInfo();
            // With keyless off, a waiting start runs the same DeviceChecker handling as the 4102
            // reply, except that no checkReady toast follows a 1008 reply.
            if (pendingConnect) {
                pendingConnect = false;
                if (ConfigStore.getState().keylessEnabled) {
                    promptChangePassword();
                } else {
                    DeviceChecker.checkDevice(device, new ResponseCallback() {
                        @Override
                        public void onResponse(BaseResponse data, byte[] deviceKey) {
                            if (data.code == 1008) {
                                ConfigStore.getState().keylessEnabled = false;
                                ConfigStore.getState().extraInfo = data.message;
                                ConfigStore.save(getContext());
                                if (device.sdkInt >= 20 && device.verbose) {
                                    bleManager.deactivate();
                                }
                            } else if (data.code == 0) {
                                ConfigStore.getState().keylessEnabled = true;
                                ConfigStore.save(getContext());
                                if (device.sdkInt >= 20) {
                                    if (!device.verbose)
                                        bleManager.activate(deviceKey);
                                }
                                promptChangePassword();
                            }
                        }
                    });
                }
            }
        }
        // Cleared on every path, so a later start without markPendingConnect has nothing waiting.
        pendingConnect = false;
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // The client is app-wide: the listener leaves it with the page, and the sounds go.
        bleManager.removeResponseListener(responseListener);
        soundPool.release();
        super.onDestroy();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the code requestBluetooth used. On OK the chain continues only if permissions
        // are still missing. On refusal with Bluetooth still off, the status line explains. The
        // result of super is always returned.
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                if (!BLECore.hasPermissions(getContext())) {
                    checkBluetoothState();
                }
            } else if (!bleManager.isBluetoothEnabled()) {
                showStatusText();
            }
        }
        return super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }


    @Override
    public void onHide() {
        // Only the activity's onStop calls onHide; an overlay pushed over home calls onStop alone.
        ViewUtils.moveTaskToBack((Activity) MainLayout.getInstance().getContext());
        super.onHide();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
