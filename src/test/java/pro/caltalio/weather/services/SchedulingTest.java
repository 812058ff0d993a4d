/*
 * Covers when updates are scheduled or held back. One test follows the auto-update alarm from the
 * main screen into the update service, then turns the preference off and checks that resuming, a
 * forced update and a boot broadcast all leave no alarm. Another shows a time tick reaching a
 * receiver that starts the notification service. The last shows the network checker refusing
 * updates under Wi-Fi-only and inside a quiet-hours window, while allowing them outside it. setUp
 * gives every test one stored city and a handle on the alarm shadow.
 */
package pro.caltalio.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.NetworkChecker;

@RunWith(RobolectricTestRunner.class)
public class SchedulingTest {
    private Application app;
    private WeatherStore store;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.setProvider("foreca");
        app = RuntimeEnvironment.getApplication();
        store = new WeatherStore(app);
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 0);
        // The shadow records alarms set through the real manager, so tests can read and peek at
        // them without firing.
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void autoUpdateSetsTheAlarmThatRunsAnUpdateAndOffCancelsIt() {
        // Bringing the main screen up is what arms the alarm when the preference has not been
        // changed.
        ActivityController<ActivityWeatherRoot> main = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        // Recovers the intent the alarm's PendingIntent would send; it must name the update
        // service explicitly.
        Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
        assertEquals(WeatherUpdateService.class.getName(), fired.getComponent().getClassName());
        // Running that very intent stores at least 8 daily rows for Paris, so the alarm's intent
        // is a working update.
        Robolectric.buildIntentService(WeatherUpdateService.class, fired).create().handleIntent();
        assertTrue(store.getWeather("Paris").size() >= 8);

        StandIn.prefs().edit().putBoolean("update_autoupdate", false).commit();
        // Pausing and resuming makes the screen re-read the preference and cancel the alarm.
        main.pause().resume();
        assertNull(alarms.peekNextScheduledAlarm());
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        // A forced update must not re-arm the alarm while auto-update is off.
        assertNull(alarms.peekNextScheduledAlarm());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcasts are queued on the main looper; idling delivers the boot broadcast before the
        // check.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void timeTicksReachTheRegisteredReceiverAndRefreshTheNotification() {
        // Drains anything queued during setup before clearing, so only the tick's effect is
        // observed.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Shadows.shadowOf(app).clearStartedServices();
        // Android delivers ACTION_TIME_TICK only to receivers registered at run time, so this
        // reaches only a receiver the app registered.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(NotificationService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void wifiOnlyAndQuietHoursHoldUpdatesBack() {
        StandIn.prefs().edit().putBoolean("update_wifi_only", true).commit();
        // Turning on Wi-Fi only under the test network yields the Wi-Fi-only message.
        assertEquals(app.getString(R.string.network_wifi_only), new NetworkChecker().getNetworkError());
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        // A forced update under that setting stores nothing for Paris.
        assertTrue(store.getWeather("Paris").isEmpty());

        Time now = new Time();
        now.setToNow();
        // Minutes since midnight, from 0 to 1439.
        int minute = now.hour * 60 + now.minute;
        StandIn.prefs().edit().putBoolean("update_wifi_only", false).putBoolean("quiet_hours_enabled", true)
                .putInt("quiet_hours_start", (minute + 1439) % 1440).putInt("quiet_hours_end", (minute + 1) % 1440).commit();
        assertEquals(app.getString(R.string.network_in_quiet_hours), new NetworkChecker().getNetworkError());

        // Moves the window one minute ahead, so now falls just outside it and no error is
        // reported.
        StandIn.prefs().edit().putInt("quiet_hours_start", (minute + 1) % 1440).putInt("quiet_hours_end", (minute + 2) % 1440).commit();
        assertNull(new NetworkChecker().getNetworkError());
    }
}
