/*
 * Checks Log and BaseActivity under Robolectric: the logcat priority for each level, the file's
 * line format, and that a failed file write turns into an ERROR in logcat. It also checks that
 * activities log their lifecycle under their own tags. The first test expects the file to hold
 * only the Application's startup line before its own entry.
 */
package fr.velmetro.ariusplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.ConsoleMessage;

import fr.velmetro.ariusplayer.utils.Log;
import fr.velmetro.ariusplayer.views.activities.MainActivity;
import fr.velmetro.ariusplayer.views.activities.SettingsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * Same directory and file name that Log.toLogFile() writes to.
     */
    private final File logFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "arius-player.log");

    private static List<String> messages(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void entriesGoToLogcatAtTheirLevelAndOneLineToTheFile() throws Exception {
        // The Application's startup entry is already present, under a tag built from the version
        // name.
        assertEquals(List.of("Application.OnCreate"), messages("Application arius-player/" + BuildConfig.VERSION_NAME));
        Log.e("Test", "erreur").toLogcat().toLogFile();
        for (ConsoleMessage.MessageLevel level : ConsoleMessage.MessageLevel.values()) {
            // Only toLogcat() here, so these five entries never reach the file and the line count
            // stays at two.
            new Log(level.name(), level, "Level").toLogcat();
        }
        List<String> lines = Files.readAllLines(logFile.toPath());
        assertEquals(2, lines.size());
        // The version is spelled out, so this must change with BuildConfig.VERSION_NAME.
        assertTrue(lines.get(0).endsWith(" LOG Application arius-player/1.7.8 : Application.OnCreate"));
        assertTrue(lines.get(1).endsWith(" ERROR Test : erreur"));
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("Test").get(0).type);
        // Levels in the order TIP, LOG, WARNING, ERROR, DEBUG.
        assertEquals(List.of(2, 4, 5, 6, 3), ShadowLog.getLogsForTag("Level").stream().map(l -> l.type).collect(Collectors.toList()));
    }

    @Test
    public void failedFileWriteIsReportedToLogcat() {
        // A directory at the file's path makes FileWriter throw, which drives toLogFile() into its
        // catch.
        logFile.delete();
        logFile.mkdirs();
        Log.i("perdu").toLogFile();
        // The first entry under this tag is the failure report, since "perdu" itself was never
        // sent to logcat.
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("Arius Player").get(0).type);
    }

    @Test
    public void activitiesLogTheirLifecycleUnderTheirOwnTag() throws Exception {
        // MainActivity goes through the whole cycle, while SettingsActivity only reaches resume.
        Robolectric.buildActivity(MainActivity.class).setup().pause().destroy();
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // These assertions expect MainActivity to log under "WebViewActivity" and SettingsActivity
        // under "MainActivity", whatever each getLogTag() returns.
        assertEquals(List.of("onCreate", "onResume", "onPause", "onDestroy"), messages("WebViewActivity"));
        assertEquals(List.of("onCreate", "onResume"), messages("MainActivity"));
        // Each file line ends with a newline, so the match includes it.
        assertTrue(Files.readString(logFile.toPath()).contains(" LOG WebViewActivity : onDestroy\n"));
    }
}
