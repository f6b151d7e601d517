/*
 * Drives MainActivity under Robolectric and checks, through shadows, its window setup, its WebView
 * settings and the page it loads. It also covers how its WebView clients treat load errors, SSL
 * errors and console messages, the long press that opens SettingsActivity and the network
 * receiver's lifetime. start() stores the URL before setup() so the activity reads it on create.
 * Timed behaviour is checked by advancing the main looper's clock with idle() rather than waiting.
 */
package fr.velmetro.ariusplayer.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.velmetro.ariusplayer.R;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Stored as the page to play; the error tests also use it as the main-page URL, to tell it
     * apart from sub-resources.
     */
    private static final String URL = "https://display-alpha.example/12";
    /**
     * assertEquals needs this exact set, so the activity must set these six flags and no others.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * A null URL leaves the preference unset, which is the first-run case.
     */
    private ActivityController<MainActivity> start(String url) {
        if (url != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("url", url).commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /**
     * Every method of the proxy returns the parsed Uri, so only getUrl() gives a usable answer; a
     * method with another return type would fail on the cast.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    /**
     * Advances the looper clock by ms, running tasks whose delay falls within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startsFullScreenWithConfiguredWebView() {
        MainActivity activity = start(URL).get();
        // The Application installs its own default uncaught-exception handler, so that is checked
        // through the class name's prefix.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("fr.velmetro.ariusplayer.Application"));
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(IMMERSIVE, activity.getWindow().getDecorView().getSystemUiVisibility());
        WebView webView = webView(activity);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // The suffix carries the version, so it must change with each release.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AriusPlayer/1.7.8"));
    }

    @Test
    public void playsStoredPage() {
        MainActivity activity = start(URL).get();
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstRunOpensSettingsOnce() {
        MainActivity activity = start(null).get();
        // getNextStartedActivity() consumes the intent, so the null on the second call shows
        // settings opened exactly once.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Without a stored URL nothing is loaded.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void mainPageErrorsReloadAfterFiveSeconds() {
        WebView webView = webView(start(URL).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The older error callback, the request-based one and the HTTP error callback each report
        // the main URL once.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL);
        client.onReceivedError(webView, request(URL), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            public CharSequence getDescription() { return "timeout"; }
        });
        client.onReceivedHttpError(webView, request(URL), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        // Nothing at 4999 ms and three reloads at 5000 ms: each error schedules its own delayed
        // reload, with no merging.
        idle(4999);
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        idle(1);
        assertEquals(3, shadowOf(webView).getReloadInvocations());
        // Exactly three ERROR entries, one per reported error, with none from startup.
        assertEquals(3, ShadowLog.getLogs().stream().filter(l -> l.type == android.util.Log.ERROR).count());
    }

    @Test
    public void subResourceErrorsAreIgnoredAndSslErrorsCancelled() {
        WebView webView = webView(start(URL).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String other = "https://cdn.example/player.js";
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", other);
        // The null error and response would fail if read, so these callbacks must skip other URLs
        // before using them.
        client.onReceivedError(webView, request(other), null);
        client.onReceivedHttpError(webView, request(other), null);
        // 10 s is past the 5 s delay, so any scheduled reload would already have run.
        idle(10000);
        assertEquals(0, shadowOf(webView).getReloadInvocations());

        // An array, because the anonymous handler can only write into an effectively final
        // variable.
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void consoleMessagesAreLoggedAtTheirLevel() {
        WebView webView = webView(start(URL).get());
        for (ConsoleMessage.MessageLevel level : new ConsoleMessage.MessageLevel[] {ConsoleMessage.MessageLevel.TIP, ConsoleMessage.MessageLevel.ERROR}) {
            // true means the client handled the message.
            assertTrue(shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(level.name(), "app.js", 7, level)));
        }
        assertEquals(android.util.Log.VERBOSE, ShadowLog.getLogsForTag("ConsoleMessage").get(0).type);
        // Format is level name, " --- Ligne ", line number, " de ", source; here the message text
        // itself is "TIP".
        assertEquals("TIP --- Ligne 7 de app.js", ShadowLog.getLogsForTag("ConsoleMessage").get(0).msg);
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("ConsoleMessage").get(1).type);
    }

    @Test
    public void touchHeldOverFiveSecondsOpensSettings() {
        MainActivity activity = start(URL).get();
        View.OnTouchListener listener = shadowOf(webView(activity)).getOnTouchListener();
        // Held 5000 ms from 1000 to 6000 opens nothing, while 5001 ms from 7000 to 12001 does, so
        // the limit is strictly above 5000 ms. The listener returns false, so the WebView still
        // gets the events.
        assertFalse(listener.onTouch(webView(activity), MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertFalse(listener.onTouch(webView(activity), MotionEvent.obtain(1000, 6000, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        listener.onTouch(webView(activity), MotionEvent.obtain(7000, 7000, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(listener.onTouch(webView(activity), MotionEvent.obtain(7000, 12001, MotionEvent.ACTION_UP, 0, 0, 0)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkReceiverReloadsWhenConnectedUntilPaused() {
        ActivityController<MainActivity> controller = start(URL);
        MainActivity activity = controller.get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The activity's receiver is the only one registered, listening for connectivity and both
        // screen actions.
        IntentFilter filter = app.getRegisteredReceivers().get(0).intentFilter;
        assertTrue(filter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) && filter.hasAction(Intent.ACTION_SCREEN_ON) && filter.hasAction(Intent.ACTION_SCREEN_OFF));
        // Android hands a receiver that an activity registered that activity as its context.
        BroadcastReceiver receiver = app.getRegisteredReceivers().get(0).broadcastReceiver;
        // Robolectric's default active network is connected, so this first broadcast reloads once.
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());

        // No active network now, so the next connectivity broadcast must not reload.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        receiver.onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Screen-off is only logged.
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        // One log line per broadcast: connected, disconnected and screen-off.
        assertEquals(3, ShadowLog.getLogsForTag("NetworkChangeReceiver").size());

        // Pausing unregisters the receiver, so no reload can reach a paused activity.
        controller.pause();
        assertTrue(app.getRegisteredReceivers().isEmpty());
    }

    @Test
    public void immersiveFlagsComeBack() {
        MainActivity activity = start(URL).get();
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags and reporting the change makes the activity set them again; losing
        // them and then regaining window focus does the same.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
    }
}
