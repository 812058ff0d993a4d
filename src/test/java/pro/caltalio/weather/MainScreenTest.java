/*
 * Robolectric tests of the main weather screen, plus static helpers that CitiesScreenTest reuses.
 * storeCities writes cities from CITIES and runs WeatherUpdateService on the intent
 * StandIn.forceUpdate returns. launch opens the screen from the launcher intent and records its
 * controller in a static list, which closeAll destroys after each test. Tests drive the pager with
 * synthetic swipes, open the bottom-bar panels and menu, and compare what views show or draw on a
 * recording Canvas with values read from the WeatherStore. Preferences and cities are set up
 * before launch, so they are in place when the screen opens.
 */
package pro.caltalio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;

import pro.caltalio.maml.MiAdvancedView;
import pro.caltalio.maml.RenderThread;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.services.WeatherUpdateService;

/** The main screen, from the program's start with stored cities whose weather came through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Columns are name, latitude, longitude, country code and region, in the order storeCities
     * passes them to DailyForecast; row order becomes stored order.
     */
    private static final Object[][] CITIES = {
            { "Paris", 48.86f, 2.35f, "FR", "Ile-de-France" },
            { "Tokyo", 35.68f, 139.65f, "JP", "Tokyo" },
            { "Berlin", 52.52f, 13.40f, "DE", "Berlin" } };

    /**
     * Static so the static launch helper can record controllers for both test classes; it is
     * shared across tests, so closeAll must run after each one.
     */
    private static final List<ActivityController<ActivityWeatherRoot>> opened = new ArrayList<>();
    private WeatherStore store;

    @After
    public void tearDown() {
        closeAll();
    }

    /** Closes the main screens a test opened, as Android does with a finished activity. */
    static void closeAll() {
        // Destroys each recorded screen, then empties the list so the next test starts with none.
        for (ActivityController<ActivityWeatherRoot> controller : opened) {
            controller.destroy();
        }
        opened.clear();
    }

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.setProvider("foreca");
        // The test's own handle for reading what storeCities and the screen store.
        store = new WeatherStore(RuntimeEnvironment.getApplication());
    }

    /** Stores the first count cities (the first as home, the one at located as the located city) and fetches their weather. */
    static WeatherStore storeCities(int count, int located) {
        // count must stay within the three CITIES rows, or CITIES[i] throws.
        WeatherStore store = new WeatherStore(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            Object[] c = CITIES[i];
            // The last two arguments are the located flag (1 only at index located) and the home
            // flag (1 only at index 0); positions start at 1. For storeCities(3, 2): Paris home at
            // 1, Tokyo at 2, Berlin located at 3.
            store.insertCity(new DailyForecast((String) c[0], (Float) c[1], (Float) c[2], (String) c[3], (String) c[4],
                    i == located ? 1 : 0, i == 0 ? 1 : 0), i + 1);
        }
        // One forced update fetches weather for the cities just stored.
        run(StandIn.forceUpdate());
        return store;
    }

    static void run(Intent serviceIntent) {
        // handleIntent runs the service's handling on the calling thread; work it hands to another
        // thread may still be running on return, which is why callers wait for stored data or its
        // broadcast.
        Robolectric.buildIntentService(WeatherUpdateService.class, serviceIntent).create().handleIntent();
    }

    /** Opens the main screen as the launcher does, until its window has focus. */
    static ActivityController<ActivityWeatherRoot> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent from the package manager, as a start from the home screen would send
        // it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<ActivityWeatherRoot> controller = Robolectric.buildActivity(ActivityWeatherRoot.class, launcher)
                .setup().windowFocusChanged(true);
        // Runs tasks posted while the screen started and gained focus before the controller is
        // handed out.
        idle(0);
        opened.add(controller);
        return controller;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs every task due by then; 0
        // runs only tasks already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** The next started service of this class, the others passed over; null when none. */
    static Intent startedService(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes each intent it returns, so services of other classes
        // passed over here are gone, and a second call for the same class finds the next one or
        // null.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        return null;
    }

    /** The page the pager shows. */
    static View shownPage(ActivityWeatherRoot main) {
        ViewPager pager = main.findViewById(R.id.act_weather_cycle_gallery);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager's children are not kept in page order, but the shown page is the one whose
            // left edge equals the pager's scroll x; mid-scroll no child matches and null comes
            // back.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View root, int id) {
        // Throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Lets the display draw frames for a while, as it does while a page scrolls into place. */
    static void frames(android.app.Activity activity, int millis) {
        // Steps of 16 ms, about one frame at 60 Hz; drawing the decor view each step lets views
        // that advance while drawn, such as a settling pager, move on.
        for (int t = 0; t < millis; t += 16) {
            idle(16);
            activity.getWindow().getDecorView().draw(new Canvas());
        }
    }

    /** Swipes the pager one page to the left. */
    static void swipe(ActivityWeatherRoot main) {
        ViewPager pager = main.findViewById(R.id.act_weather_cycle_gallery);
        long down = SystemClock.uptimeMillis();
        // Down at x 300, then seven moves 10 ms apart to 260, 220 down to 20, and up at 20: 280 px
        // leftwards, enough to move one page; a second of frames lets the pager settle.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int x = 260; x >= 20; x -= 40) {
            idle(10);
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 300, 0));
        frames(main, 1000);
    }

    @Test
    public void pagesShowTheChosenFieldsInTheChosenUnits() {
        // Set before storing and launching so the first page is built with Fahrenheit, millibar,
        // kilometre and only the pressure and visibility fields.
        StandIn.prefs().edit().putString("temperature_units", "temperature_units_f")
                .putString("pressure_units", "pressure_units_mb").putString("visibility_units", "visibility_units_km")
                .putStringSet("main_custom_view_set", new HashSet<String>(Arrays.asList("main_press", "main_visib"))).commit();
        storeCities(2, -1);
        ActivityWeatherRoot main = launch().get();

        View page = shownPage(main);
        // Entry 0 is the current weather that the page's top values come from.
        CurrentWeather now = store.getWeather("Paris").get(0);
        assertEquals(now.getTemperatureFahrenheit() + "°", text(page, R.id.weather_cycle_sk_temperature_text));
        assertEquals("Pressure: " + now.getPressureHpa() + " mb", text(page, R.id.listitem_weather_cycle_now_txt_6));
        assertEquals("Visibility: " + now.getVisibilityKm() + " km", text(page, R.id.listitem_weather_cycle_now_txt_7));
        // Fields left out of the chosen set are GONE, not merely empty.
        for (int id : new int[] { R.id.listitem_weather_cycle_now_txt_3, R.id.listitem_weather_cycle_now_txt_4,
                R.id.listitem_weather_cycle_now_txt_5, R.id.listitem_weather_cycle_now_txt_8 }) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }
        assertEquals(3, text(page, R.id.listitem_weather_cycle_next_txt_7).split("\n").length);
        assertNotNull(((ImageView) page.findViewById(R.id.weather_img_7)).getDrawable());
        // Stored weather is complete, so opening the screen starts no update.
        assertNull(startedService(WeatherUpdateService.class));

        swipe(main);
        // The page indicator follows the swipe to index 1.
        assertEquals(1, ((pro.caltalio.weather.views.ViewPageBar) main.findViewById(R.id.page_ind)).getIndex());
        assertEquals(store.getWeather("Tokyo").get(0).getTemperatureFahrenheit() + "°",
                text(shownPage(main), R.id.weather_cycle_sk_temperature_text));
    }

    @Test
    public void backgroundSceneRunsAgainOnReturnOnItsOneThread() {
        storeCities(1, -1);
        ActivityController<ActivityWeatherRoot> controller = launch();
        idle(2000);
        // Reads the private render thread through the screen's private animationView, then checks
        // after two pause and resume cycles that the screen's own renderThread field holds that
        // same thread and that it is not paused.
        RenderThread scenes = ReflectionHelpers.getField(ReflectionHelpers.getField(controller.get(), "animationView"), "renderThread");
        controller.pause().resume();
        controller.pause().resume();
        idle(2000);
        assertSame(scenes, ReflectionHelpers.getField(controller.get(), "renderThread"));
        assertFalse(ReflectionHelpers.<Boolean>getField(scenes, "mPaused"));
    }

    @Test
    public void pageWithoutWeatherAsksForAnUpdate() {
        storeCities(1, -1);
        List<CurrentWeather> weather = store.getWeather("Paris");
        // EMPTY_VALUE blanks the current temperature, and opening the screen then starts a
        // FORCE_UPDATE.
        weather.get(0).temperatureCelsius = CurrentWeather.EMPTY_VALUE;
        store.replaceWeather("Paris", weather);
        launch();
        Intent update = startedService(WeatherUpdateService.class);
        assertEquals("pro.caltalio.weather.action.FORCE_UPDATE", update.getAction());
    }

    @Test
    public void headerShowsTheCityAndTheTimeOfItsData() {
        // 12-hour time, month-first dates and a next-alarm string are set before launch so the
        // header is built with them.
        StandIn.prefs().edit().putBoolean("time_format_12h", true).putString("date_format", "date_format_mdy").commit();
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED, "Thu 7:00");
        // Berlin, at index 2, is the located city.
        storeCities(3, 2);
        ActivityWeatherRoot main = launch().get();

        assertEquals("Paris", text(main, R.id.act_weather_cycle_title));
        assertEquals("France, Ile-de-France", text(main, R.id.act_weather_cycle_country));
        // The title's left compound drawable is there for Paris, the home city, and absent for
        // Berlin; the gps marker shows only for the located Berlin.
        assertNotNull(((TextView) main.findViewById(R.id.act_weather_cycle_title)).getCompoundDrawables()[0]);
        assertEquals(View.GONE, main.findViewById(R.id.is_gps_main).getVisibility());
        // For example "7:05AM"; the date is three capital letters, a comma, three capital letters
        // and the day number.
        assertTrue(text(main, R.id.update_time).matches("\\d{1,2}:\\d\\d[AP]M"));
        assertTrue(text(main, R.id.update_date).matches("[A-Z]{3}, [A-Z]{3} \\d{1,2}"));
        assertEquals("THU 7:00", text(main, R.id.next_alarm));

        swipe(main);
        swipe(main);
        assertEquals("Berlin", text(main, R.id.act_weather_cycle_title));
        assertNull(((TextView) main.findViewById(R.id.act_weather_cycle_title)).getCompoundDrawables()[0]);
        assertEquals(View.VISIBLE, main.findViewById(R.id.is_gps_main).getVisibility());
    }

    @Test
    public void panelsShowTheCurrentPageAndBackClosesThemFirst() {
        storeCities(2, -1);
        ActivityWeatherRoot main = launch().get();
        // Swiping to Tokyo first shows that each panel uses the shown page's city.
        swipe(main);

        main.findViewById(R.id.img_hourly).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_weather_hourly_view_container).getVisibility());
        ListView hourly = main.findViewById(R.id.act_weather_hourly_other);
        // One hourly row per stored hourly entry, the first showing the first entry's temperature.
        assertEquals(store.getHourly("Tokyo").size(), hourly.getAdapter().getCount());
        assertEquals(store.getHourly("Tokyo").get(0).getTemperatureCelsius() + "°", text(hourly.getChildAt(0), R.id.hd_temp));

        main.findViewById(R.id.img_daily).performClick();
        idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.act_weather_hourly_view_container).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.act_weather_trend_view_container).getVisibility());
        // A plain Canvas, whose shadow records drawText calls in order: text event 0 is tomorrow's
        // high, event 1 tomorrow's low.
        Canvas canvas = new Canvas();
        main.findViewById(R.id.act_weather_cycle_trend_view).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        String tomorrowHigh = store.getWeather("Tokyo").get(1).getTemperatureHighCelsius() + "°";
        assertEquals(tomorrowHigh, drawn.getDrawnTextEvent(0).text);
        // Tomorrow's low is drawn under its marker and clear of it.
        assertEquals(store.getWeather("Tokyo").get(1).getTemperatureLowCelsius() + "°", drawn.getDrawnTextEvent(1).text);
        float[][] markers = ReflectionHelpers.getField(main.findViewById(R.id.act_weather_cycle_trend_view), "iconYPositions");
        // The first marker's y plus its drawable's height gives its bottom; the text baseline less
        // the text size bounds the label's top, which must lie below that bottom.
        float markerBottom = markers[0][1] + main.getResources().getDrawable(R.drawable.diagram_view_blue).getIntrinsicHeight();
        assertTrue(drawn.getDrawnTextEvent(1).y - main.getResources().getDimension(R.dimen.weather_diagram_temp_text_size) > markerBottom);

        // The first back closes the open panel and keeps the task; only the second moves it to the
        // back.
        main.onBackPressed();
        idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.act_weather_trend_view_container).getVisibility());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        storeCities(2, -1);
        ActivityWeatherRoot main = launch().get();
        swipe(main);
        ListView menu = main.findViewById(R.id.menu_listView);
        Class<?>[] screens = { ActivityShare.class, ActivityMoonPhases.class, ActivityListCities.class,
                pro.caltalio.weather.themes.ThemesActivity.class, pro.caltalio.weather.preferences.PreferencesActivity.class };
        // Each round reopens the menu with img_more and clicks entry i; the panel closes and entry
        // i's activity starts, entry 0 (share) with the shown city "Tokyo" as an extra.
        for (int i = 0; i < screens.length; i++) {
            main.findViewById(R.id.img_more).performClick();
            idle(1000);
            menu.performItemClick(menu.getChildAt(i), i, i);
            idle(1000);
            assertEquals(View.GONE, main.findViewById(R.id.act_weather_menu_view_container).getVisibility());
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 0) {
                assertEquals("Tokyo", started.getStringExtra("intent_key_city_id"));
            }
        }
    }

    @Test
    public void tappingThePageHidesTheBottomBarAndClosesItsPanel() {
        // With this preference on, a tap on the page hides the bottom bar and closes the open
        // hourly panel.
        StandIn.prefs().edit().putBoolean("hide_bottom_bar", true).commit();
        storeCities(1, -1);
        ActivityWeatherRoot main = launch().get();
        main.findViewById(R.id.img_hourly).performClick();
        idle(1000);
        shownPage(main).findViewById(R.id.main_item_linear_layout).performClick();
        idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.act_weather_hourly_view_container).getVisibility());
    }

    @Test
    public void refreshAnimatesWhileUpdatingAndReloadsThePages() throws Exception {
        // Paris is stored without any weather fetch, so the page's temperature is empty.
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 1);
        ActivityWeatherRoot main = launch().get();
        assertEquals("", text(shownPage(main), R.id.weather_cycle_sk_temperature_text));

        Button refresh = main.findViewById(R.id.img_refresh);
        refresh.performClick();
        Intent update = startedService(WeatherUpdateService.class);
        // No "city_info" extra, so the update covers every stored city.
        assertFalse(update.hasExtra("city_info"));
        // The service works on its own thread while the screen goes on.
        WeatherUpdateService service = Robolectric.buildService(WeatherUpdateService.class, update).create().get();
        service.onStartCommand(update, 0, 1);
        // Waits until the service stops itself, i.e. its work is done.
        while (!shadowOf(service).isStoppedBySelf()) {
            Thread.sleep(50);
        }
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time, at most 20, until the refresh icon is the
        // LayerDrawable shown while updating, so the animation can be caught running.
        for (int i = 0; i < 20 && !(refresh.getCompoundDrawables()[1] instanceof LayerDrawable); i++) {
            looper.runOneTask();
        }
        LayerDrawable refreshing = (LayerDrawable) refresh.getCompoundDrawables()[1];
        assertTrue(((AnimationDrawable) refreshing.getDrawable(0)).isRunning());

        // A second later the animated icon is gone and the page shows the stored temperature.
        idle(1000);
        assertFalse(refresh.getCompoundDrawables()[1] instanceof LayerDrawable);
        assertEquals(store.getWeather("Paris").get(0).getTemperatureCelsius() + "°",
                text(shownPage(main), R.id.weather_cycle_sk_temperature_text));
    }

    @Test
    public void changelogOnTheFirstStartOfAVersionAndTheWeatherBackground() {
        storeCities(1, -1);
        ActivityWeatherRoot main = launch().get();
        // The first start of a version shows the changelog dialog.
        AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changelog.isShowing());

        assertNotNull(main.findViewById(R.id.weather_cycle_default_bg).getBackground());
        idle(2000);
        ViewGroup scene = main.findViewById(R.id.weather_cur_style);
        // The scene lives in whichever of the two containers is visible.
        if (scene.getVisibility() != View.VISIBLE) {
            scene = main.findViewById(R.id.weather_next_style);
        }
        Double weatherId = ((MiAdvancedView) scene.getChildAt(0)).getRoot().getContext().mVariables.mNumbers.get("weather_id");
        // The scene's "weather_id" variable lies between 0 and 24.
        assertTrue(weatherId >= 0 && weatherId <= 24);

        changelog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // After accepting, the dialog shadow is reset, so a null on the next launch shows the
        // changelog is not shown again.
        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Paris's daily highs from tomorrow on, then the y of each label as the trend panel draws it, and the
     * topmost y of its lines ("line") and of its markers ("marker").
     */
    private java.util.Map<String, Float> trendHighs(String... highs) {
        // Sets highs for days 1 onward, with lows -20, -21 and so on; e.g. ("12", "10") gives day
        // 1 high 12 low -20 and day 2 high 10 low -21.
        List<CurrentWeather> weather = store.getWeather("Paris");
        for (int i = 0; i < highs.length; i++) {
            weather.get(i + 1).temperatureHighCelsius = highs[i];
            weather.get(i + 1).temperatureLowCelsius = "-" + (i + 20);
        }
        store.replaceWeather("Paris", weather);
        // Closes and relaunches so the new screen reads the replaced weather.
        closeAll();
        ActivityWeatherRoot main = launch().get();
        main.findViewById(R.id.img_daily).performClick();
        idle(1000);
        java.util.Map<String, Float> drawn = new java.util.HashMap<>();
        // Both start at Float.MAX_VALUE so the first line or marker sets the minimum.
        drawn.put("line", Float.MAX_VALUE);
        drawn.put("marker", Float.MAX_VALUE);
        main.findViewById(R.id.act_weather_cycle_trend_view).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                // Keyed by label text, so a label drawn twice keeps its last y.
                drawn.put(text, y);
            }

            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, android.graphics.Paint paint) {
                drawn.put("line", Math.min(drawn.get("line"), Math.min(startY, stopY)));
            }

            @Override
            public void drawBitmap(android.graphics.Bitmap bitmap, float left, float top, android.graphics.Paint paint) {
                drawn.put("marker", Math.min(drawn.get("marker"), top));
            }
        });
        return drawn;
    }

    @Test
    public void aMissingHighLeavesTheOtherHighsWhereTheyWere() {
        storeCities(1, -1);
        // The same highs twice, the second time with tomorrow's high replaced by "-999".
        java.util.Map<String, Float> known = trendHighs("12", "10", "14", "11", "13");
        java.util.Map<String, Float> missing = trendHighs("-999", "10", "14", "11", "13");
        for (String high : new String[] { "10°", "14°", "11°", "13°" }) {
            // Every other high keeps its y; with the loop's labels, e.g. "10°", this compares the
            // y drawn in each run.
            assertEquals(high, known.get(high), missing.get(high));
        }
        // The missing high draws no marker or line at the top edge.
        assertTrue(missing.get("marker") > 0 && missing.get("line") > 0);
    }

    @Test
    public void aScreenClosedAfterTheBackgroundWasReloadedLeavesTheNewScreensScenes() {
        storeCities(1, -1);
        // A first screen builds its scenes; a second one opens after the theme change.
        ActivityController<ActivityWeatherRoot> first = launch();
        idle(2000);
        // Another animation theme: the second screen builds its scenes anew.
        StandIn.prefs().edit().putLong("theme_animation", 2).commit();
        ActivityController<ActivityWeatherRoot> second = launch();
        idle(2000);
        // Removed from opened before destroying, so closeAll does not destroy it again.
        opened.remove(first);
        first.pause().stop().destroy();

        second.pause().resume();
        idle(2000);
        for (int id : new int[] { R.id.weather_cur_style, R.id.weather_next_style }) {
            // After the first screen's destruction and a pause and resume of the second, each
            // scene container of the second screen holds exactly one child.
            assertEquals(1, ((ViewGroup) second.get().findViewById(id)).getChildCount());
        }
    }

    @Test
    public void aPageNumberTakesTheTextColour() {
        // Seven pages; the bar is measured at exactly 200 px wide with an unspecified height and
        // laid out at 200 by 18.
        pro.caltalio.weather.views.ViewPageBar bar = new pro.caltalio.weather.views.ViewPageBar(RuntimeEnvironment.getApplication());
        bar.setNums(7);
        bar.setCurrentCircleColor(0xff888888);
        bar.setTextColor(0xff00ff00);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), 0);
        bar.layout(0, 0, 200, 18);
        List<String> drawn = new ArrayList<>();
        bar.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, android.graphics.Paint paint) {
                drawn.add(text + " " + Integer.toHexString(paint.getColor()));
            }
        });
        // Only "1" is drawn, and its paint has the text colour rather than the current circle
        // colour.
        assertEquals("[1 ff00ff00]", drawn.toString());
    }
}
