/*
 * Stand-in for the client of the app's update server, which can't be had here: the code names no
 * update server anywhere. It checks nothing and always answers "no update".
 */
package pro.caltalio.weather.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import pro.caltalio.weather.R;

/**
 * Constructing it starts the check. The answer comes later on the main thread, as a real check
 * would: an interactive check tells the user there is no update, and the callback, if any, gets
 * downloadCompleted() with nothing downloaded. SharedState.lastStatus stays as it is.
 */
public class AppUpdateChecker {

    public AppUpdateChecker(final Context context, final boolean interactive, final DownloadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (interactive)
                    Toast.makeText(context, R.string.app_update_none, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.downloadCompleted();
            }
        });
    }
}
