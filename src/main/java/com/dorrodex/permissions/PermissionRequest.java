/*
 * Tracks Android runtime permission requests from creation until their result arrives. Each
 * instance adds itself to a shared static list under a fresh request code when constructed.
 * requestPermissions asks the system only for the permissions still denied. The activity must
 * forward its permission result to dispatchResult, which offers it to every pending request so
 * that the one with the matching code re-checks its permissions. If some stay denied and the
 * system will no longer prompt, a dialog offers the app settings screen; otherwise finish reports
 * to the callback and removes the request from the list.
 */
package com.dorrodex.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.dorrodex.ctrls.AlertDialog;

import java.util.ArrayList;

public class PermissionRequest {
	/**
	 * Shared by all instances and incremented under the pendingRequests lock, so requests get
	 * codes 1, 2, 3 and so on in creation order; the constructor always overwrites the instance
	 * default of 1.
	 */
	private static int requestCounter = 0;
	private int requestCode = 1;
	private String[] permissions;
	private Callback callback;
	private Activity activity;
	private static ArrayList<PermissionRequest> pendingRequests = new ArrayList<>();

	public PermissionRequest(Activity activity, String[] permissions, Callback callback) {
		synchronized (pendingRequests) {
			pendingRequests.add(this);
			requestCounter ++;
			requestCode = requestCounter;
		}
		this.permissions = permissions;
		this.callback = callback;
		this.activity = activity;
	}

	public static boolean isGranted(Context context, String permission) {
		int flag = ContextCompat.checkSelfPermission(context, permission);
		// Only PERMISSION_DENIED counts as refused; any other flag value is reported as granted.
		return (PackageManager.PERMISSION_DENIED != flag);
	}

	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		ArrayList<String> denied = new ArrayList<>();
		for (int i=0; i<permissions.length; i++) {
			if(! isGranted(context, permissions[i]))
				denied.add(permissions[i]);
		}
		// Keeps the input order; if every permission is granted the result is an empty array.
		return denied.toArray(new String[denied.size()]);
	}

	private void openAppSettings() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		// Uses the fixed code 123, not this request's code, and does not wait for the settings
		// screen to return.
		activity.startActivityForResult(intent, 123);
	}

	private void finish(boolean allGranted) {
		if(null != callback) {
			callback.onFinished(allGranted);
			// Clearing the callback makes any later finish call skip it, so the callback fires at
			// most once.
			callback = null;
		}
		synchronized (pendingRequests) {
			pendingRequests.remove(this);
		}
	}


	public interface Callback {
		void onFinished(boolean allGranted);
	}

	private void onRequestResult(int requestCode, String[] permissions, int[] grantResults) {
		// dispatchResult passes each result to every pending request, so this check lets only the
		// owning request react.
		if(this.requestCode != requestCode)
			return;
		// Grant state is read again for the full original list rather than taken from
		// grantResults.
		String[] notGranted = getDeniedPermissions(activity, this.permissions);
		boolean allGranted = true;
		if(notGranted.length > 0) {
			// A dialog is now showing, so finish is left to its buttons.
			if(showSettingsDialog(notGranted))
				return;
			allGranted = false;
		}
		finish(allGranted);
	}

	public static void dispatchResult(int requestCode, String[] permissions, int[] grantResults) {
		synchronized (pendingRequests) {
			// iterate over a copy, finished requests remove themselves from the list
			for(PermissionRequest req : new ArrayList<>(pendingRequests))
				req.onRequestResult(requestCode, permissions, grantResults);
		}
	}

	private boolean showSettingsDialog(String[] notGranted) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permission : notGranted) {
				// Right after a refused request this returns false when the system will no longer
				// prompt for the permission; the dialog is then shown once, for the first such
				// permission.
				if (!activity.shouldShowRequestPermissionRationale(permission)) {
					AlertDialog dialog = new AlertDialog(activity);
					dialog.setMessage("未开启所需权限,软件无法正常工作");
					dialog.setPositiveButton("立即开启", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openAppSettings();
							// Reports failure at once, whatever the user later changes in
							// settings.
							finish(false);
						}
					});
					dialog.setNegativeButton("取消", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish(false);
						}
					});
					dialog.show();
					return true;
				}
			}
		}
		return false;
	}

	public void requestPermissions() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String[] notGranted = getDeniedPermissions(activity, this.permissions);
			if(notGranted.length > 0) {
				ActivityCompat.requestPermissions(activity, notGranted, requestCode);
				return;
			}
		}
		// Reached below M, where there are no runtime prompts, or when nothing is denied; in both
		// cases the callback gets true without a system request.
		finish(true);
	}

}
