/*
 * Robolectric tests for the settings screen. Each test opens PreferencesActivity with the intent
 * the main screen uses, taps a header to bring up one PreferenceFragment, then drives its
 * preferences through clicks and dialog rows. The helpers keep the open fragment and activity in
 * fields, so open must run before pref, click and choose. Results are read back from
 * SharedPreferences, the Preferences singleton, SharedState and Robolectric's record of started
 * services, activities, broadcasts, alarms, dialogs and toasts. The record queues for activities
 * and services are consumed as they are read, so later reads see only newer entries.
 */
package pro.caltalio.weather.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.applicationlist.ActivityApplicationList;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.NetworkChecker;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.preferences.PreferencesActivity.MIUIFragment;
import pro.caltalio.weather.preferences.PreferencesActivity.NotificationFragment;
import pro.caltalio.weather.preferences.PreferencesActivity.ShowInfoFragment;
import pro.caltalio.weather.preferences.PreferencesActivity.UpdateFragment;
import pro.caltalio.weather.preferences.PreferencesActivity.WidgetsFragment;
import pro.caltalio.weather.services.TaskExecutor;
import pro.caltalio.weather.services.WeatherUpdateService;

/** The settings screen, opened as the main screen's menu opens it; each change as the user makes it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {
    /**
     * These two strings are in the "SimpleClassName action" form that startedServices produces;
     * the notification service is started with no action.
     */
    private static final String FORCE_UPDATE = "WeatherUpdateService pro.caltalio.weather.action.FORCE_UPDATE";
    private static final String NOTIFICATION = "NotificationService null";
    /**
     * Action of the broadcast that asks the widgets to redraw.
     */
    private static final String WIDGETS = "pro.caltalio.weather.action.APPWIDGET_UPDATE";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Replaced by every call to open. pause and resume act on the activity opened last.
     */
    private ActivityController<PreferencesActivity> screen;
    /**
     * The fragment opened last; pref and click look up keys in it.
     */
    private PreferenceFragment fragment;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = StandIn.prefs();
    }

    /** The intent ActivityWeatherRoot.openSettingsDelayed builds. */
    private Intent settingsIntent() {
        return new Intent(app, PreferencesActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("fromHomeActivity", true);
    }

    /**
     * Drains the started-activity queue until it reaches an intent for the given class. Intents
     * skipped on the way are lost, and null means none matched.
     */
    private Intent nextActivity(Class<?> type) {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /** Opens the settings from the intent and taps the header of the given screen, which shows it in place. */
    @SuppressWarnings("unchecked")
    private <T extends PreferenceFragment> T open(Class<T> type, Intent settings) {
        // setup() runs create, start, resume and the other lifecycle steps, so the header list is
        // ready to click.
        screen = Robolectric.buildActivity(PreferencesActivity.class, settings).setup();
        ListView list = screen.get().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers name their fragment class. Clicking the one that matches shows that
            // fragment, not a new activity.
            if (type.getName().equals(((PreferenceActivity.Header) list.getAdapter().getItem(i)).fragment)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Lets the fragment transaction run before searching the fragment manager.
        ShadowLooper.idleMainLooper();
        for (Fragment f : screen.get().getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                fragment = (PreferenceFragment) f;
                return (T) f;
            }
        }
        // Fails with the class name when no header showed that fragment.
        throw new AssertionError(type.getName());
    }

    private <T extends PreferenceFragment> T open(Class<T> type) {
        return open(type, settingsIntent());
    }

    @SuppressWarnings("unchecked")
    private <T extends Preference> T pref(String key) {
        return (T) fragment.findPreference(key);
    }

    private void click(String key) {
        // The fragment's PreferenceScreen is passed as the parent, as a tap in the list would pass
        // it. Idling then runs the dialog or listener it posts.
        pref(key).performClick(fragment.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list entry, then the row of the value in its dialog. */
    private void choose(String key, String value) {
        click(key);
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row index comes from the entry values. A value that is not listed gives -1 and
        // clicks no real row.
        int i = this.<ListPreference>pref(key).findIndexOfValue(value);
        rows.performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Services started since the last call, as "SimpleClassName action". */
    private List<String> startedServices() {
        List<String> started = new ArrayList<>();
        // Empties the queue, so two calls in a row never report the same start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + " " + i.getAction());
        }
        return started;
    }

    private Intent sent(String action) {
        Intent found = null;
        // Keeps overwriting found, so it returns the last matching broadcast, or null when there
        // is none.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Depth-first, in child order, so the indices of the results follow the dialog's layout order.
     */
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static <T extends View> List<T> views(Dialog dialog, Class<T> type) {
        return views(dialog.getWindow().getDecorView(), type, new ArrayList<T>());
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets ClearMiuiDataTask runs on TaskExecutor finish and their posted work run. */
    private static void settleTasks() throws InterruptedException {
        // The latch opens when a task queued after the earlier ones runs. Idling the main looper
        // then runs the work they posted.
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(done::countDown);
        done.await();
        ShadowLooper.idleMainLooper();
    }

    private void install(String packageName) {
        // A bare PackageInfo is enough for the package to count as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void openedFromMainMenuWithEveryScreen() throws Exception {
        StandIn.start();
        // The main screen is built the way a launch builds it, so the menu and its delayed
        // settings intent are the real ones.
        ActivityWeatherRoot main = Robolectric.buildActivity(ActivityWeatherRoot.class).setup().get();
        main.findViewById(R.id.img_more).performClick();
        // Idles a second of looper time because the settings screen opens after a delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView menu = (ListView) main.findViewById(R.id.menu_listView);
        // Row 4 of the menu opens the settings.
        menu.performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent settings = nextActivity(PreferencesActivity.class);
        assertNotNull(settings);

        // Every open below builds a fresh activity from the same intent and checks one summary, or
        // one key, per screen.
        assertEquals("Celsius", open(ShowInfoFragment.class, settings).findPreference("temperature_units").getSummary());
        // The summary is today's date in the default dd/MM/yyyy format, so the expected value is
        // formatted the same way.
        assertEquals(DateFormat.format("dd/MM/yyyy", new Date()).toString(), pref("date_format").getSummary().toString());
        assertEquals("Temperature", open(NotificationFragment.class, settings).findPreference("notification_type").getSummary());
        assertEquals("1 hour", open(UpdateFragment.class, settings).findPreference("update_interval").getSummary());
        // With nothing stored, quiet hours start and end at midnight.
        assertEquals("00:00 \u2013 00:00", pref("quiet_hours_timerange").getSummary().toString());
        assertNotNull(open(WidgetsFragment.class, settings).findPreference("widget_4x2_text_color"));
        assertNotNull(open(PreferencesActivity.AnimationFragment.class, settings).findPreference("main_custom_view_set"));
        assertNotNull(open(MIUIFragment.class, settings).findPreference("clear_miui_data"));
    }

    @Test
    public void providerChangeForcesAnUpdateAndSetsTheForecastLength() {
        open(ShowInfoFragment.class);
        // Only the services the update fetches are offered.
        assertEquals("[foreca, accuweather, wunderground]",
                java.util.Arrays.toString(this.<ListPreference>pref("weather_provider").getEntryValues()));
        // A provider change updates the stored value, its summary and the forecast length. It also
        // starts a forced update and a notification rebuild, and sends a widget redraw.
        choose("weather_provider", "accuweather");
        assertEquals("accuweather", prefs.getString("weather_provider", null));
        assertEquals("AccuWeather", pref("weather_provider").getSummary());
        // AccuWeather gives 5 forecast days; switching back to Foreca restores 7.
        assertEquals(5, SharedState.forecastDays);
        List<String> started = startedServices();
        assertTrue(started.toString(), started.contains(FORCE_UPDATE) && started.contains(NOTIFICATION));
        assertNotNull(sent(WIDGETS));

        choose("weather_provider", "foreca");
        assertEquals(7, SharedState.forecastDays);
    }

    @Test
    public void notificationChangesRebuildTheNotification() {
        // Stores a nonzero timestamp so the reset to 0 after the change can be seen.
        prefs.edit().putLong("notification_timestamp", 1234L).commit();
        open(NotificationFragment.class);
        choose("notification_type", "condition_icon");
        assertEquals(0L, Preferences.getInstance().getLastNotification());
        assertEquals("Weather icon", pref("notification_type").getSummary());
        assertTrue(startedServices().contains(NOTIFICATION));

        click("notification_text_color");
        Dialog picker = ShadowDialog.getLatestDialog();
        // The first EditText in the picker holds the colour as hex text.
        views(picker, EditText.class).get(0).setText("#FF00FF00");
        ok(picker);
        // The ARGB hex string is stored as its int, 0xFF00FF00. Preferences reads it back as the
        // same hex string.
        assertEquals(0xFF00FF00, prefs.getInt("notification_text_color", 0));
        assertEquals("#FF00FF00", Preferences.getInstance().getNotificationTextColor());
        assertTrue(startedServices().contains(NOTIFICATION));
    }

    @Test
    public void updateSettingsRescheduleOrCancelUpdates() {
        long lastUpdate = System.currentTimeMillis();
        // The next alarm is timed from this last-update time, so the expected trigger is this
        // value plus the interval.
        Preferences.getInstance().setLastUpdated(lastUpdate);
        open(UpdateFragment.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        choose("update_interval", "30");
        assertEquals("30 minutes", pref("update_interval").getSummary());
        // With a 30-minute interval the alarm is due at lastUpdate + 1800000 ms, within one
        // second.
        assertEquals(lastUpdate + 30 * 60000L, alarms.peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        click("update_autoupdate");
        assertFalse(Preferences.getInstance().isAutoUpdateEnabled());
        // Turning auto update off cancels the alarm. A later interval change must not schedule one
        // again.
        assertNull(alarms.peekNextScheduledAlarm());
        choose("update_interval", "180");
        assertNull(alarms.peekNextScheduledAlarm());

        click("check_app_updates");
        // The update check announces itself through a broadcast that carries an empty message and
        // the main activity's component name.
        Intent bubble = sent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
        assertEquals("", bubble.getStringExtra("android.intent.extra.update_application_message_text"));
        assertEquals("pro.caltalio.weather/pro.caltalio.weather.ActivityWeatherRoot",
                bubble.getStringExtra("android.intent.extra.update_application_component_name"));
    }

    @Test
    public void quietHoursAreStoredFromTheirDialog() {
        open(UpdateFragment.class);
        Time now = new Time(); // the clock Preferences.isInQuietHours reads
        now.setToNow();
        int hour = now.hour;
        // The window is one hour before to one hour after the current hour, modulo 24. At hour 0
        // it runs from 23 to 1, so it crosses midnight.
        int start = (hour + 23) % 24, end = (hour + 1) % 24;
        click("quiet_hours_timerange");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pickers in layout order are start hour, start minute, end hour and end minute.
        List<NumberPicker> pickers = views(dialog, NumberPicker.class);
        pickers.get(0).setValue(start);
        pickers.get(1).setValue(0);
        pickers.get(2).setValue(end);
        pickers.get(3).setValue(0);
        ok(dialog);
        // Times are stored as minutes since midnight, which is hour * 60.
        assertEquals(start * 60, prefs.getInt("quiet_hours_start", -1));
        assertEquals(end * 60, prefs.getInt("quiet_hours_end", -1));
        assertEquals(String.format("%02d:00 \u2013 %02d:00", start, end), pref("quiet_hours_timerange").getSummary().toString());

        // The window covers now, but quiet hours stay off until their checkbox is ticked.
        assertFalse(new NetworkChecker().isQuietHours());
        click("quiet_hours_enabled");
        assertTrue(new NetworkChecker().isQuietHours());
    }

    @Test
    public void versionEntryChecksForAnUpdate() {
        open(UpdateFragment.class);
        click("version");
        assertEquals(app.getString(R.string.app_update_none), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fontListShowsEachFontInItsFace() {
        open(WidgetsFragment.class);
        click("widget_4x2_font");
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // One row for the default font and one for the bundled font file.
        assertEquals(2, rows.getAdapter().getCount());
        CheckedTextView plain = (CheckedTextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
        CheckedTextView font = (CheckedTextView) rows.getAdapter().getView(1, null, rows).findViewById(android.R.id.text1);
        assertEquals("Default", plain.getText().toString());
        // The default row keeps no typeface. The font row is drawn in the face it names.
        assertNull(plain.getTypeface());
        assertEquals("DejaVuSans.ttf", font.getText().toString());
        assertNotNull(font.getTypeface());

        rows.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("DejaVuSans.ttf", Preferences.getInstance().getWidgetFont4x2());
        assertEquals("DejaVuSans.ttf", pref("widget_4x2_font").getSummary());
        assertNotNull(sent(WIDGETS));
    }

    @Test
    public void clickEntryStoresTheChosenApp() throws Exception {
        open(WidgetsFragment.class);
        click("click_clock_ps");
        // The entry opens the app chooser with an action that names which widget click is being
        // set.
        Intent chooser = nextActivity(ActivityApplicationList.class);
        assertEquals("pro.caltalio.weather.intent.action.CLICK_CLOCK", chooser.getAction());
        tapFirstApp(chooser);
        // The choice is stored as an intent URI; parsing it back yields this app's main activity.
        Intent stored = Intent.parseUri(Preferences.getInstance().getClickClockIntent(), 0);
        assertEquals(new ComponentName(app, ActivityWeatherRoot.class), stored.getComponent());
        // Only the clock click is set; the date click stays empty.
        assertEquals("", Preferences.getInstance().getClickDateIntent());

        // The summary is refreshed on resume and shows the chosen app's label.
        screen.pause().resume();
        assertEquals("Weather", pref("click_clock_ps").getSummary());
    }

    /** Opened without an action, the chooser still lists the apps, and a tap stores no choice. */
    @Test
    public void appChooserWithoutActionListsAppsAndStoresNothing() {
        tapFirstApp(new Intent(app, ActivityApplicationList.class));
        // Without an action, the tap leaves the click intent empty.
        assertEquals("", Preferences.getInstance().getClickClockIntent());
    }

    /** The chooser lists this app first; a tap on it closes the chooser. */
    private static void tapFirstApp(Intent chooser) {
        // Builds the chooser directly, so it can be used with or without the intent the settings
        // built.
        ActivityApplicationList apps = Robolectric.buildActivity(ActivityApplicationList.class, chooser).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = apps.getListView();
        View row = list.getChildAt(0);
        // Assumes this app is the first row, with the label "Weather".
        assertEquals("Weather", ((TextView) row.findViewById(R.id.label)).getText().toString());
        list.performItemClick(row, 0, 0);
        assertTrue(apps.isFinishing());
    }

    /** A multi-select list made in code ticks only its saved values each time its dialog opens. */
    @Test
    public void multiSelectDialogTicksOnlyTheSavedValues() {
        ListPreferenceMultiSelect multi = new ListPreferenceMultiSelect(app);
        multi.setEntries(new CharSequence[] {"A", "B"});
        multi.setEntryValues(new CharSequence[] {"a", "b"});
        // Only "a" is saved before the dialog opens.
        multi.setValue("a");
        AlertDialog.Builder builder = new AlertDialog.Builder(app);
        multi.onPrepareDialogBuilder(builder);
        AlertDialog dialog = builder.show();
        // Ticks "b", then cancels, so closing with false discards the tick.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.cancel();
        multi.onDialogClosed(false);
        // Preparing a new builder re-ticks from the saved value, so closing with true keeps only
        // "a".
        multi.onPrepareDialogBuilder(new AlertDialog.Builder(app));
        multi.onDialogClosed(true);
        assertEquals("a", multi.getValue());
    }

    @Test
    public void miuiSupportWithoutMiuiAppsGoesBackOff() throws Exception {
        open(MIUIFragment.class);
        // The toggle is checked on a TaskExecutor task. settleTasks lets it finish and post the
        // switch-off and the toast.
        click("miui_support");
        settleTasks();
        assertFalse(this.<CheckBoxPreference>pref("miui_support").isChecked());
        assertFalse(prefs.getBoolean("miui_support", true));
        assertEquals(app.getString(R.string.no_weather_provider), ShadowToast.getTextOfLatestToast());
        // Nothing but .apk assets goes to the package installer; the app bundles none.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void miuiSupportWithMiuiAppsAsksForAnUpdate() throws Exception {
        // Installs both packages so the MIUI check finds them and the toggle stays on.
        install("com.miui.weather2");
        install("com.miui.providers.weather");
        open(MIUIFragment.class);
        click("miui_support");
        assertTrue(prefs.getBoolean("miui_support", false));
        // Turning it on broadcasts a MIUI update request right away.
        assertNotNull(sent("pro.caltalio.weather.miui.UPDATE_MIUI"));
        // Nothing stored yet: MIUIUpdateReceiver asks for a forced update.
        assertTrue(startedServices().contains(FORCE_UPDATE));

        StandIn.start();
        StandIn.setProvider("foreca");
        // Stores a city for WeatherUpdateService to fill.
        new WeatherStore(app).insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 0);
        // Runs the forced update synchronously through handleIntent, so weather is stored before
        // the next assert.
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        assertFalse(new WeatherStore(app).getWeather("Paris").isEmpty());
        // Turns the toggle off, settles its task and drains the services. The next switch-on then
        // shows only what it started itself.
        click("miui_support");
        settleTasks();
        startedServices();
        click("miui_support");
        // Weather stored: no further update is asked for.
        assertFalse(startedServices().contains(FORCE_UPDATE));
    }

    @Test
    public void clearMiuiDataAsksThenTellsItIsDone() throws Exception {
        open(MIUIFragment.class);
        click("clear_miui_data");
        // The confirmation dialog appears only after the background task has run.
        settleTasks();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.clear_miui_data_dialog_ask), shadowOf((AlertDialog) ask).getMessage());
        ok(ask);
        Dialog done = ShadowDialog.getLatestDialog();
        // A second, different dialog must be showing after the positive button; the first one has
        // not simply stayed open.
        assertTrue(done != ask && done.isShowing());
        assertEquals(app.getString(R.string.clear_miui_data_dialog_text), shadowOf((AlertDialog) done).getMessage());
    }
}
