/*
 * Gives activities a shared lifecycle trace. Each callback runs the platform step first, then
 * writes one LOG-level entry to both logcat and the log file, tagged with the subclass's
 * getLogTag().
 */
package fr.velmetro.ariusplayer.views.activities;

import android.app.Activity;
import android.os.Bundle;

import fr.velmetro.ariusplayer.utils.Log;

/**
 * Logs each lifecycle step of an activity under the activity's own tag.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Package-private, so subclasses must live in this package; it is first called during
     * super.onCreate, before the subclass's own onCreate finishes.
     */
    abstract String getLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(getLogTag(), "onCreate").toLogcat().toLogFile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(getLogTag(), "onResume").toLogcat().toLogFile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(getLogTag(), "onPause").toLogcat().toLogFile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(getLogTag(), "onDestroy").toLogcat().toLogFile();
    }
}
