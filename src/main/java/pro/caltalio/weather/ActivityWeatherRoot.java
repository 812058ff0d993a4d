package pro.caltalio.weather;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pro.caltalio.maml.RenderThread;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.ScreenCapture;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.location.LocationService;
import pro.caltalio.weather.menu.MenuAdapter;
import pro.caltalio.weather.miui.WeatherCodeMapper;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.preferences.PreferencesActivity;
import pro.caltalio.weather.services.CentralReceiver;
import pro.caltalio.weather.services.WeatherUpdateService;
import pro.caltalio.weather.themes.ThemeUtils;
import pro.caltalio.weather.themes.ThemesActivity;
import pro.caltalio.weather.themes.base.BaseThemeInfo;
import pro.caltalio.weather.views.SlideAnimations;
import pro.caltalio.weather.views.ViewHourly;
import pro.caltalio.weather.views.ViewPageBar;
import pro.caltalio.weather.views.ViewTrend;
import pro.caltalio.weather.views.WeatherViewCache;

/**
 * The lint suppression silences the HandlerLeak check for the whole class, which covers the
 * anonymous Handler uses below. The activity is the click listener for the four bottom buttons and
 * the pager adapter's bottom-bar listener.
 */
@SuppressLint("HandlerLeak")
public class ActivityWeatherRoot extends android.support.v7.app.AppCompatActivity implements OnClickListener, WeatherPagerAdapter.BottomBarListener {

    /**
     * Assigned this activity in initViews and then used as the Context for intents, the store, the
     * view cache and theme loading. Being static, it is shared by every instance and holds
     * whichever activity ran initViews last.
     */
    private static Context appContext;
    /**
     * Created in initViews; formats the first weather entry's date for the header and decides day
     * or night for the background.
     */
    private DateFormatter timeFormatter;
    /**
     * Replaced by a fresh instance on each loadCities call, so every reload reads the store
     * through a new object.
     */
    private WeatherStore weatherStore;
    /**
     * Holds the two background views: index 0 is placed in curStyleContainer and index 1 in
     * nextStyleContainer by the onLoaded callback. Stays null if initAnimation fails before it is
     * assigned.
     */
    private WeatherViewCache animationView;
    /**
     * Posts the delayed screen launches; created once in initViews and kept across later calls.
     */
    private Handler handler;

    private WeatherPagerAdapter pagerAdapter;
    /**
     * trendItemSix and trendItemSeven are hidden in onResume when the forecast has 5 days and
     * shown when it has 7.
     */
    private View trendItemSix;
    private View trendItemSeven;
    /**
     * Set when the selected page changes. Cleared once the pager goes idle and the header
     * has been updated.
     */
    private boolean pendingIndexUpdate = false;
    private Resources resources;

    private ImageView nextAlarmImage;
    private Button moreButton;
    private Button refreshButton;
    private Button hourlyButton;
    private Button dailyButton;
    private ViewPager weatherPager;
    /**
     * Each of these three panels is slid in and out by its own toggle method;
     * bringActiveContainerToFront decides which one sits on top after a panel hides.
     */
    private FrameLayout trendContainer;
    private FrameLayout menuContainer;
    private FrameLayout hourlyContainer;
    private ViewTrend trendView;
    private ViewHourly hourlyView;
    private TextView updateDateView;
    private TextView nextAlarmView;
    private TextView updateTimeView;
    private TextView titleView;
    private TextView countryView;
    /**
     * Registered in onResume and unregistered in onPause, so broadcasts reach it only while the
     * screen is in the foreground.
     */
    private WeatherDataReceiver dataReadyReceiver;
    /**
     * Both cross-fade directions animate curStyleContainer's alpha; nextStyleContainer's
     * visibility changes but it is never animated itself.
     */
    private FrameLayout nextStyleContainer;
    private FrameLayout curStyleContainer;
    /**
     * The timestamp pattern and the "%s.png" template together give screenshot names such as
     * "2020-01-31-14-05-09.png".
     */
    private String fileNameTimePattern = "yyyy-MM-dd-HH-mm-ss";
    private String fileNamePattern = "%s.png";
    private String shotFileName;
    private WeatherCodeMapper miuiHelper;
    /**
     * The last condition code shown. onResume sets it back to -1, which forces the next valid code
     * to animate; a failed lookup also yields -1, so it matches and draws nothing.
     */
    private int currentIconCode = -1;
    /**
     * 0 when timeFormatter reports daytime for the page's city, 1 otherwise; passed with the code
     * to the view cache.
     */
    private int dayNightState = 0;
    /**
     * Starts true, so updateWeatherAnimation does nothing until the first onResume clears it.
     */
    private boolean paused = true;
    /**
     * loadedThemeId is the theme the view cache was built with and animationThemeId the one read
     * from preferences; both start at 1, and a difference makes initAnimation recreate the cache.
     */
    private long loadedThemeId = 1;
    private long animationThemeId = 1;
    private RenderThread renderThread;
    private WeatherViewCache.Listener animationCallback;
    private ViewPageBar pageBar;
    /**
     * The page shown; set from the "locationIndex" extra, from page selection and from loadCities,
     * and read by share, refresh and focus handling.
     */
    int currentPage;
    /**
     * Both are static and set from the same dimension resource in initViews; they are the slide-in
     * offsets for the menu and the two diagram panels.
     */
    private static float menuHeight;
    private static float diagramHeight;
    /**
     * While a flag is set, calls to the matching toggle are ignored; each flag clears in its
     * animation's onAnimationEnd.
     */
    private boolean menuAnimating = false;
    private boolean hourlyAnimating = false;
    private boolean trendAnimating = false;
    private ListView menuList;
    private MenuAdapter menuAdapter;
    private ScreenCapture screenshotter;
    private Preferences preferences;
    final static String TAG = "WeatherBZ";
    private Bitmap screenshotBitmap;
    /**
     * Replaced in every initViews call and exposed through getRefreshHandler so other code can
     * post refresh-state messages.
     */
    private static RefreshHandler refreshHandler;

    /**
     * Registered in onResume for the WEATHER_DATA_READY action; each broadcast schedules a reload
     * of all city pages through refreshWeather.
     */
    public class WeatherDataReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (context != null)) {
                refreshWeather();
            }
        }
    }

    /**
     * Static and holding the activity only through a WeakReference, so a queued message does not
     * keep the activity strongly reachable.
     */
    public static class RefreshHandler extends Handler {
        private final WeakReference<ActivityWeatherRoot> rootRef;

        public RefreshHandler(ActivityWeatherRoot root) {
            rootRef = new WeakReference<ActivityWeatherRoot>(root);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, root is null and the resulting exception is
            // swallowed by the empty catch, as is any other failure here.
            try {
                ActivityWeatherRoot root = rootRef.get();
                int command = msg.arg1;
                // A command of 999 switches the refresh button to btn_refreshing and starts its
                // first two layers; the casts need that drawable to be a LayerDrawable whose
                // layers 0 and 1 are Animatable, otherwise the catch ignores it. -999 restores
                // btn_refresh; other values do nothing.
                if (command == 999) {
                    root.refreshButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_refreshing, 0, 0);
                    // getCompoundDrawables returns left, top, right, bottom, so index 1 is the top
                    // drawable just set above.
                    LayerDrawable layerDrawable = (LayerDrawable)root.refreshButton.getCompoundDrawables()[1];
                    ((Animatable)layerDrawable.getDrawable(0)).start();
                    ((Animatable)layerDrawable.getDrawable(1)).start();
                } else if (command == -999) {
                    root.refreshButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_refresh, 0, 0);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Returns the handler of the activity that last ran initViews, or null if none has.
     */
    public static RefreshHandler getRefreshHandler() {
        return refreshHandler;
    }

    /**
     * Does nothing while paused. The code comes from the first weather entry's condition icon of
     * the given page. It is -1 when that lookup throws and 0 when there are no pages. The
     * cross-fade runs only when the code differs from the one last shown, so repeated calls with
     * the same code are free.
     */
    private void updateWeatherAnimation(int index) {
        if (!paused) {
            int code;
            if (pagerAdapter.getCount() > 0) {
                try {
                    // The code comes from this chain: the page's bundle, its first weather entry,
                    // that entry's condition icon, the icon's category and miuiHelper's code
                    // string for it, parsed as an int. An empty weather list throws and gives -1.
                    String icon = pagerAdapter.getWeatherData().get(index).getWeather().get(0).getConditionIcon();
                    code = Integer.valueOf(miuiHelper.getCode(WeatherIcons.getConditionCategory(icon)));
                    dayNightState = this.timeFormatter.isDaytime(pagerAdapter.getWeatherData().get(index).getCity(), new Date()) ? 0 : 1;
                } catch (Exception ex) {
                    code = -1;
                }
            } else {
                code = 0;
            }
            if (this.currentIconCode != code) {
                this.currentIconCode = code;

                // a2 fades from full to no opacity and a1 the reverse, each over 1000 ms with an
                // accelerating curve.
                AlphaAnimation a2 = new AlphaAnimation(1.0f, 0.0f);
                a2.setInterpolator(new AccelerateInterpolator());
                a2.setDuration(1000);

                AlphaAnimation a1 = new AlphaAnimation(0.0f, 1.0f);
                a1.setInterpolator(new AccelerateInterpolator());
                a1.setDuration(1000);

                // When the fade-out ends, curStyleContainer is hidden and view 0 is paused and
                // finished, leaving view 1 in nextStyleContainer as the visible background.
                a2.setAnimationListener(new AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        curStyleContainer.clearAnimation();
                        curStyleContainer.setVisibility(View.GONE);
                        animationView.getView(0).onPause();
                        animationView.getView(0).getRoot().finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                // When the fade-in ends, nextStyleContainer is hidden and view 1 is paused and
                // finished, leaving view 0 in curStyleContainer on show.
                a1.setAnimationListener(new AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        curStyleContainer.clearAnimation();
                        nextStyleContainer.setVisibility(View.GONE);
                        animationView.getView(1).onPause();
                        animationView.getView(1).getRoot().finish();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                // Visibility changes only later in onPostExecute, so of these two checks at most
                // one runs per call; a container that is INVISIBLE matches neither and nothing is
                // animated.
                if (curStyleContainer.getVisibility() == View.VISIBLE) {
                    animateWeatherChange(a2, 1, this.currentIconCode, this.dayNightState);
                }

                if (curStyleContainer.getVisibility() == View.GONE) {
                    animateWeatherChange(a1, 0, this.currentIconCode, this.dayNightState);
                }
            }
        }
    }

    /**
     * Static so it can be called with any Context. It starts the share screen straight away,
     * without waiting for the screenshot file to be written.
     */
    public static void startShareActivity(Context context, String cityName, String shotName, int flag) {
        Intent intent = new Intent();
        intent.setClass(context, ActivityShare.class);
        intent.putExtra("intent_key_city_id", cityName);
        intent.putExtra("intent_share_shot_name", shotName);
        intent.putExtra("intent_share_flag", flag);
        context.startActivity(intent);
    }

    /**
     * The view at index is updated with the new code and day/night state on a background thread;
     * only afterwards, on the UI thread, is its container made visible and the animation started.
     * Index 0 shows curStyleContainer, index 1 shows nextStyleContainer, and the animation runs on
     * curStyleContainer either way.
     */
    private void animateWeatherChange(final AlphaAnimation animation, final int index, final int currentIconCode, final int dayNightState) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... arg0) {
                // animationView is null when initAnimation has not run or failed, and then only
                // the visibility and animation steps run.
                if (animationView != null) {
                    animationView.updateWeather(index, currentIconCode, dayNightState);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (curStyleContainer != null && nextStyleContainer != null) {
                    if (index == 0) {
                        curStyleContainer.setVisibility(View.VISIBLE);
                    } else {
                        nextStyleContainer.setVisibility(View.VISIBLE);
                    }
                    curStyleContainer.startAnimation(animation);
                }

            }
        }.execute();
    }

    private void resetAnimation(Animation animation) {
    }

    /**
     * 180000 ms is three minutes since lastUpdate. The refresh button passes 0, so that gap is
     * exceeded and the request is sent every time.
     */
    private void requestForceUpdate(DailyForecast city, long lastUpdate) {
        if (System.currentTimeMillis() - lastUpdate >= 180000L) {
            Intent updateService = new Intent(this, WeatherUpdateService.class);
            updateService.setAction("pro.caltalio.weather.action.FORCE_UPDATE");

            if (city != null) {
                // Without a city the FORCE_UPDATE intent carries no city_info extra.
                updateService.putExtra("city_info", city);
            }

            // startService returns null when the service cannot be found, which is logged as an
            // error.
            if (startService(updateService) == null) {
                Logger.error("", "WeatherUpdateService start failed!");
            }
        }
    }

    /**
     * Showing makes the panel visible and top-most before sliding it in from diagramHeight. Hiding
     * slides it out by diagramHeight plus 450 and sets it GONE only when that ends, so it stays
     * VISIBLE during the slide. The daily button's selected state changes at once in both cases.
     */
    private void toggleTrendView(boolean show) {
        if (trendAnimating) {
            return;
        }
        trendAnimating = true;
        if (show) {
            dailyButton.setSelected(true);
            trendContainer.setVisibility(View.VISIBLE);
            trendContainer.bringToFront();
            Animation animation = SlideAnimations.slideInFromOffset(diagramHeight);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    trendAnimating = false;
                }
            });
            trendContainer.startAnimation(animation);
        } else {
            dailyButton.setSelected(false);
            Animation animation = SlideAnimations.slideOutByOffset(diagramHeight + 450);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    trendContainer.setVisibility(View.GONE);
                    trendAnimating = false;
                    // Runs after the panel is GONE, so another panel that is still visible, or
                    // else the pager, goes back on top.
                    bringActiveContainerToFront();
                }
            });
            trendContainer.startAnimation(animation);
        }
    }

    /**
     * Reads the city name and flags from the store's list and the weather from the adapter's list
     * at the same index, so both lists are expected in the same order. The index must be valid in
     * each list that is non-empty.
     */
    private void updateCityInfo(int index) {
        boolean hasData = !pagerAdapter.getWeatherData().isEmpty();
        boolean hasCities = weatherStore.getCitiesCount() > 0;
        boolean hasWeather = hasData && !pagerAdapter.getWeatherData().get(index).getWeather().isEmpty();
        // The GPS icon is looked up on each call; it is set from the store's city first and may be
        // overridden from the page's weather data below.
        ImageView gpsImage = (ImageView) findViewById(R.id.is_gps_main);
        if (hasCities) {
            List<DailyForecast> cities = weatherStore.getCities();
            titleView.setText(cities.get(index).getName());
            gpsImage.setVisibility(
                    cities.get(index).getGpsFlag() == 1 ? View.VISIBLE : View.GONE);

            String country = WidgetUtils.getCountryName(cities.get(index).getCountryCode());
            String region = cities.get(index).getRegion();
            // A country with an empty region shows alone. Otherwise the region is appended after
            // ", ", as in "France, Normandy".
            countryView.setText(country + (region.isEmpty() ? "" : ", " + region));
        } else {
            titleView.setText(resources.getString(R.string.weather_no_city));
            countryView.setText("");
        }
        // The home icon shows only when getHomeFlag() is 1 and getGpsFlag() is 0. The current
        // entry's getGpsFlag() then overrides the GPS icon visibility set from the city above.
        if (hasWeather) {
            int gpsFlag = pagerAdapter.getWeatherData().get(index).getCity()
                    .getGpsFlag();
            int isHome = pagerAdapter.getWeatherData().get(index).getCity()
                    .getHomeFlag();
            Drawable drawable = isHome == 1
                    && gpsFlag == 0
                    ? resources.getDrawable(R.drawable.ic_home) : null;
            titleView.setCompoundDrawablesWithIntrinsicBounds(
                    drawable, null, null, null);
            gpsImage.setVisibility(
                    gpsFlag == 1 ? View.VISIBLE : View.GONE);
        } else {
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, null);
            // With cities but no weather the GPS icon keeps the value set from the city list.
            if (!hasCities) {
                gpsImage.setVisibility(View.GONE);
            }
        }
        // The first weather entry's getDate() value is what gets formatted as time
        // and date. It is an empty string when there is no weather data.
        String timestamp = hasWeather
                ? pagerAdapter.getWeatherData().get(index).getWeather().get(0).getDate()
                : "";
        // The time pattern follows the 12-hour preference, and the same timestamp feeds both the
        // time and the date views.
        String timeFormat = this.preferences.getTimeFormat12h() ? "h:mma" : "k:mm";
        updateTimeView.setText(timeFormatter.formatWithPattern(timeFormat, timestamp));
        // "d MMM, EEE" is also the result for any preference value other than date_format_mdy,
        // since the dmy branch sets the same pattern. The date text is uppercased with English
        // locale rules.
        String dateTimeFormat = "d MMM, EEE";
        String dateFormatPref = this.preferences.getDateFormat();
        if (dateFormatPref.equals("date_format_dmy")) {
            dateTimeFormat = "d MMM, EEE";
        } else if (dateFormatPref.equals("date_format_mdy")) {
            dateTimeFormat = "EEE, MMM d";
        }
        updateDateView.setText(timeFormatter.formatWithPattern(dateTimeFormat, timestamp)
                .toUpperCase(Locale.ENGLISH));
        // With weather data the background, trend and hourly views follow this page; without it
        // the trend and hourly views keep whatever they showed before.
        if (hasWeather) {

            updateWeatherAnimation(index);
            trendView.setWeatherData(pagerAdapter.getWeatherData().get(index));
            hourlyView.setDataSource(pagerAdapter.getWeatherData().get(index));

        } else {
            Logger.debug("", "No Weather data");
            // Without weather data for this page, the background follows the page bar's index
            // instead.
            updateWeatherAnimation(pageBar.getIndex());
        }
    }

    /**
     * Same scheme as toggleTrendView: instant visibility and front position when showing, GONE and
     * front restore only after the slide-out ends, and calls ignored while hourlyAnimating is set.
     */
    private void toggleHourlyView(boolean show) {
        if (hourlyAnimating) {
            return;
        }
        hourlyAnimating = true;
        if (show) {
            hourlyButton.setSelected(true);
            hourlyContainer.setVisibility(View.VISIBLE);
            hourlyContainer.bringToFront();
            Animation animation = SlideAnimations.slideInFromOffset(diagramHeight);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    hourlyAnimating = false;
                }
            });
            hourlyContainer.startAnimation(animation);
        } else {
            hourlyButton.setSelected(false);
            Animation animation = SlideAnimations.slideOutByOffset(diagramHeight + 450);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    hourlyContainer.setVisibility(View.GONE);
                    hourlyAnimating = false;
                    bringActiveContainerToFront();
                }
            });
            hourlyContainer.startAnimation(animation);
        }
    }

    /**
     * Builds one ForecastBundle per stored city, replaces the adapter data, resets the pager and
     * page bar, then refreshes the header for the chosen page. With no cities it clears the trend
     * and hourly views and shows an empty pager.
     */
    private void loadCities(int startIndex) {
        weatherStore = new WeatherStore(appContext);
        List<DailyForecast> cities = weatherStore.getCities();
        int dbCitiesCount = cities.size();
        List<ForecastBundle> tmpData = new ArrayList<ForecastBundle>();

        if (dbCitiesCount > 0) {
            for (int i = 0; i < dbCitiesCount; i++) {
                DailyForecast city = cities.get(i);
                // Weather and hourly rows are looked up by the city's name, so two cities with the
                // same name get the same data.
                List<CurrentWeather> weather = weatherStore.getWeather(cities.get(i).getName());
                List<pro.caltalio.weather.model.DailyForecast> hourly = weatherStore.getHourly(cities.get(i).getName());
                // A null weather list for any city ends the method at once, leaving adapter,
                // pager, page bar and header as they were, even for the cities already read.
                if (weather == null) {
                    return;
                }
                tmpData.add(new ForecastBundle(city, weather, hourly));
            }

            // The check uses the current page, not startIndex: with 2 cities and currentPage 3, as
            // after a city was removed, the pager goes back to page 0.
            if (dbCitiesCount <= currentPage) {
                currentPage = 0;
            } else {
                currentPage = startIndex;
            }
            // Setting the adapter again makes the pager rebuild its pages from the new list.
            pagerAdapter.setWeatherData(tmpData);
            weatherPager.setAdapter(pagerAdapter);

            weatherPager.setCurrentItem(currentPage);
            pageBar.setNums(pagerAdapter.getCount());
            pageBar.setCurrentIndex(currentPage);
            pageBar.invalidate();
            // Marks the header as stale so the next idle scroll state also refreshes it and the
            // page bar.
            pendingIndexUpdate = true;
        } else {
            currentPage = 0;
            trendView.setWeatherData(null);
            hourlyView.setDataSource(null);
            pagerAdapter.setWeatherData(new ArrayList<ForecastBundle>());
            weatherPager.setAdapter(pagerAdapter);
            weatherPager.setCurrentItem(currentPage);
            pendingIndexUpdate = true;
            pageBar.setNums(pagerAdapter.getCount());
            pageBar.setCurrentIndex(0);
            pageBar.invalidate();
        }

        // In the empty case index 0 is safe: hasData and hasCities are false, so updateCityInfo
        // never indexes into either list.
        updateCityInfo(currentPage);
    }

    /**
     * Same scheme as the other panels, except that the slide-out distance is the menu list's
     * measured height plus 450, so it follows the list's real size, and the more button is
     * deselected after the slide-out starts.
     */
    private void toggleMenu(boolean show) {
        if (menuAnimating) {
            return;
        }
        menuAnimating = true;
        if (show) {
            moreButton.setSelected(true);
            menuContainer.setVisibility(View.VISIBLE);
            menuContainer.bringToFront();
            Animation animation = SlideAnimations.slideInFromOffset(menuHeight);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuAnimating = false;
                }
            });
            menuContainer.startAnimation(animation);
        } else {
            Animation animation = SlideAnimations.slideOutByOffset(menuList.getMeasuredHeight() + 450);
            animation.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    menuContainer.setVisibility(View.GONE);
                    menuAnimating = false;
                    bringActiveContainerToFront();
                }
            });
            menuContainer.startAnimation(animation);
            moreButton.setSelected(false);
        }
    }

    /**
     * Started in onStart and stopped in onStop; starting an already running service only delivers
     * another start command to it.
     */
    private void toggleLocationService(boolean toggleOn) {
        Intent locationService = new Intent(this, LocationService.class);
        if (toggleOn) {
            Logger.debug(TAG, "Starting LocationService");
            startService(locationService);
        } else {
            Logger.debug(TAG, "Stopping LocationService");
            stopService(locationService);
        }
    }

    /**
     * Runs on every resume through setupBackground. One render thread serves the activity: the
     * first resume starts it and loads the views, later ones take it out of the pause set in
     * onPause, and reload the views on it only when the theme id changed. The default archive path
     * is replaced by the base theme's package name when one loads. The view cache is reused while
     * the theme id is unchanged and recreated otherwise, and then the new id is recorded. Any
     * exception leaves the background without animation.
     */
    private void initAnimation() {
        if (renderThread == null) {
            renderThread = new RenderThread();
        }
        if (!renderThread.isStarted() || loadedThemeId != animationThemeId) {
            try {
                // A Thread can be started once only, so start is called only while the thread is
                // still NEW.
                if (renderThread.getState() == Thread.State.NEW) {
                    renderThread.start();
                }
                renderThread.setPaused(false);

                BaseThemeInfo baseThemeInfo = ThemeUtils.loadBaseTheme(animationThemeId, appContext);
                String resPath = "/data/data/pro.caltalio.weather/files/weather_ani.zip";
                if (baseThemeInfo != null) {
                    resPath = baseThemeInfo.getArchivePath();
                }

                if (loadedThemeId == animationThemeId) {
                    animationView = WeatherViewCache.getInstance(appContext, renderThread, resPath);
                } else {
                    animationView = WeatherViewCache.recreateInstance(appContext, renderThread, resPath);
                    loadedThemeId = animationThemeId;
                }

                // A new listener is set on every theme load. When the cache has loaded, it adds
                // views 0 and 1 to the two containers and then draws the background for the page
                // bar's index.
                animationCallback = new WeatherViewCache.Listener() {
                    @Override
                    public void onLoaded() {
                        curStyleContainer.addView(animationView.getView(0));
                        nextStyleContainer.addView(animationView.getView(1));
                        updateWeatherAnimation(pageBar.getIndex());
                    }
                };
                animationView.setListener(animationCallback);
            } catch (Exception ex) {
            }
        } else {
            if (renderThread != null) {
                renderThread.setPaused(false);
            }
        }
    }

    /**
     * Uses the current page's data for the city name and for the weather check. The file name
     * follows the "yyyy-MM-dd-HH-mm-ss" pattern plus ".png". The share screen is started before the
     * bitmap is saved, with the saving state already set.
     */
    private void shareScreenshot() {
        boolean hasData = !pagerAdapter.getWeatherData().isEmpty();
        // Uses currentPage, so the shared city is the page shown when the share runs, 300 ms after
        // the menu item was tapped.
        boolean hasWeather = hasData && !pagerAdapter.getWeatherData().get(currentPage).getWeather().isEmpty();
        if (hasWeather) {
            String cityName = pagerAdapter.getWeatherData().get(currentPage).getCity().getName();
            String timeStamp = new SimpleDateFormat(fileNameTimePattern, Locale.getDefault())
                    .format(new Date(System.currentTimeMillis()));
            shotFileName = String.format(fileNamePattern, timeStamp);

            // screenshotState is 2 while saving, 0 after a successful save and 1 after a failed one.
            SharedState.screenshotState = 2;
            startShareActivity(appContext, cityName, shotFileName, 3002);

            // The screen is captured on the UI thread; only writing the file runs in the
            // background.
            screenshotter = new ScreenCapture(this);
            screenshotBitmap = screenshotter.captureScreen(ActivityWeatherRoot.this, 0);
            AsyncTask<Void, Void, Void> screenshotTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... arg0) {
                    if (screenshotter.saveBitmap(screenshotBitmap, shotFileName)) {
                        SharedState.screenshotState = 0;
                    } else {
                        SharedState.screenshotState = 1;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                }
            };
            screenshotTask.execute();
        }
    }

    /**
     * setDefaultValues with readAgain true reads each of the four XML files into the named private
     * preferences file and fills only keys that have no value yet. Any exception is ignored, so a
     * missing file leaves its defaults unset.
     */
    private void initPreferenceDefaults() {
        try {
            PreferenceManager.setDefaultValues(this, "caltalio_weather",
                    Context.MODE_PRIVATE, R.xml.pref_update, true);
            PreferenceManager.setDefaultValues(this, "caltalio_weather",
                    Context.MODE_PRIVATE, R.xml.pref_notification, true);
            PreferenceManager.setDefaultValues(this, "caltalio_weather",
                    Context.MODE_PRIVATE, R.xml.pref_show_info, true);
            PreferenceManager.setDefaultValues(this, "caltalio_weather",
                    Context.MODE_PRIVATE, R.xml.pref_widgets, true);
        } catch (Exception e) {
        }
    }

    /**
     * One color from preferences is applied to all header texts and tints the alarm icon; it runs
     * on every resume, so a color changed in settings shows on return.
     */
    private void applyTextColors() {
        int color = preferences.getMainTextColor();
        titleView.setTextColor(color);
        countryView.setTextColor(color);
        updateTimeView.setTextColor(color);
        updateDateView.setTextColor(color);
        nextAlarmView.setTextColor(color);
        nextAlarmImage.setColorFilter(color);
    }

    private void initViews() {
        setContentView(R.layout.act_weatherroot_main);

        // appContext is set here, so loadCities and the open methods can use it only after
        // initViews has run.
        appContext = ActivityWeatherRoot.this;
        resources = getResources();
        preferences = Preferences.getInstance();

        // The "locationIndex" extra picks the starting page; without it the pager starts at 0.
        currentPage = getIntent().hasExtra("locationIndex")
                ? getIntent().getIntExtra("locationIndex", 0) : 0;
        // The adapter starts with no pages; loadCities fills it later.
        pagerAdapter = new WeatherPagerAdapter(appContext, new ArrayList<ForecastBundle>(), this);

        weatherPager = (ViewPager) findViewById(R.id.act_weather_cycle_gallery);
        weatherPager.setAdapter(pagerAdapter);
        weatherPager.setCurrentItem(currentPage, true);

        pageBar = (ViewPageBar) findViewById(R.id.page_ind);
        pageBar.setNums(pagerAdapter.getCount());
        pageBar.setCurrentIndex(currentPage);
        pageBar.invalidate();

        titleView = (TextView) findViewById(R.id.act_weather_cycle_title);
        countryView = (TextView) findViewById(R.id.act_weather_cycle_country);
        LinearLayout city = (LinearLayout) findViewById(R.id.city_layout);
        city.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                openCitiesDelayed(0);
            }
        });

        // onCreate makes the status bar translucent on the same versions, so the top layout is
        // pushed down by the status bar height to keep the header out from under it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout top = (RelativeLayout)findViewById(R.id.top_layout);
            if (top != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)top.getLayoutParams();
                params.topMargin = getStatusBarHeight();
                top.setLayoutParams(params);
            }
        }

        updateTimeView = (TextView) findViewById(R.id.update_time);
        updateDateView = (TextView) findViewById(R.id.update_date);
        nextAlarmView = (TextView) findViewById(R.id.next_alarm);
        nextAlarmImage = (ImageView) findViewById(R.id.next_alarm_image);
        trendView = (ViewTrend) findViewById(R.id.act_weather_cycle_trend_view);
        hourlyView = (ViewHourly) findViewById(R.id.act_weather_hourly_other);
        trendContainer = (FrameLayout) findViewById(R.id.act_weather_trend_view_container);
        hourlyContainer = (FrameLayout) findViewById(R.id.act_weather_hourly_view_container);
        menuContainer = (FrameLayout) findViewById(R.id.act_weather_menu_view_container);
        trendItemSix = findViewById(R.id.trend_no_6);
        trendItemSeven = findViewById(R.id.trend_no_7);
        curStyleContainer = (FrameLayout) findViewById(R.id.weather_cur_style);
        nextStyleContainer = (FrameLayout) findViewById(R.id.weather_next_style);
        refreshHandler = new RefreshHandler(this);

        weatherStore = new WeatherStore(this);
        miuiHelper = new WeatherCodeMapper(this);

        moreButton = (Button)findViewById(R.id.img_more);
        moreButton.setOnClickListener(this);
        refreshButton = (Button)findViewById(R.id.img_refresh);
        refreshButton.setOnClickListener(this);
        hourlyButton = (Button)findViewById(R.id.img_hourly);
        hourlyButton.setOnClickListener(this);
        dailyButton = (Button)findViewById(R.id.img_daily);
        dailyButton.setOnClickListener(this);

        menuList = (ListView)findViewById(R.id.menu_listView);
        menuAdapter = new MenuAdapter(this);
        menuList.setAdapter(menuAdapter);

        // Items are matched by their icon id. A tap acts only while the menu is not GONE; it
        // starts the menu's slide-out and opens the target 300 ms later. Unknown icons are
        // ignored.
        menuList.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int drawableId = menuAdapter.getMenuItem(position).getIconId();
                if (menuContainer.getVisibility() != View.GONE) {
                    switch (drawableId) {
                        case R.drawable.app_menu_icon_share:
                            toggleMenu(false);
                            shareDelayed(300L);
                            break;
                        case R.drawable.app_menu_icon_themes:
                            toggleMenu(false);
                            openThemesDelayed(300L);
                            break;
                        case R.drawable.app_menu_icon_moonphase:
                            toggleMenu(false);
                            openMoonPhasesDelayed(300L);
                            break;
                        case R.drawable.app_menu_icon_locations:
                            toggleMenu(false);
                            openCitiesDelayed(300L);
                            break;
                        case R.drawable.app_menu_icon_settings:
                            toggleMenu(false);
                            openSettingsDelayed(300L);
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // The menu uses the diagram height as its slide-in offset.
        diagramHeight = getResources().getDimension(R.dimen.weather_diagram_height);
        menuHeight = diagramHeight;

        // Read here and again in each onResume, so a theme picked in another screen reaches
        // initAnimation.
        animationThemeId = this.preferences.getAnimationThemeId();
        dataReadyReceiver = new WeatherDataReceiver();
        timeFormatter = new DateFormatter();

        if (handler == null) {
            handler = new Handler();
        }
    }

    /**
     * A page selection only records the page; the header, page bar and background wait for
     * SCROLL_STATE_IDLE, so they are refreshed once per settled swipe instead of during it.
     */
    private void initPagerListeners() {
        weatherPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                pendingIndexUpdate = true;
                currentPage = index;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        // pendingIndexUpdate is also set by loadCities, so a reload followed by an
                        // idle state refreshes the header a second time.
                        if (pendingIndexUpdate) {
                            pageBar.setCurrentIndex(currentPage);
                            updateCityInfo(currentPage);
                            pendingIndexUpdate = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        weatherPager.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Asks the parent to stop intercepting touches so swipes stay with the pager;
                // returning false lets the pager still handle the event itself.
                weatherPager.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Runs on each resume: the animation is set up first and the static bg_0 background is set
     * under it either way.
     */
    private void setupBackground() {
        View defaultBackground = findViewById(R.id.weather_cycle_default_bg);
        initAnimation();
        defaultBackground.setBackgroundResource(R.drawable.bg_0);
    }

    /**
     * Reads the platform's formatted next-alarm setting; a null or empty value becomes null so
     * callers test one case.
     */
    private String getNextAlarm() {
        String nextAlarm = Settings.System.getString(getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        if ((nextAlarm == null) || TextUtils.isEmpty(nextAlarm)) {
            return null;
        }
        return nextAlarm;
    }

    /**
     * Priority is hourly, then trend, then menu, then the pager. It is called when a hide
     * animation ends, so any panel still visible returns to the top.
     */
    private void bringActiveContainerToFront() {
        if (hourlyContainer.getVisibility() == View.VISIBLE) {
            hourlyContainer.bringToFront();
        } else if (trendContainer.getVisibility() == View.VISIBLE) {
            trendContainer.bringToFront();
        } else if (menuContainer.getVisibility() == View.VISIBLE) {
            menuContainer.bringToFront();
        } else {
            weatherPager.bringToFront();
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT: an existing instance of the target is
     * brought forward instead of a second one being stacked. The delay lets the menu's slide-out
     * start before the new screen opens.
     */
    protected void openSettingsDelayed(long delay) {
        final Intent cIntent = new Intent(this, PreferencesActivity.class);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cIntent.putExtra("fromHomeActivity", true);
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(cIntent);
            }
        }, delay);
    }

    /**
     * Called by the pager adapter; closes every panel that is visible, each through its own
     * toggle.
     */
    @Override
    public void onBottomBarHidden() {
        if (menuContainer.getVisibility() == View.VISIBLE) {
            toggleMenu(false);
        }
        if (trendContainer.getVisibility() == View.VISIBLE) {
            toggleTrendView(false);
        }
        if (hourlyContainer.getVisibility() == View.VISIBLE) {
            toggleHourlyView(false);
        }
    }

    /**
     * Started for result with request code 127, the code onActivityResult handles. The delay lets
     * the menu's slide-out start first.
     */
    protected void openCitiesDelayed(long delay) {
        final Intent cIntent = new Intent(appContext, ActivityListCities.class);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cIntent.putExtra("fromHomeActivity", true);
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivityForResult(cIntent, 127);
            }
        }, delay);
    }

    /**
     * Looks the platform's status bar dimension up by name; getIdentifier returns 0 when it is
     * absent, and then the height is 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same launch scheme as openSettingsDelayed, for the moon phase screen.
     */
    protected void openMoonPhasesDelayed(long delay) {
        final Intent cIntent = new Intent(appContext, ActivityMoonPhases.class);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cIntent.putExtra("fromHomeActivity", true);
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(cIntent);
            }
        }, delay);
    }

    /**
     * The reload runs 600 ms later on a Handler bound to the calling thread's looper. Before
     * HONEYCOMB it also runs immediately, so those versions load twice.
     */
    public void refreshWeather() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                loadCities(currentPage);
            }
        }, 600);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadCities(currentPage);
        }
    }

    /**
     * Same launch scheme as openSettingsDelayed, for the themes screen; onResume then reads the
     * chosen theme id.
     */
    protected void openThemesDelayed(long delay) {
        final Intent cIntent = new Intent(appContext, ThemesActivity.class);
        cIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        cIntent.putExtra("fromHomeActivity", true);
        handler.postDelayed(new Runnable() {
            public void run() {
                startActivity(cIntent);
            }
        }, delay);
    }

    /**
     * The delay lets the menu's slide-out start before the screen is captured.
     */
    protected void shareDelayed(long delay) {
        handler.postDelayed(new Runnable() {
            public void run() {
                shareScreenshot();
            }
        }, delay);
    }

    /**
     * Only RESULT_OK is handled. For code 127 the "item_pos" extra selects the page, defaulting to
     * 0; from HONEYCOMB on, the pager's own listener then updates the header, and before it the
     * cities are reloaded at that page. A null intent or other failure is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 127:
                    try {
                        int userSelection = data.getIntExtra("item_pos", 0);
                        weatherPager.setCurrentItem(userSelection);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            loadCities(userSelection);
                        }
                    } catch (Exception ex) {
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each press closes one panel, trend first, then hourly, then menu. With none open the task
     * moves to the back instead of the activity finishing.
     */
    @Override
    public void onBackPressed() {
        if (trendContainer.getVisibility() == View.VISIBLE) {
            toggleTrendView(false);
        } else if (hourlyContainer.getVisibility() == View.VISIBLE) {
            toggleHourlyView(false);
        } else if (menuContainer.getVisibility() == View.VISIBLE) {
            toggleMenu(false);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Each panel button first closes the other visible panels, then toggles its own, so pressing
     * it twice opens and closes it. The refresh button passes a last update of 0, so the
     * three-minute check always passes.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_more:
                if (hourlyContainer.getVisibility() == View.VISIBLE) {
                    toggleHourlyView(false);
                }
                if (trendContainer.getVisibility() == View.VISIBLE) {
                    toggleTrendView(false);
                }
                if (menuContainer.getVisibility() == View.VISIBLE) {
                    toggleMenu(false);
                } else {
                    toggleMenu(true);
                }
                break;
            case R.id.img_refresh:
                requestForceUpdate(null, 0L);
                break;
            case R.id.img_hourly:
                if (menuContainer.getVisibility() == View.VISIBLE) {
                    toggleMenu(false);
                }
                if (trendContainer.getVisibility() == View.VISIBLE) {
                    toggleTrendView(false);
                }
                if (hourlyContainer.getVisibility() == View.VISIBLE) {
                    toggleHourlyView(false);
                } else {
                    toggleHourlyView(true);
                }
                break;
            case R.id.img_daily:
                if (menuContainer.getVisibility() == View.VISIBLE) {
                    toggleMenu(false);
                }
                if (hourlyContainer.getVisibility() == View.VISIBLE) {
                    toggleHourlyView(false);
                }
                if (trendContainer.getVisibility() == View.VISIBLE) {
                    toggleTrendView(false);
                } else {
                    toggleTrendView(true);
                }
                break;
            case R.id.next_alarm:
                // Opens a clock activity by explicit package and class name; if it is not
                // installed, startActivity throws.
                ComponentName eCN = new ComponentName(
                        "com.android.deskclock", "com.android.deskclock.DeskClock");
                startActivity(new Intent("android.intent.action.MAIN").setComponent(eCN));
                break;
            default:
                break;
        }
    }

    /**
     * Preference defaults are written before initViews reads preferences.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_weatherroot_main);
        // FLAG_TRANSLUCENT_STATUS lets the layout draw under the status bar; initViews adds the
        // matching top margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        initPreferenceDefaults();
        initViews();
        initPagerListeners();

        // The welcome dialog opens only when StyledHtmlView reports a first run.
        StyledHtmlView welcomeDialog = new StyledHtmlView(this);
        if (welcomeDialog.isFirstRun()) {
            welcomeDialog.getLogDialog().show();
        }
    }

    /**
     * The render thread is stopped and the view cache released before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (renderThread != null) {
            renderThread.setStop();
        }
        if (animationView != null) {
            animationView.release();
        }
        super.onDestroy();
    }

    /**
     * paused is set first so no background update starts after this point. The receiver registered
     * in onResume is unregistered here.
     */
    @Override
    protected void onPause() {
        paused = true;
        if (renderThread != null) {
            renderThread.setPaused(true);
        }
        unregisterReceiver(dataReadyReceiver);
        resetAnimation(SlideAnimations.slideOutToBottom());
        super.onPause();
    }

    /**
     * Order matters: paused is cleared and currentIconCode reset so the next update draws, and the
     * theme id is read before setupBackground so initAnimation sees a changed theme.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyTextColors();
        paused = false;
        currentIconCode = -1;
        animationThemeId = this.preferences.getAnimationThemeId();

        // With an alarm shown the time and date shrink to 18 and 10 to make room; otherwise they
        // are 20 and 14 and the alarm views are GONE.
        if (this.preferences.isShowMainAlarm()) {
            String nextAlarmStr = getNextAlarm();
            if (!TextUtils.isEmpty(nextAlarmStr)) {
                updateTimeView.setTextSize(18);
                updateDateView.setTextSize(10);
                nextAlarmView.setVisibility(View.VISIBLE);
                nextAlarmImage.setVisibility(View.VISIBLE);
                nextAlarmView.setText(nextAlarmStr.toUpperCase(Locale.ENGLISH));
            } else {
                updateTimeView.setTextSize(20);
                updateDateView.setTextSize(14);
                nextAlarmView.setVisibility(View.GONE);
                nextAlarmImage.setVisibility(View.GONE);
            }
        } else {
            updateTimeView.setTextSize(20);
            updateDateView.setTextSize(14);
            nextAlarmView.setVisibility(View.GONE);
            nextAlarmImage.setVisibility(View.GONE);
        }

        // The forecast day count goes to SharedState for other code to read, and the sixth and
        // seventh trend items follow it.
        if (this.preferences.isAccuweather()) {
            SharedState.forecastDays = 5;
            trendItemSix.setVisibility(android.view.View.GONE);
            trendItemSeven.setVisibility(android.view.View.GONE);
        } else {
            SharedState.forecastDays = 7;
            trendItemSix.setVisibility(android.view.View.VISIBLE);
            trendItemSeven.setVisibility(android.view.View.VISIBLE);
        }

        setupBackground();
        IntentFilter dataReadyFilter = new IntentFilter();
        dataReadyFilter.addAction("pro.caltalio.weather.action.WEATHER_DATA_READY");
        // Registered after setupBackground; onPause removes it.
        registerReceiver(dataReadyReceiver, dataReadyFilter);
        // Automatic updates are rescheduled or cancelled on each resume to match the current
        // preference.
        if (this.preferences.isAutoUpdateEnabled()) {
            CentralReceiver.rescheduleUpdates();
        } else {
            CentralReceiver.cancelAutoUpdates();
        }

        resetAnimation(SlideAnimations.slideInFromBottom());
    }

    /**
     * The location service started here is stopped in onStop.
     */
    @Override
    protected void onStart() {
        // Analytics tracking starts before super.onStart and stops in onStop.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
        toggleLocationService(true);
    }

    /**
     * A held wake lock in SharedState is released and cleared; a failing release is ignored and
     * leaves the field set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // release wake-lock, if any
        if (SharedState.wakeLock != null) {
            try {
                SharedState.wakeLock.release();
                SharedState.wakeLock = null;
            } catch (Exception e) {
            }
        }
        EasyTracker.getInstance(this).activityStop(this);
        toggleLocationService(false);
    }

    /**
     * Each time the window gains focus, a reload of all cities and a reselect of the current page
     * are posted, so they run after the current UI work.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            new Handler().post(new Runnable() {
                public void run() {
                    loadCities(currentPage);
                    weatherPager.setCurrentItem(currentPage);
                }
            });
        }
    }
}
