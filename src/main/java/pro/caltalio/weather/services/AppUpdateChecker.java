/*
 * Stand-in for the client of the app's update server, which can't be had here: the code names no
 * update server anywhere. It checks nothing and always answers "no update".
 */
package pro.caltalio.weather.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Constructing it starts the check. The answer comes later on the main thread, as a real check
 * would: downloadCompleted() with nothing downloaded, i.e. no update; SharedState.lastStatus stays
 * as it is. A null callback gets no answer.
 */
public class AppUpdateChecker {

    public AppUpdateChecker(Context context, boolean interactive, final DownloadCallback callback) {
        if (callback == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.downloadCompleted();
            }
        });
    }
}
