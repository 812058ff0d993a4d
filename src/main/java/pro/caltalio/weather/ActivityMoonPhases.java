/*
 * Shows the moon's current phase and a list of upcoming phase changes. onCreate inflates the
 * layout, and initViews binds the views and creates the preferences, adapter and zodiac helper
 * that later steps read. Each onResume makes a fresh MoonPhase and fills the header from today's
 * date through showCurrentMoon. It then builds the list on a background task with buildMoonPhases
 * and attaches it through MoonPhasesAdapter. Whether the list spans 31 or 365 days comes from the
 * moon-phases-month preference.
 */
package pro.caltalio.weather;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.astro.MoonPhase;
import pro.caltalio.weather.astro.MoonPhaseItem;
import pro.caltalio.weather.astro.ZodiacSign;
import pro.caltalio.weather.preferences.Preferences;

public class ActivityMoonPhases extends AppCompatActivity {
    private TextView moonNameView;
    private TextView illuminatedView;
    private TextView ageView;
    private TextView dateView;
    private TextView zodiacView;
    private TextView periodView;
    private ImageView moonImage;

    private Preferences preferences;
    private MoonPhasesAdapter moonAdapter;
    private ZodiacSign zodiacHelper;
    private ListView moonList;

    /**
     * The three zodiac arrays hold twelve entries each, listed in the same sign order, so one
     * index selects a matching name, symbol and icon.
     */
    int[] zodiacNames = {R.string.zodiac_aries, R.string.zodiac_taurus, R.string.zodiac_gemini, R.string.zodiac_cancer,
            R.string.zodiac_leo, R.string.zodiac_virgo, R.string.zodiac_libra, R.string.zodiac_scorpio,
            R.string.zodiac_sagittarius, R.string.zodiac_capricorn, R.string.zodiac_aquarius, R.string.zodiac_pisces};
    String[] zodiacSymbols = {"\u2648", "\u2649", "\u264a", "\u264b", "\u264c", "\u264d", "\u264e", "\u264f", "\u2650", "\u2651",
            "\u2652", "\u2653"};
    int[] zodiacIcons = {R.drawable.zodiac_aries, R.drawable.zodiac_taurus, R.drawable.zodiac_gemini, R.drawable.zodiac_cancer,
            R.drawable.zodiac_leo, R.drawable.zodiac_virgo, R.drawable.zodiac_libra, R.drawable.zodiac_scorpio,
            R.drawable.zodiac_sagittarius, R.drawable.zodiac_capricorn, R.drawable.zodiac_aquarius,
            R.drawable.zodiac_pisces};

    /**
     * Walks forward one day at a time from today and adds an item only on a day whose phase index
     * differs from the previous day's, so each item marks the first day of a new phase. Today
     * itself is never listed, because the calendar is advanced before the first check. For
     * example, if today has index 2 and the index first becomes 3 three days later, the first item
     * is that third day.
     */
    private ArrayList<MoonPhaseItem> buildMoonPhases(MoonPhase moon) {
        ArrayList<MoonPhaseItem> items = new ArrayList<MoonPhaseItem>();
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getDefault());
        DateFormatSymbols dateData = new DateFormatSymbols();
        // Calendar.MONTH counts from 0, so one is added to pass a 1-based month to MoonPhase. The
        // month-name lookups below index getMonths() with the 0-based value directly.
        int initialPhase = moon.getPhaseIndex(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        // The walk length depends on preferences, so initViews must have run before this is
        // called.
        int maxDays = preferences.isMoonPhasesMonth() ? 31 : 365;

        for (int i = 0, prevPhase = initialPhase; i < maxDays; i++) {
            calendar.add(Calendar.DATE, 1);
            int phase = moon.getPhaseIndex(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            if (phase != prevPhase) {
                prevPhase = phase;
                int illuminated = moon.getPhaseForDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                int lunarAge = moon.getMoonAge(calendar);
                String date = calendar.get(Calendar.DATE) + " " + dateData.getMonths()[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
                String zodiac = zodiacHelper.getSignDescription(this, calendar);
                items.add(new MoonPhaseItem(moon.getPhaseDrawableId(phase), moon.getPhaseStringId(phase), illuminated, lunarAge, date, zodiac));
            }
        }
        return items;
    }


    /**
     * Besides binding views, this assigns preferences and zodiacHelper, which showCurrentMoon and
     * buildMoonPhases read later. onCreate calls it before onResume can run.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                Window window = this.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // With a translucent status bar the toolbar would sit under it, so its top padding
                // is set to the status bar height.
                int statusBarHeight = this.getStatusBarHeight();
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }
        }
        moonList = (ListView) findViewById(android.R.id.list);
        moonList.setDivider(getResources().getDrawable(R.drawable.listview_divider));
        moonNameView = (TextView) findViewById(R.id.current_moon_name);
        illuminatedView = (TextView) findViewById(R.id.current_moon_illuminated);
        ageView = (TextView) findViewById(R.id.current_moon_age);
        zodiacView = (TextView) findViewById(R.id.current_moon_zodiac);
        dateView = (TextView) findViewById(R.id.current_moon_date);
        periodView = (TextView) findViewById(R.id.current_moon_period);
        moonImage = (ImageView) findViewById(R.id.current_moon_img);
        moonAdapter = new MoonPhasesAdapter(this);
        preferences = Preferences.getInstance();
        zodiacHelper = new ZodiacSign();
    }

    /**
     * Fills the header for today. The illuminated percentage comes from getCurrentPhase rather
     * than a date-based call. The period line names the 31-day or 365-day list according to the
     * same preference buildMoonPhases uses.
     */
    private void showCurrentMoon(final MoonPhase moon) {
        Calendar calendar = Calendar.getInstance();
        int phaseIndex = moon.getPhaseIndex(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
        DateFormatSymbols dateData = new DateFormatSymbols();

        //showing current moon phase
        moonImage.setImageDrawable(getResources().getDrawable(moon.getPhaseDrawableId(phaseIndex)));
        moonNameView.setText(getString(moon.getPhaseStringId(phaseIndex)));
        illuminatedView.setText(getResources().getString(R.string.moon_illuminated) + " " + moon.getCurrentPhase() + "%");
        String periodName;
        if (preferences.isMoonPhasesMonth()) {
            periodName = WidgetUtils.getMoonPhaseName("moon_phases_month");
        } else {
            periodName = WidgetUtils.getMoonPhaseName("moon_phases_year");
        }
        String moonAge = String.valueOf(moon.getMoonAge(calendar));
        ageView.setText(String.format(getResources().getString(R.string.moon_age), moonAge));
        zodiacView.setText(zodiacHelper.getSignDescription(this, new GregorianCalendar(TimeZone.getDefault())));
        periodView.setText(String.format(getResources().getString(R.string.moon_current_view), periodName));
        // Steps back one day at a time until the phase index differs from today's, then shows the
        // day after as the start of the current phase. For example, if today and yesterday share
        // index 4 and two days ago has index 3, the line shows yesterday's day and month, without
        // the year.
        boolean found = false;
        while (!found) {
            calendar.add(Calendar.DATE, -1);
            int currentIndex = moon.getPhaseIndex(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
            if (currentIndex != phaseIndex) {
                //the current phase began on the following day
                calendar.add(Calendar.DATE, 1);
                dateView.setText(getString(R.string.moon_since) + " " + calendar.get(Calendar.DATE) + " " + dateData.getMonths()[calendar.get(Calendar.MONTH)]);
                found = true;
            }
        }
    }

    /**
     * Looks up the platform dimension named status_bar_height. getIdentifier returns 0 when it is
     * absent, and then 0 pixels is returned.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_moon_phases);
        this.initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new MoonPhase is made on every resume, and both the header and the list are rebuilt
        // from it, so returning to the activity refreshes them for the current date.
        final MoonPhase moon = new MoonPhase();
        this.showCurrentMoon(moon);
        // The list, up to a 365-day walk, is built off the UI thread. The items are handed to the
        // adapter, and the adapter attached, in onPostExecute, on the UI thread, once they are ready.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                ArrayList<MoonPhaseItem> items = buildMoonPhases(moon);

                return items;
            }

            @Override
            protected void onPostExecute(Object o) {
                // setMoonPhases replaces the adapter's list without a change notification. Setting
                // the adapter on the list right after makes the ListView read the new items.
                moonAdapter.setMoonPhases((ArrayList<MoonPhaseItem>) o);
                moonList.setAdapter(moonAdapter);
                super.onPostExecute(o);
            }
        }.execute(new Void[0]);
    }
}
