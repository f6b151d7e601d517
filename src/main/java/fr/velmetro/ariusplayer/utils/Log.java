/*
 * Wraps a message with a WebView console level and a tag. It can print the entry to logcat at the
 * matching priority and append one timestamped line to a file in the app's files directory. The
 * static factories fix the level. The file write reports its own failure to logcat instead of
 * throwing, so a caller's chain goes on even when the disk write fails.
 */
package fr.velmetro.ariusplayer.utils;

import android.webkit.ConsoleMessage;

import fr.velmetro.ariusplayer.Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One log entry, written to logcat with toLogcat() and appended to the app's log file with
 * toLogFile(); both return the entry so that the calls chain.
 */
public class Log {
    /**
     * Default tag for i(String), also used to report failed file writes.
     */
    private static final String TAG = "Arius Player";
    /**
     * Name inside getFilesDir(); LogTest opens the same file by this name.
     */
    private static final String FILE_NAME = "arius-player.log";

    private final String message;
    private final ConsoleMessage.MessageLevel level;
    private final String tag;

    public Log(String message, ConsoleMessage.MessageLevel level, String tag) {
        this.message = message;
        this.level = level;
        this.tag = tag;
    }

    public static Log i(String message) {
        return i(TAG, message);
    }

    public static Log i(String tag, String message) {
        return new Log(message, ConsoleMessage.MessageLevel.LOG, tag);
    }

    public static Log e(String tag, String message) {
        return new Log(message, ConsoleMessage.MessageLevel.ERROR, tag);
    }

    /**
     * TIP goes to verbose and WARNING, DEBUG and ERROR to their namesakes; LOG and any other level
     * fall through to info.
     */
    public Log toLogcat() {
        switch (level) {
            case ERROR: android.util.Log.e(tag, message); break;
            case WARNING: android.util.Log.w(tag, message); break;
            case DEBUG: android.util.Log.d(tag, message); break;
            case TIP: android.util.Log.v(tag, message); break;
            default: android.util.Log.i(tag, message);
        }
        return this;
    }

    public Log toLogFile() {
        // Needs Application.getContext() to be ready; FileWriter in append mode creates the file
        // when it is absent.
        File file = new File(Application.getContext().getFilesDir(), FILE_NAME);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            // The level prints by its enum name, giving lines such as "<date> ERROR Test :
            // erreur".
            writer.write(date + " " + level + " " + tag + " : " + message + "\n");
        } catch (IOException e) {
            // The entry is still returned, so the chain continues after the failure is reported.
            android.util.Log.e(TAG, "Écriture impossible dans " + file, e);
        }
        return this;
    }
}
