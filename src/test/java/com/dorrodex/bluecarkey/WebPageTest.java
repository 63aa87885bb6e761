/*
 * Checks MainLayout.openUrl and the web page it opens, using Robolectric's WebView shadow. URLs on
 * the app's own hosts open in a WebViewPage, where back walks the page's history and then closes
 * and destroys the page. Other hosts go out as an ACTION_VIEW intent. The second test drives
 * WebViewBridge from both sides: it fakes the page's queue signal and its fetchQueue and setValue
 * calls, and it reads the JavaScript URLs the bridge loads back into the view. It also covers how
 * evaluate handles a late answer, no answer, and a newer evaluate.
 */
package com.dorrodex.bluecarkey;

import static com.dorrodex.bluecarkey.AppRunner.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import com.dorrodex.webpage.BrowserWebView;
import com.dorrodex.webpage.WebViewBridge;
import com.dorrodex.webpage.WebViewPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** J23: the in-app web page that MainLayout.openUrl opens for its own hosts (WebView is a shadow). */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private BlueCarKey activity;
    private MainLayout main;

    @Before
    public void startAtHome() {
        // Starting past the first run lands on home, so openUrl pushes onto a known page. Clearing
        // the started activities means getNextStartedActivity later sees only intents from this
        // test.
        activity = AppRunner.startAfterFirstRun();
        main = MainLayout.getInstance();
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void openUrlShowsItsOwnHostsInAPageWithTitleAndBack() {
        main.openUrl("www.carkey.example/teach.php?f=lockapp&from=android");
        assertTrue(main.getTopPage() instanceof WebViewPage);
        BrowserWebView web = AppRunner.find((View) main.getTopPage(), BrowserWebView.class).get(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://www.carkey.example/teach.php?f=lockapp&from=android", shadow.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        // The title comes in through the chrome client and shows up as text in the page header.
        shadow.getWebChromeClient().onReceivedTitle(web, "防盗锁使用说明");
        assertTrue(AppRunner.texts(root(activity)).contains("防盗锁使用说明"));

        // Back goes back inside the page while it has history, then closes the page.
        shadow.setCanGoBack(true);
        activity.onBackPressed();
        // With history, back calls goBack exactly once and leaves the page on top.
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(main.getTopPage() instanceof WebViewPage);
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(main.getTopPage() instanceof HomePage);
        // Closing the page with back also destroys its WebView.
        assertTrue(shadow.wasDestroyCalled());

        // Other hosts go to the phone's browser.
        main.openUrl(AppConstants.URL_AGREEMENT);
        // A foreign host starts a browser intent and does not push a page.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppConstants.URL_AGREEMENT, browser.getDataString());
        assertTrue(main.getTopPage() instanceof HomePage);
    }

    @Test
    public void theBridgePullsThePagesQueueAndAnswersIt() throws Exception {
        main.openUrl("http://app.keyframework.example/garage.html");
        BrowserWebView web = AppRunner.find((View) main.getTopPage(), BrowserWebView.class).get(0);
        ShadowWebView shadow = shadowOf(web);
        // The bridge is a private field of BrowserWebView, so reflection is the only way to reach
        // it. Its message handler then records the handler name, the data's key and the callback
        // id.
        WebViewBridge bridge = ReflectionHelpers.getField(web, "bridge");
        final List<String> messages = new ArrayList<>();
        bridge.setMessageHandler((name, message, callbackId) -> messages.add(name + " " + message.optString("key") + " " + callbackId));

        // The page signals queued messages by loading the queue URL; the bridge asks for the queue.
        WebViewClient client = shadow.getWebViewClient();
        // Returning true means the WebView does not load the queue URL itself; the bridge loads a
        // fetch script instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__"));
        assertEquals("javascript: PocoWebViewJavascriptBridge._fetchQueue();", shadow.getLastLoadedUrl());

        // The page's JavaScript hands the queue to the JS object on a WebView thread.
        final Object js = shadow.getJavascriptInterface(WebViewBridge.JS_OBJECT_NAME);
        // setAccessible lets the reflective call work even when the interface object's class is
        // not public.
        final Method fetchQueue = js.getClass().getMethod("fetchQueue", String.class);
        fetchQueue.setAccessible(true);
        Thread webThread = new Thread(() -> {
            try {
                fetchQueue.invoke(js, "[{\"callbackId\":\"cb7\",\"handlerName\":\"getKey\",\"data\":{\"key\":\"trunk\"}}]");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        webThread.start();
        // The join waits up to 10 s so a stuck call cannot hang the test.
        webThread.join(10000);
        // Right after fetchQueue returns on the web thread, the handler has not yet run. Delivery
        // is posted to the main looper and happens only once that looper idles.
        assertTrue(messages.isEmpty());
        AppRunner.idle(1);
        assertEquals(List.of("getKey trunk cb7"), messages);

        // The answer goes back into the page as a call on its bridge object.
        HashMap<String, Object> data = new HashMap<>();
        data.put("state", "ok");
        // respond sends the answer to callback cb7 with its data map.
        bridge.respond("cb7", "0", data);
        String answer = shadow.getLastLoadedUrl();
        // The JSON sits inside a single-quoted JavaScript string with its quotes escaped. That is
        // why each Java literal uses backslash-escaped quotes to match "responseId" and "state".
        assertTrue(answer, answer.startsWith("javascript:PocoWebViewJavascriptBridge._handleMessageFromObjC('"));
        assertTrue(answer, answer.contains("\\\"responseId\\\":\\\"cb7\\\"") && answer.contains("\\\"state\\\":\\\"ok\\\""));

        // evaluate: the page's setValue answers once; with no answer the callback gets null after 1 s.
        final List<String> results = new ArrayList<>();
        bridge.evaluate("document.title", results::add);
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:window.wst.setValue("));
        Method setValue = js.getClass().getMethod("setValue", String.class);
        setValue.setAccessible(true);
        // Only the first setValue answers "document.title"; the second one, "late", is dropped, so
        // results holds one entry.
        setValue.invoke(js, "车库");
        setValue.invoke(js, "late");
        AppRunner.idle(2);
        // Nothing answers "x", so after its timeout passes the callback receives null.
        bridge.evaluate("x", results::add);
        AppRunner.idle(2);
        assertEquals(2, results.size());
        assertEquals("车库", results.get(0));
        assertNull(results.get(1));
        // A second evaluate within the second: the first one's timeout does not end it.
        bridge.evaluate("a", results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        bridge.evaluate("b", results::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        setValue.invoke(js, "b");
        AppRunner.idle(2);
        assertEquals(List.of("b"), results.subList(2, results.size()));

        // Links that are not http(s)/ftp go to the system.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertEquals(Uri.parse("tel:10086"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.keyframework.example/next.html"));
    }
}
