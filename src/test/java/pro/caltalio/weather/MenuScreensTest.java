/*
 * Opens the moon phase, share, about, about-animations and donation screens under Robolectric the
 * way a user reaches them. main() builds the main activity, UserSteps clicks a menu or settings
 * row and returns the Intent the app started, and each test builds the target activity from that
 * Intent. Each test then checks the screen's views and the Intents it starts in turn. setUp runs
 * AsyncTask work inline so that idle() settles it, and one test swaps in a queue to choose when
 * that work runs. Preferences are written through StandIn before the screen they affect is built.
 */
package pro.caltalio.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pro.caltalio.weather.UserSteps.fromMainMenu;
import static pro.caltalio.weather.UserSteps.fromSettings;
import static pro.caltalio.weather.UserSteps.idle;
import static pro.caltalio.weather.UserSteps.started;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pro.caltalio.maml.MiAdvancedView;
import pro.caltalio.maml.RenderThread;
import pro.caltalio.weather.about.ActivityAbout;
import pro.caltalio.weather.about.ActivityAboutAnimations;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.donations.DonationsActivity;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.ScreenCapture;
import pro.caltalio.weather.preferences.PreferencesActivity;
import pro.caltalio.weather.services.WeatherUpdateService;
import pro.caltalio.weather.views.ViewPageBar;

/** Moon phases, share, about and donations, each opened as the user does. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * The Robolectric Application for the current test, used for string resources and to construct
     * WeatherStore.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runnable::run makes the background part of every AsyncTask run on the calling thread as
        // soon as it is executed. Its results are then posted to the main looper, where idle()
        // delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Takes the main activity through the whole create, start and resume setup and gives it window
     * focus. It then idles the main looper so posted work has landed before a menu is clicked.
     * Each call builds a new instance.
     */
    private ActivityWeatherRoot main() {
        ActivityWeatherRoot main = Robolectric.buildActivity(ActivityWeatherRoot.class).setup().windowFocusChanged(true).get();
        idle();
        return main;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * activity has no view with that id.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void moonPhasesOfTheYear() {
        // Committed before the activity is built, so the screen starts in year mode.
        StandIn.prefs().edit().putString("moon_phases", "moon_phases_year").commit();
        // The Intent comes from clicking the moon-phase row of the main menu, so the screen gets
        // the extras the app itself puts there.
        ActivityMoonPhases moon = Robolectric.buildActivity(ActivityMoonPhases.class,
                fromMainMenu(main(), R.drawable.app_menu_icon_moonphase)).setup().get();
        idle();
        assertTrue(text(moon, R.id.current_moon_illuminated).matches("Illuminated: \\d+%"));
        assertTrue(text(moon, R.id.current_moon_date).startsWith("Since "));
        ListView list = (ListView) moon.findViewById(android.R.id.list);
        // About 12.4 lunations a year, 8 phases each.
        assertTrue(list.getCount() >= 95);
        // Each phase is listed on its first day: a new moon barely lit, a full moon nearly whole.
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for every position,
            // including rows that are not laid out on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(R.id.moon_name)).getText().toString();
            // Every non-digit is stripped before parsing, so a text such as 97% gives 97. A text
            // with no digit at all would throw NumberFormatException.
            int lit = Integer.parseInt(((TextView) row.findViewById(R.id.moon_illuminated)).getText().toString().replaceAll("\\D", ""));
            // Only new and full moons are bounded, at 12 or less and 88 or more. Every other phase
            // passes, and the message names the failing row.
            assertTrue(name + " " + lit, name.equals("New moon") ? lit <= 12 : !name.equals("Full moon") || lit >= 88);
        }
    }

    @Test
    public void moonPhasesFollowTheSettingOnReturn() {
        StandIn.prefs().edit().putString("moon_phases", "moon_phases_year").commit();
        ActivityController<ActivityMoonPhases> moon = Robolectric.buildActivity(ActivityMoonPhases.class,
                fromMainMenu(main(), R.drawable.app_menu_icon_moonphase)).setup();
        idle();
        // Keeps the year list's view, so the later checks see whether that same widget is
        // refilled.
        ListView list = (ListView) moon.get().findViewById(android.R.id.list);
        // The setting changes while the screen is open, and the pause and resume below play a
        // return to it.
        StandIn.prefs().edit().putString("moon_phases", "moon_phases_month").commit();
        List<Runnable> walks = new ArrayList<>();
        // From here on, AsyncTasks are queued instead of run, so the test decides when the month's
        // work executes.
        ShadowPausedAsyncTask.overrideExecutor(walks::add);
        moon.pause().resume();
        // The month's walk ends while the user scrolls the year's list.
        walks.get(0).run();
        // Twenty scrolls of 100 pixels happen after the month's work has run but before idle()
        // delivers its result.
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(100);
        }
        idle();
        // The year list held at least 95 rows. Fewer than 12 means the month's phases replaced it;
        // a month holds roughly one lunation of 8 phases.
        assertTrue(list.getCount() < 12);
    }

    /** Whether this process holds the file open. */
    private static boolean heldOpen(File file) throws IOException {
        // Each entry in /proc/self/fd is a link to a file this process has open. The check
        // therefore only works where that Linux directory exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Compares each link target with the canonical path. A descriptor closed between
                // the listing and the read throws IOException and is skipped.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
                    return true;
                }
            } catch (IOException gone) {
            }
        }
        return false;
    }

    @Test
    public void shareSendsTheCurrentPagesScreenshotAndWeather() throws Exception {
        // Starts the server once and sets the JVM's HTTP proxy to it, so the update service's
        // requests reach it.
        StandIn.start();
        StandIn.setProvider("foreca");
        WeatherStore store = new WeatherStore(app);
        // The city at position 0 gets home flag 1 and the one at position 1 gets 0. The two ints
        // before the position are the gps and home flags.
        store.insertCity(new DailyForecast("Paris", 48.86f, 2.35f, "FR", "", 0, 1), 0);
        store.insertCity(new DailyForecast("Berlin", 52.52f, 13.40f, "DE", "", 0, 0), 1);
        // Runs the service's force-update intent synchronously, so weather for both cities is
        // stored before the main screen loads.
        Robolectric.buildIntentService(WeatherUpdateService.class, StandIn.forceUpdate()).create().handleIntent();
        ActivityWeatherRoot main = main();
        ((ViewPager) main.findViewById(R.id.act_weather_cycle_gallery)).setCurrentItem(1);
        Intent intent = fromMainMenu(main, R.drawable.app_menu_icon_share);
        // Choosing Share writes a screenshot into ScreenCapture's cache directory before starting
        // the share screen, and the extra names the file.
        File shot = new File(ScreenCapture.cacheDirectory, intent.getStringExtra("intent_share_shot_name"));
        assertTrue(shot.exists());

        ActivityController<ActivityShare> share = Robolectric.buildActivity(ActivityShare.class, intent).setup();
        idle();
        String content = text(share.get(), R.id.share_content);
        assertTrue(content, content.startsWith("Berlin: "));
        assertNotNull(((ImageView) share.get().findViewById(R.id.share_view)).getDrawable());
        // The image must be shown while no descriptor of this process still points at the
        // screenshot file.
        assertFalse(heldOpen(shot));
        // Tapping the layout must start ACTION_SEND with the displayed text and a file Uri of the
        // same screenshot.
        share.get().findViewById(R.id.share_layout).performClick();
        Intent send = started();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(content, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without the weather flag the screen keeps the plain text.
        Intent plainIntent = new Intent(intent);
        // Without this extra, the screen shows the share_content string resource instead of the
        // weather.
        plainIntent.removeExtra("intent_share_flag");
        ActivityShare plain = Robolectric.buildActivity(ActivityShare.class, plainIntent).setup().get();
        assertEquals(app.getString(R.string.share_content), text(plain, R.id.share_content));
        // Destroying the first share screen must delete the screenshot. The plain screen is never
        // destroyed.
        share.pause().stop().destroy();
        assertFalse(shot.exists());
    }

    /**
     * Each call builds a new main activity, then opens settings from its menu.
     */
    private PreferencesActivity settings() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class,
                fromMainMenu(main(), R.drawable.app_menu_icon_settings)).setup().get();
        idle();
        return settings;
    }

    @Test
    public void aboutLinksDonationsAndChangelog() {
        // Reached through the update header and then the about row of that header's page.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class,
                fromSettings(settings(), R.string.pref_header_update, R.string.pref_about)).setup().get();
        assertEquals("Version v1.0", text(about, R.id.text_version));
        // The social row must start an ACTION_VIEW intent for the project's web page.
        about.findViewById(R.id.social_github_container).performClick();
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://github.com/sampledev/weather", link.getDataString());
        about.findViewById(R.id.changelog_container).performClick();
        // The changelog row opens a dialog rather than starting an activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        about.findViewById(R.id.donate_container).performClick();
        // The donate row starts the donations screen, which is built from the Intent the click
        // produced.
        DonationsActivity donations = Robolectric.buildActivity(DonationsActivity.class, started()).setup().get();
        // The first button's web Uri must carry the host, account and currency checked below.
        donations.findViewById(R.id.donations_paypal_donate_button).performClick();
        Uri paypal = started().getData();
        assertEquals("www.paypal.com", paypal.getHost());
        assertEquals("PAYPAL_USER", paypal.getQueryParameter("business"));
        assertEquals("USD", paypal.getQueryParameter("currency_code"));
        donations.findViewById(R.id.donations_yandex_donate_button).performClick();
        Uri yandex = started().getData();
        assertEquals("money.yandex.ru", yandex.getHost());
        // The second button's destination parameter must equal the donations_item_name string.
        assertEquals(app.getString(R.string.donations_item_name), yandex.getQueryParameter("destination"));
    }

    /** The weather_id the stand-in scene in this container was last given. */
    private static double shownStyle(ActivityAboutAnimations about, int container) {
        // Reads the first child of the container as a MiAdvancedView. It returns the weather_id
        // number from that scene's root context variables, so a missing child or a different view
        // type throws.
        MiAdvancedView scene = (MiAdvancedView) ((FrameLayout) about.findViewById(container)).getChildAt(0);
        return scene.getRoot().getContext().mVariables.mNumbers.get("weather_id");
    }

    @Test
    public void aboutAnimationsResumeTheirScenesOnReturn() {
        ActivityController<ActivityAboutAnimations> about = Robolectric.buildActivity(ActivityAboutAnimations.class,
                fromSettings(settings(), R.string.pref_header_animation, R.string.pref_about_animations)).setup();
        idle();
        // Keeps the activity's render thread so it can be compared after the screen returns.
        RenderThread scenes = ReflectionHelpers.getField(about.get(), "renderThread");
        about.pause().resume();
        idle();
        // After resume, the activity must hold the same thread rather than a new one, and that
        // thread must be running.
        assertSame(scenes, ReflectionHelpers.getField(about.get(), "renderThread"));
        assertFalse(ReflectionHelpers.<Boolean>getField(scenes, "mPaused"));
        // Each container must hold exactly one scene after resume, so a return does not add a
        // second scene view.
        assertEquals(1, ((FrameLayout) about.get().findViewById(R.id.about_cur_style)).getChildCount());
        assertEquals(1, ((FrameLayout) about.get().findViewById(R.id.about_next_style)).getChildCount());
    }

    @Test
    public void aboutAnimationsPageThroughTheStyles() {
        ActivityAboutAnimations about = Robolectric.buildActivity(ActivityAboutAnimations.class,
                fromSettings(settings(), R.string.pref_header_animation, R.string.pref_about_animations)).setup().get();
        idle();
        ViewPager pager = (ViewPager) about.findViewById(R.id.about_gallery);
        // Nineteen pages, one per style, with the first style shown first; a delta of 0 makes
        // these double comparisons exact.
        assertEquals(19, pager.getAdapter().getCount());
        assertEquals(0, shownStyle(about, R.id.about_cur_style), 0);
        // A swipe to the fourth page, fog (code 3), settles and cross-fades to its scene.
        pager.setCurrentItem(3, true);
        // The frames of the settle, each scrolling the pager as drawing does on a device.
        for (int frame = 0; frame < 3; frame++) {
            // Each frame drains posted work, then advances the pager's scroller. Three frames plus
            // the final idle are what these checks expect to settle the swipe.
            idle();
            pager.computeScroll();
        }
        idle();
        assertEquals(3, ((ViewPageBar) about.findViewById(R.id.about_page_ind)).getIndex());
        // The indicator and the next-style container must both reach page 3 after the settle.
        assertEquals(3, shownStyle(about, R.id.about_next_style), 0);
    }
}
