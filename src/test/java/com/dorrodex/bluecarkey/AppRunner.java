/*
 * Test helpers that drive BlueCarKey under Robolectric's paused main looper. Every start goes
 * through start, which keeps one AppServer in a static field across starts and puts its base in
 * the bluecarkey.server system property before building the activity. endApp runs endProcess and
 * then newProcess, so the next start behaves like a new process's. Each helper that posts work
 * ends with idle, so its effects are in place before the next assertion. View lookups walk the
 * window tree depth-first in drawing order; all except find skip any view that is not VISIBLE,
 * together with its children.
 */
package com.dorrodex.bluecarkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dorrodex.ctrls.SwitchView;
import com.dorrodex.netapi.DeviceInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts BlueCarKey as a launcher does and answers its permission requests as a user would. */
public final class AppRunner {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppRunner() {}

    /**
     * Forgets what an earlier run left in the process's static state, as a new process would, after
     * ending its device checks (endDeviceChecks).
     */
    static void newProcess() {
        // Runs first so that checks from the earlier run have ended before the static fields below
        // are replaced.
        endDeviceChecks();
        // Fields are set by name through reflection, so renaming any of them in the app makes this
        // fail at runtime, not at compile time.
        ReflectionHelpers.setStaticField(ConfigStore.class, "state", new DeviceSettings());
        ReflectionHelpers.setStaticField(ConfigStore.class, "deviceInfo", new DeviceInfo());
        ReflectionHelpers.setStaticField(MainLayout.class, "privacyAccepted", false);
        ReflectionHelpers.setStaticField(BlueCarKey.class, "cacheInitialized", false);
        ReflectionHelpers.setStaticField(BleServiceClient.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceChecker.class, "checkRunning", false);
        ReflectionHelpers.setStaticField(AppLogger.class, "logFile", null);
    }

    /**
     * A device check an earlier run or test left on its way (DeviceChecker's own thread) ends, and
     * its answer, posted for that run's page, is dropped with the main looper's queue. Runs before
     * every test's application starts too (LeftoverChecks).
     */
    static void endDeviceChecks() {
        // Looks at every live thread's stack; a thread whose stack holds a frame of DeviceChecker,
        // or of a class whose name starts with it, such as a nested class, counts as a running
        // check.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (java.util.Arrays.stream(thread.getValue()).anyMatch(f -> f.getClassName().startsWith(DeviceChecker.class.getName()))) {
                try {
                    // Waits up to 10 s for each such thread; one still running after that is left
                    // alone and the loop moves on.
                    thread.getKey().join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // The main looper may not exist yet when this runs before an application has started.
        if (Looper.getMainLooper() != null) {
            ((org.robolectric.shadows.ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue())).reset();
        }
    }

    /**
     * What the system does when the app's process ends (MainLayout kills it after the activity is
     * destroyed): BLEService, which runs in that process, goes with it, and so does its Bluetooth
     * link. Robolectric keeps both alive, so they are ended here; call before newProcess().
     */
    static void endProcess() {
        // The instance is null when no start has created the client.
        BleServiceClient client = ReflectionHelpers.getStaticField(BleServiceClient.class, "instance");
        if (client != null && client.isServiceAlive()) {
            client.disconnect();
            // Unbinds with the client's own connection, the one it bound with, so Robolectric sees
            // the service unbound; idle then lets the unbinding run.
            RuntimeEnvironment.getApplication().unbindService(ReflectionHelpers.getField(client, "connection"));
            idle(1);
        }
    }

    /** The app's servers: the stand-in, which refuses the device check as always. Every start runs behind it. */
    private static standin.AppServer server;

    /** Puts a new stand-in server, in its first state, in place of the one before (which stops) for the starts that follow. */
    static standin.AppServer newServer() {
        // The previous server is stopped before a new one replaces it.
        if (server != null) {
            server.stop();
        }
        // Cleared before starting, so if start throws, the field holds no stopped server and a
        // later start() creates a fresh one.
        server = null;
        try {
            server = standin.AppServer.start(0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // Set here as well as in start, so the property already names the new server before the
        // next start.
        System.setProperty("bluecarkey.server", server.base());
        return server;
    }

    /**
     * The server is created only when none exists and is reused across starts, so its state
     * carries over until newServer is called.
     */
    static ActivityController<BlueCarKey> start(boolean allow) {
        try {
            if (server == null) {
                server = standin.AppServer.start(0);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty("bluecarkey.server", server.base());
        // The same action and category a launcher uses.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume before any permission prompt
        // is answered.
        ActivityController<BlueCarKey> controller = Robolectric.buildActivity(BlueCarKey.class, launch).setup();
        answerPermissions(controller.get(), allow);
        return controller;
    }

    /** Taps allow (or deny) on each system permission prompt the activity has open. */
    static void answerPermissions(BlueCarKey activity, boolean allow) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        ShadowActivity.PermissionsRequest answered = null;
        // Ends when there is no request, or when the last request is still the one just answered.
        // Example: if answering a location request makes the activity ask for Bluetooth
        // permissions, the loop runs twice.
        while ((request = shadow.getLastRequestedPermission()) != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            Application app = RuntimeEnvironment.getApplication();
            if (allow) {
                // The app-level grant or denial keeps later permission checks consistent with the
                // result delivered below.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            } else {
                shadowOf(app).denyPermissions(request.requestedPermissions);
            }
            // as the system's result delivery does: the activity may ask again
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            idle(1);
        }
    }

    /**
     * Moves the paused clock forward by that many seconds and runs every message that falls due,
     * delayed ones included.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles the main looper until done holds, for work other threads finish (bounded: 10 s). */
    public static void waitFor(String what, java.util.function.BooleanSupplier done) {
        // The 10 s limit is measured in real time, since the looper's clock does not move here.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Runs only what is due now, without moving the clock, including messages other
            // threads have posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The 5 ms sleep gives other threads time to post their work.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Home's settings button while the device check refuses: it answers with the server's message.
     * Behind the check, the hub is then shown as that button's handler shows it.
     */
    static DeviceSettingsPage settingsBehindTheCheck(BlueCarKey activity) {
        // Confirms the refusal first, then builds the page directly instead of going through the
        // refused button.
        refusedByTheCheck(activity, R.string.setting);
        DeviceSettingsPage page = new DeviceSettingsPage(activity);
        // The page gets the device info that ConfigStore holds at this moment.
        page.setDeviceInfo(ConfigStore.getDeviceInfo());
        MainLayout.getInstance().showPage(page);
        idle(1);
        return page;
    }

    /** Taps home's button with this text while the device check refuses: it answers with the server's message, home stays. */
    static void refusedByTheCheck(BlueCarKey activity, int button) {
        // Refused means two things: the latest toast equals the state's extraInfo, and home is
        // still on top. extraInfo must be non-null, or the check below throws
        // NullPointerException.
        tap(root(activity), activity.getString(button));
        if (!ConfigStore.getState().extraInfo.equals(ShadowToast.getTextOfLatestToast())
                || !(MainLayout.getInstance().getTopPage() instanceof HomePage)) {
            throw new AssertionError("the button " + activity.getString(button) + " is not refused by the device check");
        }
    }

    /** From the app's start to home (toHome), connected to the box in range, behind the device check's refusal. */
    static ActivityController<BlueCarKey> startToHome() {
        ActivityController<BlueCarKey> controller = start(true);
        toHome(controller.get());
        return controller;
    }

    /** startToHome, then the settings hub as home's settings button shows it behind the check. */
    static ActivityController<BlueCarKey> startToSettings() {
        ActivityController<BlueCarKey> controller = startToHome();
        settingsBehindTheCheck(controller.get());
        return controller;
    }

    /** A new process's start after the first run (its privacy page was accepted then): home shows at once. */
    static BlueCarKey startAfterFirstRun() {
        newProcess();
        // Must come after newProcess, which replaces the state this field lives on.
        ConfigStore.getState().firstRun = false;
        return start(true).get();
    }

    /**
     * Ends the activity, then its process as the system does after the activity is gone (endProcess),
     * and forgets the process's static state (newProcess): the next start is a new process's.
     */
    static void endApp(ActivityController<BlueCarKey> controller) {
        // Runs the lifecycle in the order the system does; idle then runs work posted during
        // destroy before the process is ended.
        controller.pause().stop().destroy();
        idle(1);
        endProcess();
        newProcess();
    }

    /** The phone's back button, pressed on the activity that shows the pages. */
    static void back() {
        ((Activity) MainLayout.getInstance().getContext()).onBackPressed();
        // Lets the page changes that the back press posted take effect.
        idle(1);
    }

    /** A string of the app's resources. */
    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The configuration file as the app saved it. */
    static String config() throws Exception {
        // Reads the file from the app's private "config" directory and decodes it as UTF-8; it
        // throws if the app has not saved it yet.
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getDir("config", 0), ConfigStore.CONFIG_FILE_NAME).toPath()), "UTF-8");
    }

    /** The views of the activity's window. */
    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The page shown on top, as a View. */
    static View top() {
        // The cast expects the top page to be a View.
        return (View) MainLayout.getInstance().getTopPage();
    }

    /** Home, the page under all the others. */
    static HomePage home() {
        return MainLayout.getInstance().getHomePage();
    }

    /** The texts of the top page. */
    static List<String> texts() {
        return texts(top());
    }

    /** Taps the shown text on the top page. */
    static void tap(String text) {
        tap(top(), text);
    }

    /** The switch of the setting row (ArrowSettingItem) whose title is shown under root. */
    static SwitchView switchOf(View root, String title) {
        // Only the direct children of the title's parent are searched; a title that is not shown
        // makes getParent throw NullPointerException before the AssertionError below is reached.
        ViewGroup row = (ViewGroup) findText(root, title).getParent();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof SwitchView) {
                return (SwitchView) row.getChildAt(i);
            }
        }
        throw new AssertionError("no switch in " + title);
    }

    /** The switch of the setting row whose title is shown on the top page. */
    static SwitchView switchOf(String title) {
        return switchOf(top(), title);
    }

    /** Flips the switch of that row on the top page as a finger does. */
    static void flip(String title) {
        // Goes through SwitchView.performClick, so the switch flips and notifies its listener as a
        // tap would.
        switchOf(title).performClick();
        idle(1);
    }

    /** The views of this type under root, in drawing order. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Unlike texts and findText, this includes views that are hidden or gone.
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The texts of the shown text views under root, in drawing order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is INVISIBLE or GONE cuts off its whole subtree; only each view's own
        // visibility is checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text are skipped.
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
        // Climbs to the first clickable ancestor. Example: a label inside a clickable row gives
        // the row's performClick; if nothing is clickable, the topmost View is clicked.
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
        // contentEquals compares characters only, so styled or spanned text still matches.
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

    /** Taps the link (a ClickableSpan) with the given text in a shown text under root; false if none is shown. */
    static boolean tapLink(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && ((TextView) root).getText() instanceof android.text.Spanned) {
            android.text.Spanned spanned = (android.text.Spanned) ((TextView) root).getText();
            for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
                // The span's covered text must equal the given text exactly; the span's onClick is
                // then called directly, with no touch event.
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                    span.onClick(root);
                    idle(1);
                    return true;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapLink(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Types text into the index-th shown text field under root. */
    static void enterText(View root, int index, String text) {
        List<android.widget.EditText> fields = new ArrayList<>();
        collectFields(root, fields);
        // The index counts visible EditTexts in depth-first order; an index past the last one
        // throws IndexOutOfBoundsException.
        fields.get(index).setText(text);
    }

    private static void collectFields(View view, List<android.widget.EditText> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.EditText) {
            out.add((android.widget.EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFields(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Answers the system's "turn Bluetooth on?" prompt if the activity opened it; on allow the system turns it on. */
    static boolean answerBluetoothRequest(BlueCarKey activity, boolean allow) {
        // Peeks first, so a started activity that is not the Bluetooth prompt stays queued for
        // other checks.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                : shadowOf(activity).peekNextStartedActivityForResult().intent;
        if (request == null || !android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.getAction())) {
            return false;
        }
        // Consumes the prompt, so the next peek sees whatever was started after it.
        shadowOf(activity).getNextStartedActivityForResult();
        if (allow) {
            // Bluetooth is turned on before the result is delivered, so the activity's result
            // handling already finds it on.
            standin.CarKeyDevice.bluetooth(true);
        }
        // The result goes back with no data intent, as only the result code matters here.
        shadowOf(activity).receiveResult(request, allow ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, null);
        idle(1);
        return true;
    }

    /**
     * From the app's start to home as a user gets there: accepts the privacy page if shown, lets
     * the system turn Bluetooth on if home asks, taps the permission link and allows what is asked;
     * home then connects to a stand-in box in range (CarKeyDevice.inRange).
     */
    static void toHome(BlueCarKey activity) {
        View root = root(activity);
        // Tapped only when the tybjx text is shown, so this also works on starts that skip that
        // page.
        if (findText(root, activity.getString(R.string.tybjx)) != null) {
            tap(root, activity.getString(R.string.tybjx));
        }
        idle(1);
        answerBluetoothRequest(activity, true);
        // The return value is ignored, so a start that shows no djsqqx link goes on to the
        // permission step.
        tapLink(root, activity.getString(R.string.djsqqx));
        answerPermissions(activity, true);
        // Two seconds of looper time let delayed work from the steps above run before the
        // connection is checked.
        idle(2);
        // The wait happens only with a connected client; otherwise toHome returns right after the
        // steps above.
        if (BleServiceClient.getInstance(activity).isConnected()) {
            // Waits until ConfigStore's keylessEnabled reads false, the sign this wait's label
            // calls the check's refusal.
            waitFor("the device check's refusal", () -> !ConfigStore.getState().keylessEnabled);
        }
    }
}
