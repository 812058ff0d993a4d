/*
 * Drives the weather update service across providers, a single city, a GPS-located city and
 * service shutdown. setUp stores Paris and Tokyo before each test, and assertUpdated checks row
 * counts in the daily and hourly tables. The forced-update intent is run synchronously through
 * Robolectric, so most checks follow directly after handleIntent. The located-city tests feed
 * positions through the location manager shadow and count the updates that follow.
 */
package pro.caltalio.weather.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdateServiceTest {
    private Application app;
    private WeatherStore store;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        store = new WeatherStore(app);
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 0);
        store.insertCity(new DailyForecast("Tokyo", 35.68f, 139.65f, "JP", "", 0, 0), 1);
    }

    /**
     * Only lower bounds are checked, since providers may return extra rows; the city name is the
     * failure message.
     */
    private void assertUpdated(String city, int days, int hours) {
        assertTrue(city, store.getWeather(city).size() >= days);
        assertTrue(city, store.getHourly(city).size() >= hours);
    }

    private boolean dataReadySent() {
        // Scans every broadcast sent so far in the test, not just the latest one.
        for (Intent sent : Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("pro.caltalio.weather.action.WEATHER_DATA_READY".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void forcedUpdateOfEveryCityWithEachService() {
        String[] providers = { "foreca", "wunderground", "accuweather" };
        // Minimum daily and hourly counts each provider key must yield, indexed in step with the
        // providers array.
        int[] days = { 8, 11, 6 };
        int[] hours = { 24, 24, 7 };
        for (int i = 0; i < providers.length; i++) {
            StandIn.setProvider(providers[i]);
            // Clears Paris daily and Tokyo hourly before each pass, so rows left by the previous
            // provider cannot satisfy the checks.
            store.deleteWeather("Paris");
            store.deleteHourly("Tokyo");
            Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
            assertUpdated("Paris", days[i], hours[i]);
            assertUpdated("Tokyo", days[i], hours[i]);
        }
        assertTrue(dataReadySent());
        // The last-updated stamp must fall within 60 s of now.
        assertTrue(System.currentTimeMillis() - Preferences.getInstance().getLastUpdated() < 60000);
    }

    @Test
    public void forcedUpdateOfOneCity() throws Exception {
        StandIn.setProvider("foreca");
        Robolectric.buildIntentService(WeatherUpdateService.class,
                StandIn.forceUpdate().putExtra("city_info", store.getCities().get(1))).create().handleIntent();
        // Polls every 100 ms for up to 100 tries, about 10 s, until the update records its time.
        for (int i = 0; i < 100 && Preferences.getInstance().getLastUpdated() == 0; i++) {
            Thread.sleep(100);
        }
        assertUpdated("Tokyo", 8, 24);
        // Paris was never fetched, so the single-city update left other cities alone.
        assertTrue(store.getWeather("Paris").isEmpty());
    }

    @Test
    public void locatedCityIsNamedByReverseGeocoding() {
        StandIn.setProvider("foreca");
        // A third city with blank name and zero coordinates; the test later expects its GPS flag
        // to read 1.
        store.insertCity(new DailyForecast("", 0f, 0f, "", "", 1, 0), 2);
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // A last known passive fix lets the update place the city without waiting for a new
        // location.
        Shadows.shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        DailyForecast located = store.getCities().get(2);
        // Name and country code are filled from the fix's coordinates and written back into the
        // stored city row.
        assertEquals("Berlin", located.getName());
        assertEquals("DE", located.getCountryCode());
        assertEquals(1, located.getGpsFlag());
        assertUpdated("Berlin", 8, 24);
    }

    @Test
    public void repeatedUpdatesOfTheLocatedCityWithoutAFixAskForOneFix() {
        // The request is kept for the process; one an earlier test left waiting is not this one's.
        ReflectionHelpers.setStaticField(WeatherUpdateService.class, "pendingListener", null);
        StandIn.setProvider("foreca");
        store.insertCity(new DailyForecast("", 0f, 0f, "", "", 1, 0), 2);
        // Two updates in a row with no fix available.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        }
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // Delivers a network fix to whatever listener the updates registered.
        Shadows.shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the location callback and the service start it queues.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int locatedUpdates = 0;
        // Drains every started service, counting only those aimed at one city, which is what the
        // located city's follow-up update uses.
        for (Intent started; (started = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            if (started.hasExtra("city_info")) {
                locatedUpdates++;
            }
        }
        // Exactly one follow-up, so the two updates shared a single location request.
        assertEquals(1, locatedUpdates);
    }

    @Test
    public void stoppedServiceEndsItsWorkerThread() throws Exception {
        WeatherUpdateService service = Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate())
                .create().destroy().get();
        // mServiceLooper is the IntentService's private looper; its thread is the worker the
        // service ran on.
        Thread worker = ((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).getThread();
        // Waits at most 2 s for the thread to end after destroy.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }
}
