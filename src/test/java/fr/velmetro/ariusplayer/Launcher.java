/*
 * Runs MainActivity through setup under Robolectric, then drains the main looper so posted work
 * runs. It then prints every captured logcat line, the URL the WebView last loaded and the
 * activity started next, if any. An optional url system property is first stored under the
 * preference key the activity reads.
 */
package fr.velmetro.ariusplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import fr.velmetro.ariusplayer.views.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher icon does, with Robolectric as its Android host:
 * mvn test -Dtest=Launcher [-Durl=...]. Not part of the suite's default run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        String url = System.getProperty("url");
        if (url != null) {
            // commit() writes synchronously, so the value is in place before setup() creates the
            // activity.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("url", url).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs only tasks already due; delayed work such as a pending reload stays queued.
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("logcat " + item.type + " " + item.tag + " : " + item.msg);
        }
        System.out.println("WebView : " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // "aucune" is printed when nothing was launched, which is the case when a URL is already
        // stored.
        System.out.println("Activité démarrée : " + (next == null ? "aucune" : next.getComponent().getClassName()));
    }
}
