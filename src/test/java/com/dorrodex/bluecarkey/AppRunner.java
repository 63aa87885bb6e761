package com.dorrodex.bluecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.dorrodex.netapi.DeviceInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts BlueCarKey as a launcher does and answers its permission requests as a user would. */
final class AppRunner {
    private AppRunner() {}

    /** Forgets what an earlier run left in the process's static state, as a new process would. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(ConfigStore.class, "state", new DeviceSettings());
        ReflectionHelpers.setStaticField(ConfigStore.class, "deviceInfo", new DeviceInfo());
        ReflectionHelpers.setStaticField(MainLayout.class, "privacyAccepted", false);
        ReflectionHelpers.setStaticField(BlueCarKey.class, "cacheInitialized", false);
    }

    static ActivityController<BlueCarKey> start(boolean allow) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<BlueCarKey> controller = Robolectric.buildActivity(BlueCarKey.class, launch).setup();
        answerPermissions(controller.get(), allow);
        return controller;
    }

    /** Taps allow (or deny) on each system permission prompt the activity has open. */
    static void answerPermissions(BlueCarKey activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        ShadowActivity.PermissionsRequest answered = null;
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            Application app = RuntimeEnvironment.getApplication();
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle(1);
        }
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The texts of the shown text views under root, in drawing order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Taps the shown text under root as a finger would: the clickable view that holds it takes the tap. */
    static void tap(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(1);
    }

    /** The first shown view under root whose text is the given one. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
