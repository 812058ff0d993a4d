/*
 * Robolectric tests that drive the cities screen through its views and check the results in the
 * WeatherStore, the started services, the notification manager and drawn pixels. setUp stores
 * three cities with fetched weather and opens the main screen. It then clicks the main screen's
 * city header and builds the cities activity from the intent the main screen started for a result,
 * keeping both controllers so a test can hand the result back. The idle, text and startedService
 * helpers come from MainScreenTest, and tearDown destroys the main screens that
 * MainScreenTest.launch recorded.
 */
package pro.caltalio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.caltalio.weather.MainScreenTest.idle;
import static pro.caltalio.weather.MainScreenTest.startedService;
import static pro.caltalio.weather.MainScreenTest.text;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.location.LocationService;
import pro.caltalio.weather.services.NotificationService;
import pro.caltalio.weather.services.WeatherUpdateService;

/** The cities screen, opened from the main screen's header with stored cities and their weather. */
@RunWith(RobolectricTestRunner.class)
public class CitiesScreenTest {
    /**
     * The application whose shadow holds the started-service and broadcast queues the tests read
     * and clear.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened by storeCities in setUp; tests read stored order, flags and weather through it after
     * acting on the screen.
     */
    private WeatherStore store;
    private ActivityController<ActivityWeatherRoot> main;
    /**
     * Needed twice: its intent builds the cities screen, and receiveResult uses it to route a
     * finished screen's result back to the main screen.
     */
    private IntentForResult request;
    /**
     * Kept so a test can pause, stop and destroy the cities screen as the system would.
     */
    private ActivityController<ActivityListCities> citiesScreen;
    private ActivityListCities cities;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Same preparation as MainScreenTest.setUp, done before any city is stored or weather
        // fetched.
        StandIn.start();
        StandIn.setProvider("foreca");
        // Paris (home), Tokyo and Berlin at positions 1 to 3; -1 flags no city as located.
        store = MainScreenTest.storeCities(3, -1);
        main = MainScreenTest.launch();
        // The header click makes the main screen start the cities screen for a result; idle(0)
        // runs tasks posted by the click so the start is recorded before it is read.
        main.get().findViewById(R.id.city_layout).performClick();
        idle(0);
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        // Paused and stopped as when another activity covers it, so a test can later restart it to
        // deliver the result.
        main.pause().stop();
        // setup() creates, starts, resumes and shows the activity, so the list is laid out and
        // getChildAt returns rows.
        citiesScreen = Robolectric.buildActivity(ActivityListCities.class, request.intent).setup();
        cities = citiesScreen.get();
        list = cities.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        // Destroys the main screens launch() recorded in MainScreenTest's static list; without it
        // they would carry over into the next test.
        MainScreenTest.closeAll();
    }

    private List<String> storedNames() {
        // A "*" marks the home city, so one string checks both order and home, e.g. "[Paris*,
        // Tokyo, Berlin]".
        List<String> names = new ArrayList<String>();
        for (DailyForecast city : store.getCities()) {
            names.add(city.getName() + (city.getHomeFlag() == 1 ? "*" : ""));
        }
        return names;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times with 50 ms sleeps, about 10 seconds, running the main looper each
        // round so results posted from other threads are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    private static View withText(View view, String text) {
        // Depth-first search for the first shown TextView whose text equals the given text;
        // isShown passes over hidden views with the same text, and null comes back when none
        // matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View withText(String text) {
        // Starts at the decor view, so any view in the window is searched, not only the content
        // view.
        return withText(cities.getWindow().getDecorView(), text);
    }

    private static void click(View view) {
        view.performClick();
        // The second of idling lets posted work and animations started by the click finish before
        // the test looks.
        idle(1000);
    }

    private void touch(View view, int action, float x, float y) {
        // Down and event times are both now and the metaState is 0; coordinates are local to the
        // view, and dispatchTouchEvent runs the view's intercept and touch handling as for a real
        // touch.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap on the switch, then the time its thumb takes to slide over. */
    private void tapSwitch() {
        // A down then an up at (2, 2) inside the switch count as a tap; the two seconds of idling
        // let the thumb finish sliding.
        View gpsSwitch = cities.findViewById(R.id.location_gps_ckeckbox);
        touch(gpsSwitch, MotionEvent.ACTION_DOWN, 2, 2);
        touch(gpsSwitch, MotionEvent.ACTION_UP, 2, 2);
        idle(2000);
    }

    @Test
    public void listsTheStoredCitiesAndATapSelectsThatCitysPage() {
        // Rows start at child 0 with Paris; the second line of a row shows country then region.
        assertEquals("Tokyo", text(list.getChildAt(1), R.id.name));
        assertEquals("Japan, Tokyo", text(list.getChildAt(1), R.id.main_id));
        assertEquals("Berlin", text(list.getChildAt(2), R.id.name));

        // Position 2 with id 2 picks Berlin, and the screen finishes with its result.
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(cities.isFinishing());
        // Hands the cities screen's result code and intent to the main screen, as the system would
        // on return.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        // Emptied so startedService below sees only services started after the return.
        shadowOf(app).clearStartedServices();
        // Replays the main screen coming back to the front, with window focus, so it applies the
        // result.
        main.restart().resume().windowFocusChanged(true);
        idle(0);
        assertEquals("Berlin", text(main.get(), R.id.act_weather_cycle_title));
        assertEquals(2, ((android.support.v4.view.ViewPager) main.get().findViewById(R.id.act_weather_cycle_gallery)).getCurrentItem());
        assertNotNull(startedService(LocationService.class));
    }

    @Test
    public void draggingAHandleStoresTheNewOrderWithTheFirstCityAsHome() {
        // The gesture goes to the list in its own coordinates: down on the first row's handle, a
        // move just past that row, a move to the middle of the last row, and release there.
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        View handle = first.findViewById(R.id.img_drag);
        // The x of the handle's centre within its parent, held for the whole gesture so only the
        // vertical position changes.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, first.getTop() + first.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_MOVE, x, first.getBottom() + 5);
        touch(list, MotionEvent.ACTION_MOVE, x, last.getTop() + last.getHeight() / 2f);
        touch(list, MotionEvent.ACTION_UP, x, last.getTop() + last.getHeight() / 2f);
        idle(0);

        // Paris went from position 0 to 2; Tokyo, now first, carries the home mark, so home
        // follows the first place.
        assertEquals("[Tokyo*, Berlin, Paris]", storedNames().toString());
        // The list shows the stored order again after the drop.
        assertEquals("Paris", text(list.getChildAt(2), R.id.name));
    }

    @Test
    public void deletingTheCheckedCitiesRemovesTheirDataAndRefreshesTheNotification() {
        // Checking one box shows "1 selected"; Select all makes it 3; unchecking row 2 (Berlin)
        // leaves Paris and Tokyo checked.
        click(list.getChildAt(0).findViewById(R.id.checkBox));
        assertNotNull(withText("1 selected"));
        click(withText("Select all"));
        assertNotNull(withText("3 selected"));
        click(list.getChildAt(2).findViewById(R.id.checkBox));
        assertNotNull(withText("2 selected"));
        // Emptied so the NotificationService check below sees only a start caused by the delete.
        shadowOf(app).clearStartedServices();
        click(withText("Delete"));

        // Berlin is left alone and is now the home city, being first.
        assertEquals("[Berlin*]", storedNames().toString());
        assertEquals(1, list.getCount());
        for (String name : new String[] { "Paris", "Tokyo" }) {
            assertTrue(store.getWeather(name).isEmpty());
            assertTrue(store.getHourly(name).isEmpty());
        }
        // Berlin's weather stays, so only the deleted cities lose their data.
        assertFalse(store.getWeather("Berlin").isEmpty());
        assertNotNull(startedService(NotificationService.class));
        // A city added next, as the city search adds it, comes last.
        store.insertCity(new DailyForecast("Kyiv", 50.45f, 30.52f, "UA", "", 0, 0), store.getCitiesCount() + 1);
        // Inserting at count + 1, here 2, puts Kyiv after Berlin.
        assertEquals("[Berlin*, Kyiv]", storedNames().toString());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // startCommand(0, 1) runs the service once; with cities stored, a notification with this
        // id is posted.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(notifications).getNotification(19813));
        // A fresh cities screen from the same intent lists both stored cities; checking one,
        // selecting all and deleting empties the store.
        cities = Robolectric.buildActivity(ActivityListCities.class, request.intent).setup().get();
        list = cities.findViewById(android.R.id.list);
        click(list.getChildAt(0).findViewById(R.id.checkBox));
        click(withText("Select all"));
        click(withText("Delete"));
        // Runs the service from the intent the delete started; with no city left the notification
        // is gone.
        Robolectric.buildService(NotificationService.class, startedService(NotificationService.class)).create().startCommand(0, 1);
        assertNull(shadowOf(notifications).getNotification(19813));
    }

    @Test
    public void aCityFoundBySearchIsStoredAndItsWeatherFetched() throws Exception {
        // The add button starts the city search screen for a result, read back as add.
        cities.findViewById(R.id.button_add_city).performClick();
        IntentForResult add = shadowOf(cities).getNextStartedActivityForResult();
        ActivitySelectCities select = Robolectric.buildActivity(ActivitySelectCities.class, add.intent).setup().get();
        ((EditText) select.findViewById(R.id.edit_city_search)).setText("Hel");
        select.findViewById(R.id.button_search).performClick();
        ListView found = select.findViewById(R.id.list_cities);
        // The search answers off the main thread, so the list is polled instead of read at once.
        waitFor(() -> found.getCount() > 0);
        assertEquals("Helsinki, Uusimaa, Finland", found.getAdapter().getItem(0));
        // Lets the list lay out its first row before it is clicked.
        idle(0);
        found.performItemClick(found.getChildAt(0), 0, 0);
        // Waits until the search screen finishes after the pick.
        waitFor(select::isFinishing);

        // Index 3: the picked city comes after the three cities setUp stored.
        DailyForecast helsinki = store.getCities().get(3);
        assertEquals("Helsinki", helsinki.getName());
        assertEquals("FI", helsinki.getCountryCode());
        shadowOf(app).clearStartedServices();
        // Handing the search result to the cities screen starts a weather update for the new city,
        // carried in "city_info", and finishes the cities screen.
        shadowOf(cities).receiveResult(add.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        Intent update = startedService(WeatherUpdateService.class);
        assertEquals("Helsinki", ((DailyForecast) update.getSerializableExtra("city_info")).getName());
        assertTrue(cities.isFinishing());
        // Runs the update in this thread; its data may land later, hence the wait for Helsinki's
        // weather.
        MainScreenTest.run(update);
        waitFor(() -> !store.getWeather("Helsinki").isEmpty());
    }

    /** The switch as drawn: the colours at a quarter and at three quarters of its width. */
    private String switchColours() {
        View gpsSwitch = cities.findViewById(R.id.location_gps_ckeckbox);
        // Real pixels need the native graphics mode the calling tests set; the middle row is
        // sampled at a quarter and three quarters of the width, e.g. x 20 and 60 for an 80 px
        // switch.
        Bitmap drawn = Bitmap.createBitmap(gpsSwitch.getWidth(), gpsSwitch.getHeight(), Bitmap.Config.ARGB_8888);
        gpsSwitch.draw(new Canvas(drawn));
        int y = drawn.getHeight() / 2;
        return Integer.toHexString(drawn.getPixel(drawn.getWidth() / 4, y)) + " " + Integer.toHexString(drawn.getPixel(drawn.getWidth() * 3 / 4, y));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLocatedCitySwitchAddsAndRemovesTheCityWhereTheDeviceIs() throws Exception {
        // Emptied so the update started for the located city is the first one found.
        shadowOf(app).clearStartedServices();
        assertEquals("ff1f3a5f ff9e9e9e", switchColours()); // off: the thumb left on the grey strip
        tapSwitch();
        assertEquals("ff43a047 ff1f3a5f", switchColours()); // on: the green strip, the thumb right
        // The tap stores the choice in the "use_my_location" preference.
        assertTrue(StandIn.prefs().getBoolean("use_my_location", false));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(60.2);
        fix.setLongitude(24.9);
        // The fix carries the current time and is delivered to the registered listeners by
        // simulateLocation.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The located city is added as a fourth row.
        waitFor(() -> list.getCount() == 4);

        DailyForecast located = store.getCities().get(3);
        assertEquals("Helsinki", located.getName());
        // A gps flag of 1 marks the stored city as the located one; its row shows the country
        // alone.
        assertEquals(1, located.getGpsFlag());
        assertEquals("Finland", text(list.getChildAt(3), R.id.main_id));
        Intent update = startedService(WeatherUpdateService.class);
        // A second look finds no further update service, so the located city started exactly one.
        assertNull(startedService(WeatherUpdateService.class));
        // Emptied so the wait below matches only the broadcast this update sends.
        shadowOf(app).clearBroadcastIntents();
        MainScreenTest.run(update);
        // The update's thread is done once it says its data is stored.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "pro.caltalio.weather.action.WEATHER_DATA_READY".equals(sent.getAction())));
        assertFalse(store.getWeather("Helsinki").isEmpty() || store.getHourly("Helsinki").isEmpty());

        // Switching off clears the preference, removes the located city with its daily and hourly
        // data, and leaves the three original rows.
        tapSwitch();
        assertFalse(StandIn.prefs().getBoolean("use_my_location", true));
        assertEquals("[Paris*, Tokyo, Berlin]", storedNames().toString());
        assertTrue(store.getWeather("Helsinki").isEmpty());
        assertTrue(store.getHourly("Helsinki").isEmpty());
        assertEquals(3, list.getCount());
    }

    @Test
    public void closingTheScreenBeforeAFixLetsGoOfTheLocationRequest() {
        tapSwitch();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Switching on registers exactly one location listener.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        cities.onBackPressed();
        // Back, then pause, stop and destroy as the system does; no listener may remain after
        // that.
        citiesScreen.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** A switch built as a layout would build it with these attributes, then measured and laid out. */
    private View layoutSwitch(org.robolectric.android.AttributeSetBuilder attributes) {
        View button = new pro.caltalio.weather.views.SlidingButton(cities, attributes.build());
        // A spec of 0 is UNSPECIFIED with size 0 both ways, so the button takes its own size, then
        // is laid out at the origin.
        button.measure(0, 0);
        button.layout(0, 0, button.getMeasuredWidth(), button.getMeasuredHeight());
        return button;
    }

    private static int colourAt(View view, int x) {
        // Draws into an ARGB bitmap and returns the pixel at x on the middle row.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(x, drawn.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSwitchCheckedByItsLayoutShowsOn() {
        // The checked attribute alone draws the on colours, with no tap.
        View on = layoutSwitch(Robolectric.buildAttributeSet().addAttribute(android.R.attr.checked, "true"));
        assertEquals("ff43a047 ff1f3a5f", Integer.toHexString(colourAt(on, on.getWidth() / 4))
                + " " + Integer.toHexString(colourAt(on, on.getWidth() * 3 / 4)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSwitchWithOneStripForOnAndOffKeepsItWhileSliding() {
        // Sets the on strip to the off strip's drawable, so one strip serves both states.
        View button = layoutSwitch(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.sbBarOn, "@drawable/sliding_button_off_strip"));
        touch(button, MotionEvent.ACTION_DOWN, 2, 2);
        touch(button, MotionEvent.ACTION_UP, 2, 2);
        // Each frame shows the thumb (pressed or not) or the strip there, never the strip faded.
        for (int t = 0; t < 2000; t += 16) {
            // Samples every 16 ms for two seconds at a quarter of the width; the regex accepts
            // exactly three colours, so any blend between them fails.
            idle(16);
            String colour = Integer.toHexString(colourAt(button, button.getWidth() / 4));
            assertTrue(colour, colour.matches("ff757575|ff1f3a5f|ff9e9e9e"));
        }
    }
}
