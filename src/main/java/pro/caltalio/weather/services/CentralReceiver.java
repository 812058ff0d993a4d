/*
 * Routes system and app broadcasts to the weather update and notification services, and manages
 * the alarm that triggers periodic updates. Time, screen and date broadcasts redraw widgets and
 * the notification through refreshNotification. Boot rebuilds the alarm from the stored
 * last-update time. A regained connection or a FORCE_UPDATE broadcast starts or stops
 * WeatherUpdateService depending on isUpdateDue. The alarm is built by createUpdatePendingIntent,
 * so cancelAutoUpdates can rebuild equal intents to cancel it, and the Preferences singleton sits
 * in a static field shared by the static and instance methods.
 */
package pro.caltalio.weather.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.Settings;

import java.util.Date;

import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.NetworkChecker;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.preferences.Preferences;

public class CentralReceiver extends BroadcastReceiver {

    private static CentralReceiver instance;
    private static String TAG = "CentralReceiver";
    private static Preferences preferences = Preferences.getInstance();
    /**
     * Handler() binds to the looper of the thread that constructs the receiver, so work posted
     * from onReceive runs there after onReceive has returned.
     */
    private Handler handler = new Handler();
    /**
     * Consulted by isUpdateDue; a non-null error from it blocks any update.
     */
    private NetworkChecker networkChecker = new NetworkChecker();

    /**
     * PendingIntents with the same component, action and request code 0 compare equal, so repeated
     * calls return the same one rather than a new one. The forced and plain variants differ only
     * by action, which keeps them two separate PendingIntents.
     */
    public static PendingIntent createUpdatePendingIntent(final Context context, boolean forceUpdate) {
        Intent intent = new Intent(context, WeatherUpdateService.class);

        if (forceUpdate)
            intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");

        return PendingIntent.getService(context, 0 /* no requestCode */,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static CentralReceiver getInstance() {
        if (instance == null) {
            instance = new CentralReceiver();
        }
        return instance;
    }

    /**
     * delay may be zero or negative; an RTC_WAKEUP alarm whose time has already passed fires at
     * once. Setting it with the same plain PendingIntent replaces any earlier alarm, so only one
     * periodic alarm is pending.
     */
    public static void scheduleNextUpdate(long delay) {
        AlarmManager alarmManager =
                (AlarmManager) WeatherApp.getContext().getSystemService(Context.ALARM_SERVICE);
        long nextUpdate = System.currentTimeMillis() + delay;
        Logger.log(TAG, "Scheduling next update at " + new Date(nextUpdate));
        alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate,
                createUpdatePendingIntent(WeatherApp.getContext(), false));
    }

    /**
     * Both branches use an explicit intent to the same component, so stopService is harmless when
     * the service is not running.
     */
    private void updateService(Context context) {
        Intent intent = new Intent(context, WeatherUpdateService.class);
        if (isUpdateDue()) {
            context.startService(intent);
        } else {
            context.stopService(intent);
        }
    }

    /**
     * Widgets are redrawn only while the screen is on; NotificationService itself decides whether
     * to show or clear the notification.
     */
    public static void refreshNotification() {
        Context context = WeatherApp.getContext();
        sendWidgetUpdateBroadcast();
        context.startService(new Intent(context, NotificationService.class));
    }

    /**
     * Starts the update service directly with the FORCE_UPDATE action, without going through the
     * alarm or isUpdateDue.
     */
    public static void forceUpdate() {
        Intent intent = new Intent(WeatherApp.getContext(), WeatherUpdateService.class);
        intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
        WeatherApp.getContext().startService(intent);
    }

    /**
     * lastUpdated 0 means no update has happened yet, so the update is scheduled immediately.
     * Example: last update at 10:00 with a 60 min interval, and now 10:45, gives a delay of 15
     * min. At 11:30 the delay is -30 min and the alarm fires at once. With auto update off no
     * alarm is set.
     */
    public static void rescheduleUpdates() {
        if (preferences == null)
            preferences = Preferences.getInstance();
        if (!preferences.isAutoUpdateEnabled())
            return;

        long lastUpdate = preferences.getLastUpdated();
        if (lastUpdate == 0) {
            scheduleNextUpdate(0);
        } else {
            scheduleNextUpdate(lastUpdate + preferences.getUpdateIntervalInMillis()
                    - System.currentTimeMillis());
        }
    }

    /**
     * Both variants are cancelled, because an alarm registered with either one can only be removed
     * by an equal PendingIntent.
     */
    public static void cancelAutoUpdates() {
        AlarmManager alarmManager = (AlarmManager) WeatherApp.getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(CentralReceiver.createUpdatePendingIntent(WeatherApp.getContext(), true));
        alarmManager.cancel(CentralReceiver.createUpdatePendingIntent(WeatherApp.getContext(), false));
        Logger.log(TAG, "Auto updates canceled!");
    }

    /**
     * All three conditions must hold. Elapsed time is cut to whole minutes by integer division and
     * then compared with getUpdateInterval(). Example: with an interval of 60, a last update 59
     * min 50 s ago gives 59 and returns false, while one 60 min ago returns true.
     */
    private boolean isUpdateDue() {
        if (preferences == null)
            preferences = Preferences.getInstance();

        long lastUpdated = preferences.getLastUpdated();
        long now = System.currentTimeMillis();
        int updateInterval = preferences.getUpdateInterval();
        String networkError = networkChecker.getNetworkError();
        return preferences.isAutoUpdateEnabled()
                && networkError == null
                && (now - lastUpdated) / 1000 / 60 >= updateInterval;
    }

    /**
     * While the screen is off the broadcast is skipped; the next SCREEN_ON broadcast goes through
     * refreshNotification and sends it.
     */
    private static void sendWidgetUpdateBroadcast() {
        if (WidgetUtils.isScreenOn()) {
            Intent intent = new Intent("pro.caltalio.weather.action.APPWIDGET_UPDATE");
            WeatherApp.getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The actions tested below are distinct strings, so at most one branch acts on a given
        // intent.
        if (intent.getAction() != null) {
            boolean refresh = intent.getAction().equals(Intent.ACTION_TIME_TICK)
                    || intent.getAction().equals(Intent.ACTION_SCREEN_ON)
                    || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)
                    || intent.getAction().equals(Intent.ACTION_DATE_CHANGED);
            if (refresh) {
                refreshNotification();
            }

            // Even a forced broadcast goes through isUpdateDue here, so the service starts only
            // when an update is due and is stopped otherwise.
            if (intent.getAction().equals("pro.caltalio.weather.action.FORCE_UPDATE")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateService(context);
                    }
                });
            }

            if (intent.getAction().equals("pro.caltalio.weather.action.APP_START")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshNotification();
                        // Observes all of Settings.System, descendants included, so any system
                        // setting change redraws the notification on the receiver's handler.
                        context.getContentResolver().registerContentObserver(
                                Settings.System.CONTENT_URI,
                                true,
                                new SettingsObserver(handler));
                    }
                });
            }

            // Alarms do not survive a reboot, so the alarm is rebuilt from the stored last-update
            // time.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rescheduleUpdates();
                        refreshNotification();
                    }
                });
            }

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The extra defaults to false when absent, so a broadcast without it counts as
                // connected.
                boolean connected = !intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (connected) {
                    updateService(context);
                }
            }
        }
    }

    /**
     * Inner class tied to the receiver instance; onChange runs on the Handler passed to the
     * constructor.
     */
    class SettingsObserver extends ContentObserver {
        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also delivers changes made by this app's own process.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            CentralReceiver.refreshNotification();
            super.onChange(selfChange);
        }
    }

}
