/*
 * Places each weather widget on Robolectric's app-widget host and reads the drawn views. setUp
 * sets the provider, opens the store and posts a sticky battery broadcast at 45 of 100; most tests
 * then store two cities and run a forced update before placing a widget. Each widget test compares
 * text, drawables and visibilities against values computed from the stored weather with the app's
 * own formatters. Clicks go through performClick and report whichever activity, service or
 * broadcast followed. Later tests cover cities per widget, edge values, icon tinting and the
 * configuration screen.
 */
package pro.caltalio.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.miui.WeatherIconResolver;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.WeatherUpdateService;
import pro.caltalio.weather.widgets.config.WidgetConfigActivity;

/**
 * The seven widgets on Robolectric's home screen, drawn from cities stored and fetched through the
 * stand-in, and their configuration screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * URI form of an explicit intent for org.clock.Main, stored as a tap-target preference; taps
     * using it should start that class.
     */
    private static final String CLOCK_APP = new Intent().setClassName("org.clock", "org.clock.Main").toUri(0);
    private Application app;
    private WeatherStore store;
    private ShadowAppWidgetManager home;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.setProvider("foreca");
        app = RuntimeEnvironment.getApplication();
        store = new WeatherStore(app);
        home = shadowOf(AppWidgetManager.getInstance(app));
        // Sticky, so every later battery query gets a level of 45 on a scale of 100, which the
        // widgets show as 45%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void storeCitiesAndUpdate() {
        // Paris goes to index 0 and Tokyo to index 1; widgets start on index 0.
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 0);
        store.insertCity(new DailyForecast("Tokyo", 35.68f, 139.65f, "JP", "", 0, 0), 1);
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        // Delivers the broadcasts the update sent, so placed widgets redraw before the checks.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int place(Class<? extends AppWidgetProvider> type, int layout) {
        // Binds a new widget, which runs the provider's update; idling lets any queued redraw
        // finish.
        int id = home.createWidget(type, layout);
        idle();
        return id;
    }

    private View view(int id) {
        // Returns the host's current view for that id, which reflects later redraws.
        return home.getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int image(View root, int id) {
        // Compares by the resource id the drawable was built from, so the drawables' contents are
        // never compared.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int visibility(View root, int id) {
        return root.findViewById(id).getVisibility();
    }

    private static int icon(String condition, DailyForecast city, WeatherIcons.ForecastType type, Date date) {
        // The last segment of the icon URI is parsed as the resource id number.
        return Integer.parseInt(new WeatherIcons().getIconUri(condition, city, type, date).getLastPathSegment());
    }

    private CurrentWeather now() {
        // Index 0 of the daily rows is taken as the current conditions.
        return store.getWeather("Paris").get(0);
    }

    private void pref(String key, Object value) {
        // Chosen by runtime type; a value that is neither Boolean nor Integer is cast to String,
        // and any other type throws.
        if (value instanceof Boolean) StandIn.prefs().edit().putBoolean(key, (Boolean) value).commit();
        else if (value instanceof Integer) StandIn.prefs().edit().putInt(key, (Integer) value).commit();
        else StandIn.prefs().edit().putString(key, (String) value).commit();
    }

    /** Clicks the view as the user does and returns what its PendingIntent started or sent. */
    private Intent click(View root, int id) {
        // Clears all three queues, so nothing left over from an earlier click is returned.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearBroadcastIntents();
        // performClick returns true only when a listener ran, so views without a tap action fail
        // here.
        assertTrue(root.findViewById(id).performClick());
        Intent started = shadowOf(app).getNextStartedActivity();
        // Activities are checked first, then services, then broadcasts. When all are empty, get(0)
        // throws, failing the test.
        if (started == null) started = shadowOf(app).getNextStartedService();
        if (started == null) started = shadowOf(app).getBroadcastIntents().get(0);
        return started;
    }

    private void assertOpensCity(Intent intent, int index) {
        assertEquals(ActivityWeatherRoot.class.getName(), intent.getComponent().getClassName());
        // −1 is the fallback, so a missing locationIndex extra never matches.
        assertEquals(index, intent.getIntExtra("locationIndex", -1));
    }

    private void assertChangesCity(Intent intent, Class<?> widget, int id) {
        assertEquals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY", intent.getAction());
        assertEquals(widget.getName(), intent.getComponent().getClassName());
        // The change-city broadcast goes to the widget's own provider class and carries that
        // widget's id.
        assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    private static void assertStarts(Intent intent, String componentClass) {
        assertEquals(componentClass, intent.getComponent().getClassName());
    }

    private static void assertRefreshes(Intent intent) {
        assertEquals(WeatherUpdateService.class.getName(), intent.getComponent().getClassName());
        assertEquals("pro.caltalio.weather.action.FORCE_UPDATE", intent.getAction());
    }

    private static String today(String pattern) {
        return format(new Date(), pattern);
    }

    private static String format(Date time, String pattern) {
        // Upper-cased with US rules, so a pattern like EEE yields the day name in capitals, as the
        // widgets show it.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time).toUpperCase(Locale.US);
    }

    /** Redraws the placed widgets on a time change until no minute turns over meanwhile; returns that time. */
    private Date redrawWithinAMinute() {
        Date before;
        do {
            before = new Date();
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            idle();
        } while (before.getTime() / 60000 != System.currentTimeMillis() / 60000);
        return before;
    }

    @Test
    public void widget4x1v5ShowsPictureDigitsAndDate() {
        storeCitiesAndUpdate();
        // The month-day-year setting makes the date read as in the pattern checked below.
        pref("date_format", "date_format_mdy");
        int id = place(WeatherWidget4x1v5.class, R.layout.widget_4x1_v5);
        View w = view(id);
        CurrentWeather now = now();
        String temp = new TemperatureFormatter().toTemperatureInfo(now).current;
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(now.getCondition(), text(w, R.id.widget_cond));
        assertEquals(app.getString(R.string.weather_feel) + new TemperatureFormatter().toTemperatureInfo(now).feelsLike + "°",
                text(w, R.id.widget_feels_like));
        // The picture depends on whether it is daytime in the city.
        assertEquals(WeatherIconResolver.getWidget4x1Drawable(now.getConditionIcon(),
                new DateFormatter().isDaytime(store.getCities().get(0))), image(w, R.id.img_weather));
        // Digit position 1 of the current temperature string.
        assertEquals(WidgetUtils.getTempDigitDrawable(temp, 1), image(w, R.id.widget_4x1_temp_1));
        // The minus sign shows only for a negative temperature.
        assertEquals(WidgetUtils.isNegative(temp) ? View.VISIBLE : View.GONE, visibility(w, R.id.widget_4x1_temp_negative));
        assertEquals(today("EEE, MMM d"), text(w, R.id.widget_date));
        assertOpensCity(click(w, R.id.widget_left_2), 0);
        // The date opens the calendar app's main activity.
        assertStarts(click(w, R.id.widget_date), "com.android.calendar.AllInOneActivity");
        assertOpensCity(click(w, R.id.widget_forecast), 0);
        // Tapping the city name asks this widget to move to the next city.
        assertChangesCity(click(w, R.id.widget_city), WeatherWidget4x1v5.class, id);
    }

    @Test
    public void widget4x1extShowsDetailsAndRedrawsOnTimeChange() {
        storeCitiesAndUpdate();
        // The system's next-alarm text, which the widget shows upper-cased.
        Settings.System.putString(app.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "Mon 7:30");
        pref("pressure_units", "pressure_units_mb");
        pref("widget_4x1_ext_text_color", 0xFFFF0000);
        // Transparent mode removes the background, checked as null below.
        pref("widget_4x1_ext_transparent", true);
        pref("clock_intent", CLOCK_APP);
        int id = place(WeatherWidget4x1ext.class, R.layout.widget_4x1_ext);
        View w = view(id);
        CurrentWeather now = now();
        TemperatureFormatter.TemperatureInfo temps = new TemperatureFormatter().toTemperatureInfo(now);
        // Twenty-four-hour time by default, as two digits, a colon and two digits.
        assertTrue(text(w, R.id.widget_time).matches("\\d\\d:\\d\\d"));
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(icon(now.getConditionIcon(), store.getCities().get(0), WeatherIcons.ForecastType.CURRENT, null),
                image(w, R.id.img_icon_today));
        assertEquals(temps.current + "°", text(w, R.id.widget_temp));
        assertEquals(temps.feelsLike + "°", text(w, R.id.widget_feels_like));
        // Pressure is printed in the chosen millibar units after the stored hPa value.
        assertEquals(now.getPressureHpa() + app.getString(R.string.pressure_units_mb), text(w, R.id.widget_pressure));
        // Only the translated direction and separator are checked; the speed after them is left
        // open.
        assertTrue(text(w, R.id.widget_wind).startsWith(new WindFormatter().translateWindDirection(now.getWindDirection()) + ", "));
        assertEquals(now.getHumidity() + "%", text(w, R.id.widget_humidity));
        assertEquals("MON 7:30", text(w, R.id.widget_alarm));
        assertEquals(0xFFFF0000, ((TextView) w.findViewById(R.id.widget_city)).getCurrentTextColor());
        assertNull(w.findViewById(R.id.widget_layout).getBackground());
        assertStarts(click(w, R.id.widget_time), "org.clock.Main");
        assertOpensCity(click(w, R.id.temp_column), 0);

        pref("time_format_12h", true);
        pref("widgets_clock_remove_leading_zero", true);
        pref("widget_4x1_ext_3days_view", true);
        // A time-change broadcast makes the widget redraw with the new settings.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idle();
        // Index 1 is the day after today's row.
        CurrentWeather day = store.getWeather("Paris").get(1);
        temps = new TemperatureFormatter().toTemperatureInfo(day);
        // Twelve-hour time with no leading zero: 1 to 12, then minutes and AM or PM.
        assertTrue(text(w, R.id.widget_time).matches("[1-9]\\d?:\\d\\d[AP]M"));
        // In three-day view, the pressure field shows the next day's name and low/high instead.
        assertEquals(new DateFormatter().formatWithPattern("EE", day.getDate()) + ": " + temps.low + "°/" + temps.high + "°",
                text(w, R.id.widget_pressure));
        assertEquals(View.GONE, visibility(w, R.id.img_pressure));
        // In this view, the today icon changes city instead of opening the app.
        assertChangesCity(click(w, R.id.img_icon_today), WeatherWidget4x1ext.class, id);
    }

    @Test
    public void widget4x1wShowsTodayAndHourlySlots() {
        storeCitiesAndUpdate();
        pref("widget_4x1_week_hourly_view", true);
        int id = place(WeatherWidget4x1w.class, R.layout.widget_4x1_w);
        View w = view(id);
        CurrentWeather now = now();
        // The model DailyForecast, a different type from the imported city class of the same name.
        pro.caltalio.weather.model.DailyForecast hour = store.getHourly("Paris").get(0);
        DailyForecast paris = store.getCities().get(0);
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(new TemperatureFormatter().toTemperatureInfo(now).current + "°", text(w, R.id.widget_temp));
        assertEquals(now.getCondition(), text(w, R.id.widget_cond));
        // Only the leading date and day name are checked; the rest of the line is left open.
        assertTrue(text(w, R.id.widget_date).startsWith(today("d MMM yyyy") + ", " + today("EE") + " "));
        // k gives hours 1 to 24 with no leading zero.
        assertEquals(new DateFormatter().formatWithPattern("k:mm", hour.getDate()), text(w, R.id.widget_day_1));
        assertEquals(new TemperatureFormatter().formatTemperature(hour) + "°", text(w, R.id.widget_low_hi_1));
        // The hourly icon uses the slot's parsed time, so day or night follows the slot.
        assertEquals(icon(hour.getConditionIcon(), paris, WeatherIcons.ForecastType.HOURLY,
                new DateFormatter().parseDate(hour.getDate(), "yyyy-MM-dd k:mm:ss")), image(w, R.id.img_icon_1));
        assertOpensCity(click(w, R.id.widget_days_layout), 0);
        assertStarts(click(w, R.id.widget_date), "com.android.deskclock.AlarmClock");
        assertChangesCity(click(w, R.id.img_icon_today), WeatherWidget4x1w.class, id);
    }

    @Test
    public void widget4x2ShowsChosenItemsBatteryAndRefresh() {
        storeCitiesAndUpdate();
        pref("widget_4x2_font", "DejaVuSans.ttf");
        // Only the items in this set should be shown; the checks below cover shown and hidden
        // ones.
        StandIn.prefs().edit().putStringSet("widget_4x2_custom_view_set",
                new HashSet<>(Arrays.asList("w42_battery", "w42_humidity", "w42_low_high", "w42_update_date"))).commit();
        int id = place(WeatherWidget4x2.class, R.layout.widget_4x2);
        View w = view(id);
        CurrentWeather now = now();
        TemperatureFormatter.TemperatureInfo temps = new TemperatureFormatter().toTemperatureInfo(now);
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(icon(now.getConditionIcon(), store.getCities().get(0), WeatherIcons.ForecastType.CURRENT, null),
                image(w, R.id.img_weather));
        assertEquals(temps.current + "°", text(w, R.id.widget_temp));
        assertEquals(temps.low + "°/" + temps.high + "°", text(w, R.id.widget_low_high));
        assertEquals(app.getString(R.string.weather_humidity) + now.getHumidity() + "%", text(w, R.id.widget_humidity));
        assertEquals("45%", text(w, R.id.widget_battery));
        // The battery image chosen for a level of 45.
        assertEquals(R.drawable.widget_battery4, image(w, R.id.img_battery));
        assertEquals(View.GONE, visibility(w, R.id.widget_wind));
        assertEquals(View.GONE, visibility(w, R.id.widget_feels_like));
        assertEquals(View.GONE, visibility(w, R.id.widget_alarm_layout));
        assertEquals(View.GONE, visibility(w, R.id.img_gps_loc));
        // The clock image is always set, since the tests below tap it.
        assertNotNull(((ImageView) w.findViewById(R.id.img_clock)).getDrawable());
        assertOpensCity(click(w, R.id.widget_mid_layout), 0);
        assertRefreshes(click(w, R.id.layout_refresh));
        assertEquals("android.intent.action.POWER_USAGE_SUMMARY", click(w, R.id.widget_battery_layout).getAction());
        assertStarts(click(w, R.id.img_clock), "com.android.deskclock.AlarmClock");
        assertStarts(click(w, R.id.img_date), "com.android.calendar.AllInOneActivity");
        assertChangesCity(click(w, R.id.widget_city), WeatherWidget4x2.class, id);
    }

    @Test
    public void widget4x2htcShowsFlipClockInTheCityTime() {
        storeCitiesAndUpdate();
        List<CurrentWeather> days = store.getWeather("Paris");
        // Gives today's row a fixed GMT+6 zone and stores it back, so the clock must follow the
        // city.
        days.get(0).setTimeZone("GMT+06:00");
        store.replaceWeather("Paris", days);
        pref("forecast_intent", CLOCK_APP);
        int id = place(WeatherWidget4x2htc.class, R.layout.widget_4x2_htc);
        View w = view(id);
        TemperatureFormatter.TemperatureInfo temps = new TemperatureFormatter().toTemperatureInfo(days.get(0));
        // The expected hour is worked out in the same zone.
        SimpleDateFormat cityHour = new SimpleDateFormat("HH", Locale.getDefault());
        cityHour.setTimeZone(TimeZone.getTimeZone("GMT+06:00"));
        String hour = cityHour.format(redrawWithinAMinute());
        // Flip digits 1 and 2 are the tens and units of that hour.
        assertEquals(WidgetUtils.getFlipDigitDrawable(hour, 1), image(w, R.id.hour_tens));
        assertEquals(WidgetUtils.getFlipDigitDrawable(hour, 2), image(w, R.id.hour_units));
        // The AM/PM image is hidden with 24-hour time.
        assertEquals(View.GONE, visibility(w, R.id.img_ampm));
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(temps.current + "°", text(w, R.id.widget_temp));
        assertEquals(temps.low + "°/" + temps.high + "°", text(w, R.id.widget_low_high));
        assertEquals(days.get(0).getCondition(), text(w, R.id.widget_cond));
        assertOpensCity(click(w, R.id.img_weather), 0);
        // With forecast_intent set, tapping the condition starts org.clock.Main.
        assertStarts(click(w, R.id.widget_cond), "org.clock.Main");
        assertStarts(click(w, R.id.clock), "com.android.deskclock.AlarmClock");

        pref("widgets_use_local_time", false);
        // With city time off, the clock follows the device's default zone; the redraw comes from
        // the time-change broadcast.
        assertEquals(WidgetUtils.getFlipDigitDrawable(format(redrawWithinAMinute(), "HH"), 2), image(w, R.id.hour_units));
        assertEquals(today("d MMM") + ", " + today("EE"), text(w, R.id.widget_date));
        assertChangesCity(click(w, R.id.widget_city), WeatherWidget4x2htc.class, id);
    }

    @Test
    public void widget4x2v5ShowsDigitClockAndPicture() {
        storeCitiesAndUpdate();
        int id = place(WeatherWidget4x2v5.class, R.layout.widget_4x2_v5);
        View w = view(id);
        CurrentWeather now = now();
        // Fixes the minute the clock was drawn in, so digit checks cannot straddle a turnover.
        Date drawn = redrawWithinAMinute();
        assertEquals(WidgetUtils.getTimeDigitDrawable(format(drawn, "HH"), 1), image(w, R.id.widget_clock_h1));
        // m2 is the second minute digit.
        assertEquals(WidgetUtils.getTimeDigitDrawable(format(drawn, "mm"), 2), image(w, R.id.widget_clock_m2));
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(now.getCondition(), text(w, R.id.widget_cond));
        assertEquals(WeatherIconResolver.getWidgetDrawable(now.getConditionIcon(),
                new DateFormatter().isDaytime(store.getCities().get(0))), image(w, R.id.img_weather));
        assertEquals(WidgetUtils.getTempDigitDrawable(new TemperatureFormatter().toTemperatureInfo(now).current, 1),
                image(w, R.id.widget_2x4_temp_1));
        // The progress bar is hidden once drawing is finished.
        assertEquals(View.INVISIBLE, visibility(w, R.id.progress_bar));
        assertOpensCity(click(w, R.id.widget_footer), 0);
        assertStarts(click(w, R.id.img_date), "com.android.calendar.AllInOneActivity");
        assertStarts(click(w, R.id.widget_clock_layout), "com.android.deskclock.AlarmClock");
        assertRefreshes(click(w, R.id.layout_refresh));
        assertChangesCity(click(w, R.id.widget_city), WeatherWidget4x2v5.class, id);
    }

    @Test
    public void widget4x3ShowsFiveDays() {
        storeCitiesAndUpdate();
        int id = place(WeatherWidget4x3.class, R.layout.widget_4x3);
        View w = view(id);
        List<CurrentWeather> days = store.getWeather("Paris");
        // Day 5 of the stored rows, matched with the widget's fifth slot.
        TemperatureFormatter.TemperatureInfo temps = new TemperatureFormatter().toTemperatureInfo(days.get(5));
        assertEquals("Paris", text(w, R.id.widget_city));
        assertEquals(new TemperatureFormatter().toTemperatureInfo(days.get(0)).current + "°", text(w, R.id.widget_temp));
        // Only the localized wind label prefix is checked.
        assertTrue(text(w, R.id.widget_wind).startsWith(app.getString(R.string.weather_wind)));
        assertEquals(new DateFormatter().formatWithPattern("EE", days.get(5).getDate()), text(w, R.id.widget_day_5));
        assertEquals(temps.low + "°/" + temps.high + "°", text(w, R.id.widget_low_hi_5));
        assertEquals(icon(days.get(5).getConditionIcon(), store.getCities().get(0), WeatherIcons.ForecastType.DAYLY, null),
                image(w, R.id.img_icon_5));
        assertEquals("45%", text(w, R.id.widget_battery));
        assertOpensCity(click(w, R.id.widget_days_layout), 0);
        assertOpensCity(click(w, R.id.widget_forecast), 0);
        assertRefreshes(click(w, R.id.layout_refresh));
        assertChangesCity(click(w, R.id.widget_city), WeatherWidget4x3.class, id);
    }

    @Test
    public void widgetsShowNoCityUntilAForcedUpdateRedrawsThem() {
        List<Class<? extends AppWidgetProvider>> types = Arrays.asList(WeatherWidget4x1v5.class, WeatherWidget4x1ext.class,
                WeatherWidget4x1w.class, WeatherWidget4x2.class, WeatherWidget4x2htc.class, WeatherWidget4x2v5.class, WeatherWidget4x3.class);
        int[] layouts = { R.layout.widget_4x1_v5, R.layout.widget_4x1_ext, R.layout.widget_4x1_w, R.layout.widget_4x2,
                R.layout.widget_4x2_htc, R.layout.widget_4x2_v5, R.layout.widget_4x3 };
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < layouts.length; i++) {
            // Each widget is placed with no city stored yet and must show the no-city text.
            ids.add(place(types.get(i), layouts[i]));
            assertEquals(app.getString(R.string.weather_no_city), text(view(ids.get(i)), R.id.widget_city));
        }
        storeCitiesAndUpdate();
        for (int id : ids) {
            // The update broadcast redraws all seven, each on city index 0.
            assertEquals("Paris", text(view(id), R.id.widget_city));
        }
    }

    @Test
    public void eachWidgetKeepsItsOwnCityInItsRow() {
        storeCitiesAndUpdate();
        int first = place(WeatherWidget4x3.class, R.layout.widget_4x3);
        // The widget's stored row starts on the first city.
        assertEquals(0, store.getAppWidget(first).getCityIndex());
        // Clicked directly, not through click(), since only the redraw it causes is checked.
        view(first).findViewById(R.id.widget_city).performClick();
        idle();
        assertEquals("Tokyo", text(view(first), R.id.widget_city));
        // The new index is saved in the widget's own row.
        assertEquals(1, store.getAppWidget(first).getCityIndex());
        assertOpensCity(click(view(first), R.id.widget_mid_layout), 1);

        // A widget bound without a first draw, as with a configuration screen, is drawn by the
        // app's next update together with the first one.
        int second = first + 1;
        home.bindAppWidgetId(second, new ComponentName(app, WeatherWidget4x3.class));
        // The app's own update broadcast draws both widgets.
        app.sendBroadcast(new Intent("pro.caltalio.weather.action.APPWIDGET_UPDATE"));
        idle();
        assertEquals("Paris", text(view(second), R.id.widget_city));
        assertOpensCity(click(view(second), R.id.widget_mid_layout), 0);
        // Redrawing the new widget does not reset the first one's city.
        assertEquals("Tokyo", text(view(first), R.id.widget_city));

        view(first).findViewById(R.id.widget_city).performClick();
        idle();
        // With two cities, tapping past index 1 wraps back to index 0.
        assertEquals("Paris", text(view(first), R.id.widget_city));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, WeatherWidget4x3.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        idle();
        // The deleted broadcast removes only that widget's row.
        assertNull(store.getAppWidget(first));
        assertNotNull(store.getAppWidget(second));
    }

    @Test
    public void threeDigitsNightAndFullHumidityAreDrawnRight() {
        storeCitiesAndUpdate();
        List<CurrentWeather> days = store.getWeather("Paris");
        // A three-digit temperature, full humidity and a sunny icon, stored back as today's row.
        days.get(0).setTemperatureCelsius("105");
        days.get(0).setHumidity("100");
        days.get(0).setConditionIcon("sunny");
        store.replaceWeather("Paris", days);
        boolean daytime = new DateFormatter().isDaytime(store.getCities().get(0));
        View v5 = view(place(WeatherWidget4x2v5.class, R.layout.widget_4x2_v5));
        assertEquals(daytime ? R.drawable.v5_widget_sunny : R.drawable.v5_widget_sunny_night, image(v5, R.id.img_weather));
        // The leading digit slot shows only for three digits; digits 1 and 2 are the 0 and 5 of
        // 105.
        assertEquals(View.VISIBLE, visibility(v5, R.id.widget_2x4_temp_0));
        assertEquals(R.drawable.widget_4x2_temp_zero, image(v5, R.id.widget_2x4_temp_1));
        assertEquals(R.drawable.widget_4x2_temp_five, image(v5, R.id.widget_2x4_temp_2));
        View v4x1 = view(place(WeatherWidget4x1v5.class, R.layout.widget_4x1_v5));
        // The 4×1 widget's sunny art switches with daytime in the same way.
        assertEquals(daytime ? R.drawable.v5_widget_4x1_sunny : R.drawable.v5_widget_4x1_sunny_night, image(v4x1, R.id.img_weather));
        assertEquals(R.drawable.widget_4x2_temp_zero, image(v4x1, R.id.widget_4x1_temp_1));
        assertEquals(R.drawable.widget_4x2_temp_five, image(v4x1, R.id.widget_4x1_temp_2));
        Spanned humidity = (Spanned) ((TextView) view(place(WeatherWidget4x1ext.class, R.layout.widget_4x1_ext))
                .findViewById(R.id.widget_humidity)).getText();
        assertEquals("100%", humidity.toString());
        // The relative-size span starts at index 3 of "100%", so only the percent sign is resized.
        assertEquals(3, humidity.getSpanStart(humidity.getSpans(0, 4, RelativeSizeSpan.class)[0]));
    }

    @Test
    public void whiteIconThemeTintsTheWeatherIcon() throws Exception {
        storeCitiesAndUpdate();
        // Sets the white-icons flag in the app's own package metadata.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("theme.pack.weather.whiteicons", true);
        pref("widget_4x3_text_color", 0xFF00FF00);
        // Both widgets tint the weather icon with a colour filter.
        assertNotNull(((ImageView) view(place(WeatherWidget4x2.class, R.layout.widget_4x2)).findViewById(R.id.img_weather)).getColorFilter());
        View w = view(place(WeatherWidget4x3.class, R.layout.widget_4x3));
        assertNotNull(((ImageView) w.findViewById(R.id.img_weather)).getColorFilter());
        // The 4×3 text colour preference is applied to the day labels.
        assertEquals(0xFF00FF00, ((TextView) w.findViewById(R.id.widget_day_1)).getCurrentTextColor());
    }

    private static void collect(View v, Class<?> type, List<View> into) {
        // Depth-first with a parent before its children, so the list follows tree order.
        if (type.isInstance(v)) into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, into);
        }
    }

    private ActivityController<WidgetConfigActivity> configure(int widgetId) {
        // Resolves the configure action within this package the way the launcher does, and checks
        // it reaches the configuration screen.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityInfo screen = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertEquals(WidgetConfigActivity.class.getName(), screen.name);
        ActivityController<WidgetConfigActivity> controller = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void configurationScreenSavesTheChosenLayoutOrCancels() throws Exception {
        PackageManager pm = app.getPackageManager();
        int providers = 0;
        // Receivers without appwidget-provider metadata get a null parser and are skipped.
        for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            if (xml == null) continue;
            // Advances to the root tag, whose configure attribute names the configuration screen.
            while (xml.next() != XmlPullParser.START_TAG) { }
            assertEquals(WidgetConfigActivity.class.getName(), xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
            providers++;
        }
        // All seven providers point at the same configuration screen.
        assertEquals(7, providers);

        int widgetId = 5;
        home.bindAppWidgetId(widgetId, new ComponentName(app, WeatherWidget4x2.class));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WeatherWidget4x2.class);
        // The screen reads the provider from this widget info, so it is registered before the
        // screen opens.
        home.putWidgetInfo(widgetId, info);

        Activity activity = configure(widgetId).get();
        List<View> grids = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), GridView.class, grids);
        // Grid index 1, cell 2; the first tap selects it.
        View cell = ((GridView) grids.get(1)).getChildAt(2);
        cell.findViewById(R.id.widget_layout_display_layout).performClick();
        idle();
        // Read again, because the selection redraws the cell.
        cell = ((GridView) grids.get(1)).getChildAt(2);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.widget_layout_choosen_layout).getVisibility());
        // The OK image on the selected cell confirms the choice.
        cell.findViewById(R.id.widget_layout_ok_image).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Theme 2 and style 1 are what choosing cell 2 of grid 1 is expected to store.
        assertEquals(2, Preferences.getInstance().getWidgetThemeById(widgetId));
        assertEquals(1, Preferences.getInstance().getWidgetStyleById(widgetId));

        // Turned, the screen shows its layouts again, on the pages the system restores.
        ActivityController<WidgetConfigActivity> turned = configure(widgetId).recreate();
        idle();
        activity = turned.get();
        grids.clear();
        collect(activity.getWindow().getDecorView(), GridView.class, grids);
        ((GridView) grids.get(0)).getChildAt(0).findViewById(R.id.widget_layout_cancel_image).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling keeps the theme saved earlier.
        assertEquals(2, Preferences.getInstance().getWidgetThemeById(widgetId));
    }
}
