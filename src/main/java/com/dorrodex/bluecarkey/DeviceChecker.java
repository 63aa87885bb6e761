/*
 * Sends a device's serial number, model, SDK level and a verbose flag to a remote check service on
 * a background thread. It then hands the parsed reply and any Base64-decoded payload to the
 * callback on the main thread. A static flag lets only one check start: checkDevice sets it and
 * only resetChecking clears it, so the caller must reset before a later check can run.
 */
package com.dorrodex.bluecarkey;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.dorrodex.netapi.BaseResponse;
import com.dorrodex.netapi.DeviceInfo;
import com.dorrodex.utils.HttpHelper;
import com.dorrodex.utils.JsonHelper;

import java.util.ArrayList;

public class DeviceChecker {

    /**
     * Shared by all callers; while it is true, checkDevice returns at once and never calls the
     * callback.
     */
    private static boolean checkRunning = false;

    public static void checkDevice(DeviceInfo deviceInfo, ResponseCallback callback) {
        if (checkRunning) {
            return;
        }
        // A missing or empty serial number or model ends the call before the flag is set, so no
        // thread starts and the callback is never invoked.
        if (deviceInfo.serialNumber == null || deviceInfo.serialNumber.length() <= 0) {
            return;
        }
        if (deviceInfo.model == null || deviceInfo.model.length() <= 0) {
            return;
        }

        checkRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sn = deviceInfo.serialNumber;
                if (sn != null && sn.length() > 0) {
                    // Colon-separated address is sent with its six parts in reverse order
                    String[] snArray = sn.split(":");
                    if (snArray.length == 6) {
                        // For example "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA"; any other count
                        // of parts is sent unchanged, colons included.
                        sn = snArray[5] + snArray[4] + snArray[3] +
                                snArray[2] + snArray[1] + snArray[0];
                    }
                }

                HttpHelper httpHelper = new HttpHelper();
                ArrayList<Pair<String, String>> params = new ArrayList<>();
                params.add(new Pair<String, String>("m", sn));
                params.add(new Pair<String, String>("n", deviceInfo.model));
                params.add(new Pair<String, String>("f", "" + deviceInfo.sdkInt));
                params.add(new Pair<String, String>("os", "android"));
                params.add(new Pair<String, String>("fa", deviceInfo.verbose ? "1" : "0"));

                final BaseResponse response = new BaseResponse();
                String jsonStr = httpHelper.request("https://api.device.example/car/devicecheck.php",
                        "POST", params, null, null);
                byte[] uploadData = null;

                // A null reply leaves the response at its defaults and the payload null, and the
                // callback still runs.
                if (jsonStr != null) {
                    JsonHelper responseJson = new JsonHelper(jsonStr);
                    // A reply without a "code" field gets 1999.
                    response.code = responseJson.getIntOrDefault("code", 1999);
                    response.message = responseJson.getString("msg");
                    response.data = responseJson.getString("data");
                    if (response.data != null && !TextUtils.isEmpty(response.data)) {
                        // The payload is decoded only when "data" is present and non-empty;
                        // otherwise the callback receives null.
                        uploadData = Base64.decode(response.data, Base64.DEFAULT);
                    }
                }

                final byte[] finalUploadData = uploadData;
                // Posting to the main looper lets the callback work with views.
                Handler callbackHandler = new Handler(Looper.getMainLooper());
                callbackHandler.post(() -> {
                    if (callback != null) {
                        callback.onResponse(response, finalUploadData);
                    }
                });
            }
        }).start();
    }

    public static void resetChecking() {
        checkRunning = false;
    }
}
