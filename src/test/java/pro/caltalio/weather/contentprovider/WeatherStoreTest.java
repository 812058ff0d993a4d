/*
 * Runs WeatherStore against the app's content provider in Robolectric. It covers city rows with
 * their order and flags, app-widget rows keyed by widget id, current-weather and hourly rows per
 * city, and reads when no provider answers. setUp builds a new store on the test's Application
 * before each test.
 */
package pro.caltalio.weather.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.model.CurrentWeather;

@RunWith(RobolectricTestRunner.class)
public class WeatherStoreTest {
    private WeatherStore store;

    @Before
    public void setUp() {
        store = new WeatherStore(RuntimeEnvironment.getApplication());
    }

    /**
     * Every city built here has the same coordinates and region, so rows are told apart only by
     * name and by the gps and home flags.
     */
    private static DailyForecast city(String name, int gps, int home) {
        return new DailyForecast(name, 55.75f, 37.62f, "RU", "Moscow Oblast", gps, home);
    }

    @Test
    public void citiesKeepOrderFlagsAndTheLocatedCityIsRewritten() {
        // Positions 0, 1 and 2, with the third row added through replaceCity instead of
        // insertCity.
        store.insertCity(city("Moscow", 0, 1), 0);
        store.insertCity(city("Here", 1, 0), 1);
        store.replaceCity(new DailyForecast("Oslo", 59.91f, 10.75f, "NO", "", 0, 0), 2);
        assertEquals(3, store.getCitiesCount());

        // Position -1 sorts Oslo ahead of positions 0 and 1, as the first row read back shows.
        store.setCityPosition(RuntimeEnvironment.getApplication(), "Oslo", -1);
        // Moscow had home flag 1. Afterwards only Oslo has it, so setting a home city clears the
        // previous one.
        store.setHomeCity("Oslo");
        // This city carries gps flag 1. It rewrites the located row ("Here") in place: name,
        // coordinates, country and region all change, while the row stays third.
        store.updateCity(new DailyForecast("Paris", 48.85f, 2.35f, "FR", "Ile-de-France", 1, 0));

        List<DailyForecast> cities = store.getCities();
        assertEquals("Oslo", cities.get(0).getName());
        assertEquals(1, cities.get(0).getHomeFlag());
        assertEquals(0, cities.get(1).getHomeFlag());
        DailyForecast located = cities.get(2);
        assertEquals("Paris", located.getName());
        assertEquals(48.85f, located.getLatitude(), 0.001f);
        assertEquals(2.35f, located.getLongitude(), 0.001f);
        assertEquals("FR", located.getCountryCode());
        assertEquals("Ile-de-France", located.getRegion());
        assertEquals(1, located.getGpsFlag());

        // Each delete returns the number of rows removed: the located Paris row, then Moscow,
        // leaving only Oslo.
        assertEquals(1, store.deleteGpsCity());
        assertEquals(1, store.deleteCity("Moscow"));
        assertEquals(1, store.getCitiesCount());
    }

    @Test
    public void appWidgetRowsAreFoundByWidgetId() {
        ForecastDetails widget = new ForecastDetails();
        widget.setWidgetId(42);
        widget.setCityIndex(3);
        widget.setCityName("Oslo");
        // The row is inserted under widget id 42 and then updated by the same id, so reading 42
        // returns the new city name.
        store.insertAppWidget(widget);
        widget.setCityName("Paris");
        store.updateAppWidget(widget);

        ForecastDetails read = store.getAppWidget(42);
        assertEquals(42, read.getWidgetId());
        assertEquals(3, read.getCityIndex());
        assertEquals("Paris", read.getCityName());
        store.deleteAppWidget(42);
        // After deletion, the lookup returns null rather than an empty object.
        assertNull(store.getAppWidget(42));
    }

    @Test
    public void weatherRoundTripKeepsWhatScreensRead() {
        CurrentWeather now = new CurrentWeather();
        now.setDate("2026-12-16 14:00:00");
        now.setTemperatureCelsius("-3");
        now.setFeelsLikeCelsius("-8");
        now.setTemperatureLowCelsius("-6");
        now.setTemperatureHighCelsius("-1");
        now.setCondition("Light snow");
        now.setConditionIcon("light_snow_day");
        now.setWindDirection("NNE");
        now.setWindSpeedKmh("10.8");
        now.setPressureHpa("1012");
        now.setHumidity("87");
        now.setVisibilityMeters("4000");
        now.setSunriseTime("08:57");
        now.setSunsetTime("15:58");
        now.setDayTime("0");
        now.setUvIndex("1");
        now.setUpdateTimestamp("1797000000000");
        now.setTimeZone("Europe/Moscow");
        // Writing two rows and then one must leave one, so replaceWeather removes the city's
        // earlier rows instead of adding to them.
        store.replaceWeather("Moscow", Arrays.asList(now, now));
        store.replaceWeather("Moscow", Arrays.asList(now));

        List<CurrentWeather> read = store.getWeather("Moscow");
        assertEquals(1, read.size());
        CurrentWeather back = read.get(0);
        assertEquals("Moscow", back.getLocation());
        assertEquals("2026-12-16 14:00:00", back.getDate());
        assertEquals("-3", back.getTemperatureCelsius());
        assertEquals("-8", back.getFeelsLikeCelsius());
        assertEquals("-6", back.getTemperatureLowCelsius());
        assertEquals("-1", back.getTemperatureHighCelsius());
        assertEquals("Light snow", back.getCondition());
        assertEquals("light_snow_day", back.getConditionIcon());
        assertEquals("NNE", back.getWindDirection());
        assertEquals("10.8", back.getWindSpeedKmh());
        assertEquals("1012", back.getPressureHpa());
        assertEquals("87", back.getHumidity());
        assertEquals("4000", back.getVisibilityMeters());
        // The stored 08:57 comes back formatted without its leading zero, while 15:58 is
        // unchanged.
        assertEquals("8:57", back.formatSunriseTime());
        assertEquals("15:58", back.formatSunsetTime());
        // A day-time value of "0" reads back as false.
        assertEquals(false, back.isDayTime());
        assertEquals("1", back.getUvIndex());
        // The timestamp is stored as text and read back as a long.
        assertEquals(1797000000000L, back.getUpdateTimestamp());
        assertEquals("Europe/Moscow", back.getTimeZone());

        store.deleteWeather("Moscow");
        assertTrue(store.getWeather("Moscow").isEmpty());
    }

    @Test
    public void hourlyRoundTrip() {
        // The model's DailyForecast, fully qualified because the forecast package's class of the
        // same name is imported.
        pro.caltalio.weather.model.DailyForecast hour = new pro.caltalio.weather.model.DailyForecast();
        hour.setDate("2026-12-16 15:00:00");
        hour.setTemperatureCelsius("-4");
        hour.setConditionIcon("snow_night");
        hour.setCondition("Snow");
        hour.setWindDirection("N");
        hour.setWindSpeedKmh("7.2");
        // Two identical hours are both kept, as the size of 2 below shows.
        store.replaceHourly("Moscow", Arrays.asList(hour, hour));

        List<pro.caltalio.weather.model.DailyForecast> read = store.getHourly("Moscow");
        assertEquals(2, read.size());
        pro.caltalio.weather.model.DailyForecast back = read.get(1);
        assertEquals("2026-12-16 15:00:00", back.getDate());
        assertEquals("-4", back.getTemperatureCelsius());
        assertEquals("snow_night", back.getConditionIcon());
        assertEquals("Snow", back.getCondition());
        assertEquals("N", back.getWindDirection());
        assertEquals("7.2", back.getWindSpeedKmh());
        // The location field is filled from the city name given to replaceHourly, not set on the
        // row before saving.
        assertEquals("Moscow", back.location);
        store.deleteHourly("Moscow");
        assertTrue(store.getHourly("Moscow").isEmpty());
    }

    @Test
    public void anUnavailableProviderGivesEmptyResults() {
        // Registering null for the app's authority leaves the resolver with no provider. The store
        // must then return empty lists and a null widget instead of throwing.
        ShadowContentResolver.registerProviderInternal("pro.caltalio.weather", null);
        assertTrue(store.getWeather("Moscow").isEmpty());
        assertTrue(store.getHourly("Moscow").isEmpty());
        assertNull(store.getAppWidget(42));
    }
}
