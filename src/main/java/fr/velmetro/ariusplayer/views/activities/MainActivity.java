/*
 * Shows a configured URL full screen in a WebView, in immersive mode with the system bars hidden.
 * The URL comes from the shared "url" preference: onResume loads it, or opens SettingsActivity
 * when the key is absent, and a touch held for over five seconds also opens settings. A load error
 * on that exact URL schedules a reload five seconds later through the shared handler, whose
 * pending reloads are cleared in onDestroy. A network and screen receiver is registered in
 * onResume and unregistered in onPause.
 */
package fr.velmetro.ariusplayer.views.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fr.velmetro.ariusplayer.BuildConfig;
import fr.velmetro.ariusplayer.R;
import fr.velmetro.ariusplayer.utils.Log;
import fr.velmetro.ariusplayer.utils.NetworkChangeReceiver;

public class MainActivity extends BaseActivity {
    /* Mode immersif : barres système masquées */
    private static final int UiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private int currentApiVersion;
    private WebView webview;
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Timestamp of the last ACTION_DOWN, read on ACTION_UP to measure how long the finger stayed
     * down.
     */
    long downTime = 0;
    /* Relances après erreur, annulées à la destruction */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* Création du listener sur le changement de connexion réseau */
        networkChangeReceiver = new NetworkChangeReceiver();

        /* Cache la barre de notification */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature and the fullscreen flag are set before setContentView, which
        // requestWindowFeature requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        /* Récupération de la Webview */
        webview = findViewById(R.id.web_view);


        /* Cache les boutons du bas */
        currentApiVersion = Build.VERSION.SDK_INT;

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(UiFlags);

        // When the system clears the fullscreen bit, for example after a swipe reveals the bars,
        // the flags are applied again so the view returns to full screen.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {

            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
            {
                decorView.setSystemUiVisibility(UiFlags);
            }

        });

        /* Configuration de la Webview */

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Page media can start playing without a user tap.
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);

        String ua_default = webview.getSettings().getUserAgentString();
        // The default user agent is kept and the app version is appended, giving for example "...
        // AriusPlayer/1.7.8".
        String ua = ua_default + " AriusPlayer/" + BuildConfig.VERSION_NAME;
        webview.getSettings().setUserAgentString(ua);

        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        /* WebView Client */
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only failures of the configured page itself trigger a reload, and errors on
                // subresources such as images or scripts are ignored; each failure posts its own
                // reload five seconds later.
                if (Uri.parse(failingUrl).equals(getUrl())) {
                    Log.e("Webview", "["+ failingUrl +"] " + errorCode + " : " + description).toLogFile().toLogcat();

                    // The handler is created with the activity on the UI thread, so reload() runs
                    // on that thread too.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    }, 5000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // The newer callback applies the same rule: the request URL must equal the stored
                // URL, compared as Uri objects.
                if (getUrl().equals(req.getUrl())) {
                    Log.e("Webview.onReceivedError", "Url : " + req.getUrl() + " - ErrorCode : " + rerr.getErrorCode() + " - Description : " + rerr.getDescription()).toLogFile().toLogcat();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    }, 5000);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest req, WebResourceResponse errorResponse) {
                // HTTP error statuses on the main page, such as a 500 response, also trigger the
                // delayed reload.
                if (getUrl().equals(req.getUrl())) {
                    Log.e("Webview.onReceivedHttpError", "Url : " + req.getUrl() + " - Error : " + errorResponse.toString()).toLogFile().toLogcat();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    }, 5000);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every TLS certificate error cancels the load rather than proceeding.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(url + " is loading...").toLogFile().toLogcat();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(url + " is loaded").toLogFile().toLogcat();
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // In debug builds every console message is logged; otherwise TIP-level messages
                // are dropped. Returning true marks the message as handled.
                if (BuildConfig.DEBUG || consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.TIP) {
                    new Log(consoleMessage.message() + " --- Ligne " + consoleMessage.lineNumber() + " de " + consoleMessage.sourceId(), consoleMessage.messageLevel(), "ConsoleMessage").toLogFile().toLogcat();
                }
                return true;
            }
        });

        webview.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // getDownTime is the time of the first press, so getEventTime on ACTION_UP minus
                // it gives the hold duration; a press at 1000 ms and a release at 6500 ms give
                // 5500 ms, which opens settings.
                downTime = motionEvent.getDownTime();
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && (motionEvent.getEventTime() - downTime) > 5000) {
                Log.i("onTouch : " + motionEvent).toLogcat();
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
            }
            // Returning false passes the event on to the WebView, so normal taps and scrolls still
            // reach the page.
            return false;
        });
    }

    @Override
    String getLogTag() { return "WebViewActivity"; }

    @Override
    protected void onDestroy(){
        // Pending reloads are dropped and the WebView is destroyed before the activity's own
        // teardown.
        handler.removeCallbacksAndMessages(null);
        webview.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (networkChangeReceiver != null) {
            // Mirrors the registration in onResume, so there is one registration while the
            // activity is in the foreground.
            unregisterReceiver(networkChangeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on each resume and released on each pause, so it only gets
        // broadcasts while the activity is in the foreground.
        registerReceiver(networkChangeReceiver, intentFilter);

        /* Si la clef URL n'est pas présente, affiche les paramètres */
        if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).contains("url")) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(i);
        } else {
            // Because the load happens in onResume, the page loads again each time the activity
            // returns, including after SettingsActivity closes with a new URL.
            webview.loadUrl(getUrl().toString());
        }
    }

    /**
     * Reads the stored URL fresh on every call, so a value saved in settings takes effect at the
     * next comparison or load. When the key is missing it also opens SettingsActivity.
     */
    public Uri getUrl(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!sharedPreferences.contains("url")) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(i);
        }
        return Uri.parse(sharedPreferences.getString("url", ""));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back after dialogs or other activities, and the flags are reapplied then
        // because the system may have shown the bars in the meantime.
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(UiFlags);
        }
    }

    public void reload() {
        Log.i("Arius Player", "Rechargement de la Webview").toLogcat().toLogFile();
        // Reloads the page the WebView currently shows, which is not necessarily the stored URL.
        webview.reload();
    }
}
