/*
 * Keeps a static reference to the running application so other code can reach a context, and
 * installs a process-wide handler that logs any uncaught exception, relaunches the main screen in
 * a fresh task and then exits the process.
 */
package fr.velmetro.ariusplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import fr.velmetro.ariusplayer.utils.Log;
import fr.velmetro.ariusplayer.views.activities.MainActivity;

import java.util.Arrays;

public class Application extends android.app.Application {

    private static android.app.Application instance;

    /**
     * Depends on onCreate having stored the instance first; called earlier, instance is still
     * null.
     */
    public static Context getContext(){
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.i("Application arius-player/" + BuildConfig.VERSION_NAME, "Application.OnCreate").toLogcat().toLogFile();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Stack frames are joined with a newline after each comma so the log shows one
                // frame per line.
                Log.e("Arius Player", throwable.getMessage() + "\n" + Arrays.toString(throwable.getStackTrace()).replace(",", ",\n")).toLogFile().toLogcat();
                Intent i = new Intent(getContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                if(getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
                System.exit(0);

            }
        });
    }
}
