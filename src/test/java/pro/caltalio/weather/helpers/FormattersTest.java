/*
 * Robolectric tests for the helper formatters and the astronomy helpers they sit beside. They
 * cover reverse geocoding with its time-zone lookup, icon selection under an icon pack, unit
 * conversion driven by stored preferences, and the day/night decision with and without daylight
 * saving time. They also check moon phase and zodiac values. Several tests change process-wide
 * state, the default TimeZone and SharedPreferences, before calling the code, because the
 * formatters read that state at call time.
 */
package pro.caltalio.weather.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pro.caltalio.weather.R;
import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.astro.MoonPhase;
import pro.caltalio.weather.astro.ZodiacSign;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.location.ReverseGeocoder;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeDao;
import pro.caltalio.weather.themes.ThemeInfo;

@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    @Test
    public void reverseGeocodingNamesTheNearestCityAndTimeZoneFallsBack() throws Exception {
        // Starts the StandIn first so the geocoder and the time-zone lookup get a reply from it.
        StandIn.start();
        Location here = new Location("gps");
        here.setLatitude(60.2);
        here.setLongitude(24.9);
        ReverseGeocoder geocoder = new ReverseGeocoder(RuntimeEnvironment.getApplication());
        // The coordinates given are in Helsinki, so the expected city, country code and country
        // name all follow from that point.
        assertEquals("Helsinki", geocoder.getCityName(here));
        assertEquals("FI", geocoder.getCountryCode(here));
        assertEquals("Finland", geocoder.getCountryName(here));
        // Takes a snapshot of the live threads before the lookup, so any thread found afterwards
        // but missing here belongs to the lookup.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The expected zone is the JVM default, which the lookup returns as its fallback.
        assertEquals(TimeZone.getDefault().getID(), new TimeZoneLookup(60.2, 24.9).getTimeZoneId());
        // The lookup's worker thread ends with its request.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Executors' default thread factory names its threads "pool-N-thread-M". Only such
            // threads that are new since the snapshot are checked, and each gets two seconds to
            // end before it is asserted dead.
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /**
     * Registers an APK icon pack and makes it the active weather theme. A blank condition must
     * still resolve to the app's own "not available" drawable rather than to a resource in the
     * pack.
     */
    @Test
    public void blankConditionUnderAnIconPackFallsBackToTheAppsOwnIcon() {
        ThemeInfo pack = new ThemeInfo();
        pack.setName("Rain");
        pack.setPackageName("com.example.icons.rain");
        ThemeDao dao = new ThemeDao(RuntimeEnvironment.getApplication());
        dao.open();
        // saveApkTheme returns the stored ThemeInfo, and its id is what Preferences uses to choose
        // the icon set that WeatherIcons reads.
        Preferences.getInstance().setWeatherThemeId(dao.saveApkTheme(pack).getId());
        dao.close();
        // The expected URI is built from the generated resource id, so it stays correct when the R
        // values are renumbered.
        assertEquals("android.resource://pro.caltalio.weather/" + R.drawable.weather_icon_na,
                new WeatherIcons().getIconUri("", null, WeatherIcons.ForecastType.CURRENT, new Date()).toString());
    }

    /**
     * Runs each conversion under the default unit settings first, then under settings written
     * straight into SharedPreferences. A formatter created after the commit reads the new
     * settings.
     */
    @Test
    public void temperatureAndWindFollowTheUnitSettings() {
        CurrentWeather weather = new CurrentWeather();
        weather.setTemperatureCelsius("20");
        weather.setTemperatureHighCelsius("25");
        weather.setWindSpeedKmh("36");
        assertEquals("20", new TemperatureFormatter().toTemperatureInfo(weather).current);
        // With the default wind unit, 36 km/h comes out as 10, which is 36 divided by 3.6.
        assertEquals("10", new WindFormatter().getWindSpeedWithUnits(weather)[0]);

        // commit() writes synchronously, so the formatters created on the next lines already see
        // Fahrenheit and km/h.
        StandIn.prefs().edit().putString("temperature_units", "temperature_units_f")
                .putString("wind_speed_units", "wind_speed_units_kmph").commit();
        TemperatureFormatter.TemperatureInfo info = new TemperatureFormatter().toTemperatureInfo(weather);
        // Fahrenheit is C * 9 / 5 + 32, so 20 becomes 68 and the high of 25 becomes 77.
        assertEquals("68", info.current);
        assertEquals("77", info.high);
        assertArrayEquals(new String[] { "36", "km/h" }, new WindFormatter().getWindSpeedWithUnits(weather));

        StandIn.prefs().edit().putString("wind_speed_units", "wind_speed_units_mph").commit();
        // 36 km/h divided by about 1.609 is about 22.4, which comes out as "22" mph.
        assertArrayEquals(new String[] { "22", "mph" }, new WindFormatter().getWindSpeedWithUnits(weather));
        // Abbreviations are upper-cased, and a full word such as "North" is shortened to its
        // compass letter.
        assertEquals("NNE", new WindFormatter().translateWindDirection("nne"));
        assertEquals("N", new WindFormatter().translateWindDirection("North"));
    }

    @Test
    public void dayAndNightFollowSunriseAndSunset() {
        // UTC makes the parsed clock times absolute, so each case depends only on the sun at that
        // place.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        DailyForecast oslo = new DailyForecast("Oslo", 59.91f, 10.75f, "NO", 0);
        DailyForecast tromso = new DailyForecast("Tromso", 69.65f, 18.96f, "NO", 0);
        DateFormatter formatter = new DateFormatter();
        // The cases are midsummer and midwinter at two latitudes. At Tromso's latitude the sun
        // stays up at 23:00 in summer and does not rise by 11:00 in winter, so a computation that
        // only compares clock hours would fail both Tromso asserts.
        assertTrue(formatter.isDaytime(oslo, formatter.parseDate("2026-06-21 11:00", "yyyy-MM-dd HH:mm")));
        assertFalse(formatter.isDaytime(oslo, formatter.parseDate("2026-12-21 16:00", "yyyy-MM-dd HH:mm")));
        assertTrue(formatter.isDaytime(tromso, formatter.parseDate("2026-06-21 23:00", "yyyy-MM-dd HH:mm")));
        assertFalse(formatter.isDaytime(tromso, formatter.parseDate("2026-12-21 11:00", "yyyy-MM-dd HH:mm")));
        // Converts an ISO year-month-day string to day.month.year.
        assertEquals("16.12.2026", formatter.formatDateDotted("2026-12-16"));
    }

    @Test
    public void dayAndNightUnderDaylightSavingTime() {
        // Keeps the original default zone so the finally block can restore it for the tests that
        // run later.
        TimeZone original = TimeZone.getDefault();
        try {
            // Berlin, midsummer: sunset at 21:33 summer time, so 21:00 is day; a null date is now.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            DateFormatter formatter = new DateFormatter();
            // The last argument is the zone offset in hours; 2 is Berlin's summer offset.
            assertTrue(new SunriseCalculator(52.52, 13.40, formatter.parseDate("2026-06-21 21:00", "yyyy-MM-dd HH:mm"), 2).isDaytime());
            // Offset in hours for the current instant, daylight saving included: 3600000 ms per
            // hour.
            double offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
            // Compares a null date against an explicit new Date() at the same offset, which fails
            // if null is not read as now.
            assertEquals(new SunriseCalculator(52.52, 13.40, new Date(), offset).isDaytime(),
                    new SunriseCalculator(52.52, 13.40, null, offset).isDaytime());

            // A zone whose daylight time began one second into today, its clock near noon now; on
            // the equator at its meridian the sun sets near 19:00 daylight time, so 18:30 is day.
            int raw = (int) (11 - System.currentTimeMillis() / 3600000 % 24) * 3600000;
            // The calendar uses the raw offset only, so its month and day are today's date in that
            // zone.
            Calendar today = Calendar.getInstance(new SimpleTimeZone(raw, "standard"));
            int month = today.get(Calendar.MONTH);
            // SimpleTimeZone with a day-of-week of 0 takes the exact day of the month. Daylight
            // time therefore starts at 1000 ms past midnight today and ends on the 1st of the
            // month six months later, modulo 12.
            TimeZone.setDefault(new SimpleTimeZone(raw, "daylight", month, today.get(Calendar.DAY_OF_MONTH), 0, 1000,
                    (month + 6) % 12, 1, 0, 1000));
            // 17:30 is standard time in the calendar's zone, which is 18:30 daylight time in the
            // new default zone.
            today.set(Calendar.HOUR_OF_DAY, 17);
            today.set(Calendar.MINUTE, 30);
            // raw / 240000 turns milliseconds into degrees of longitude at 4 minutes per degree,
            // so 3 hours gives 45 degrees. That places the city on the zone's meridian, where the
            // sun keeps to clock time.
            assertTrue(formatter.isDaytime(new DailyForecast("Equator", 0f, raw / 240000f, "", 0), today.getTime()));
        } finally {
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void moonPhaseAndZodiac() {
        MoonPhase moon = new MoonPhase();
        // One date is asserted to be near full, 97 or more, and another near new, 3 or less. The
        // matching indices are 4 and 0.
        assertTrue(moon.getPhaseForDate(2024, 4, 23) >= 97);
        assertTrue(moon.getPhaseForDate(2024, 4, 8) <= 3);
        assertEquals(4, moon.getPhaseIndex(2024, 4, 23));
        assertEquals(0, moon.getPhaseIndex(2024, 4, 8));
        assertEquals(0, moon.getPhaseIndex(2025, 9, 21));

        ZodiacSign zodiac = new ZodiacSign();
        // Two instants on the same calendar day, one at the start and one at the end, are expected
        // to give one description, so the sign is decided once per day.
        GregorianCalendar morning = new GregorianCalendar(2024, Calendar.APRIL, 23, 0, 0);
        GregorianCalendar evening = new GregorianCalendar(2024, Calendar.APRIL, 23, 23, 59);
        String day = zodiac.getSignDescription(RuntimeEnvironment.getApplication(), morning);
        assertEquals(day, zodiac.getSignDescription(RuntimeEnvironment.getApplication(), evening));
        // The day ends with the moon just below 0 degrees: still Pisces, not clamped to Aries.
        assertEquals("\u2653" + RuntimeEnvironment.getApplication().getString(R.string.zodiac_pisces),
                zodiac.getSignDescription(RuntimeEnvironment.getApplication(), new GregorianCalendar(2025, Calendar.APRIL, 24, 12, 0)));
    }
}
