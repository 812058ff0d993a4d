/*
 * Exercises the status-bar notification that a forced weather update leads to. The test stores two
 * cities, runs the update service, checks that the notification service is started next, then
 * starts that service itself and inflates the posted notification to read its text, colours and
 * icon. It first checks the default rendering, then switches the preferences to Fahrenheit and a
 * custom text colour and checks the redrawn notification. The refresh button is also clicked, to
 * confirm it sends the force-update action.
 */
package pro.caltalio.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import pro.caltalio.weather.R;
import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View showNotification() {
        // Runs the service through create and one start command, so a notification is posted
        // before the notification manager is queried.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        // Looks up the notification posted under id 19813; every call reads whatever was posted
        // last under that id.
        Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(19813);
        // Inflates the RemoteViews into real views under a throwaway parent, so findViewById works
        // on the result.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        // Assumes the id names a TextView in the inflated tree; any other view type fails the
        // cast.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheHomeCityAfterAnUpdateAndItsRefreshForcesAnUpdate() throws Exception {
        StandIn.start();
        StandIn.setProvider("foreca");
        WeatherStore store = new WeatherStore(app);
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 0), 0);
        store.insertCity(new DailyForecast("Tokyo", 35.68f, 139.65f, "JP", "", 0, 1), 1);
        // Runs the update synchronously on the test thread, so its side effects are visible on the
        // next line.
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        // After the update, the next started service is the notification service, so a finished
        // update refreshes the notification.
        assertEquals(NotificationService.class.getName(),
                Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());

        View shown = showNotification();
        // Tokyo is the city shown, so the notification does not simply take the first stored row.
        assertEquals("Tokyo", text(shown, R.id.notification_city));
        String celsius = store.getWeather("Tokyo").get(0).getTemperatureCelsius();
        // The degree sign is appended to the stored Celsius string exactly as stored, so the unit
        // default is Celsius.
        assertEquals(celsius + "\u00b0", text(shown, R.id.notification_temp));
        // With the default text colour, the title colour of the system's own notification template.
        View template = new Notification.Builder(app).setContentTitle("T").build().contentView.apply(app, new FrameLayout(app));
        int systemTitle = ((TextView) template.findViewById(android.R.id.title)).getCurrentTextColor();
        // Rules out black, so the equality on the next line cannot pass just because both views
        // fell back to black.
        assertNotEquals(Color.BLACK, systemTitle);
        assertEquals(systemTitle, ((TextView) shown.findViewById(R.id.notification_city)).getCurrentTextColor());

        // Empties the started-service queue, so the next read returns only what the click starts.
        Shadows.shadowOf(app).clearStartedServices();
        shown.findViewById(R.id.notification_update_image).performClick();
        assertEquals("pro.caltalio.weather.action.FORCE_UPDATE", Shadows.shadowOf(app).getNextStartedService().getAction());

        // Changes units and text colour in one commit before reposting, so a single redraw must
        // honour both.
        StandIn.prefs().edit().putString("temperature_units", "temperature_units_f")
                .putBoolean("notification_text_color_default", false).putInt("notification_text_color", Color.RED).commit();
        shown = showNotification();
        // Worked example: a stored Celsius value of 20 gives 20 × 1.8 + 32 = 68, so the text must
        // read 68°.
        assertEquals(Math.round(Float.parseFloat(celsius) * 1.8 + 32) + "\u00b0", text(shown, R.id.notification_temp));
        assertEquals(Color.RED, ((TextView) shown.findViewById(R.id.notification_city)).getCurrentTextColor());

        Notification n = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(19813);
        // Same conversion in float, used to name the small icon's resource.
        int fahrenheit = Math.round(Float.parseFloat(celsius) * 1.8f + 32);
        // A negative reading gets "n" and a non-negative one "p", followed by the absolute value.
        // For example, −4 gives notif_temp_n4 and 68 gives notif_temp_p68.
        assertEquals("notif_temp_" + (fahrenheit < 0 ? "n" : "p") + Math.abs(fahrenheit),
                app.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
    }
}
