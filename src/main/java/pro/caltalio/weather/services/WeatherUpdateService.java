/*
 * Refreshes stored weather for one city or for every saved city each time the service receives an
 * intent. onHandleIntent checks the network first. On the forced-update action it shows progress
 * bars on all three widget layouts; otherwise it refreshes only when ten minutes have passed since
 * the last save. Each city gets a WeatherUpdateTask thread, which resolves GPS cities and fetches
 * from Wunderground, AccuWeather or Foreca by preference. The thread then stores hourly and daily
 * rows in WeatherStore, reschedules, broadcasts and messages the activity's refresh handler. An
 * optional partial wake lock is shared with the service through SharedState, and a pending
 * one-shot network fix restarts the service with a forced update when it arrives.
 */
package pro.caltalio.weather.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.NetworkChecker;
import pro.caltalio.weather.helpers.RadixDecoder;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.location.ReverseGeocoder;
import pro.caltalio.weather.miui.WeatherCodeMapper;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.model.HttpClient;
import pro.caltalio.weather.model.accuweather.AccuWeatherUrls;
import pro.caltalio.weather.model.accuweather.XmlForecastParser;
import pro.caltalio.weather.model.foreca.ForecaParser;
import pro.caltalio.weather.model.foreca.ForecaUrls;
import pro.caltalio.weather.model.wunderground.WunderParser;
import pro.caltalio.weather.model.wunderground.WunderUrlBuilder;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.widgets.WeatherWidget4x2;
import pro.caltalio.weather.widgets.WeatherWidget4x2v5;
import pro.caltalio.weather.widgets.WeatherWidget4x3;

public class WeatherUpdateService extends IntentService
{
	private final String tag = WeatherUpdateService.class.getSimpleName();
	/**
	 * Provider choice is read in onCreate and again at the start of every intent. fetchForecast
	 * tests Wunderground first, so if both flags are true AccuWeather is not used.
	 */
	boolean useWunderground = false;
	boolean useAccuweather = false;
	boolean serviceEnabled = true;

	private NetworkChecker networkChecker;
	private WeatherStore dataProvider;
	private WeatherCodeMapper miuiUpdater;
	private AppWidgetManager appWidgetManager;
	private Context context;
	private Preferences preferences;
	/**
	 * Error text from NetworkChecker, or null when the network is usable; when an update is
	 * skipped this text becomes the toast message.
	 */
	private String networkStatus;
	/**
	 * Widget ids per layout, looked up only on a forced update so their refresh icon can be
	 * swapped for a progress bar.
	 */
	private int[] widget4x2v5Ids;
	private int[] widget4x3Ids;
	private int[] widget4x2Ids;
	/**
	 * Used by queryWeather and onLocationChanged to turn a fix into a city name and a country
	 * code; queryWeather replaces it on every GPS lookup.
	 */
	private ReverseGeocoder locationHelper;

    /**
     * Holds the last task started: updateAllCities overwrites it for each city in turn, and
     * onDestroy can interrupt only this one.
     */
    private WeatherUpdateTask updateTask;

    // The one network-fix request still waiting for its fix, shared by every run of the service.
    private static WeatherUpdateTask.LocationRequester pendingListener = null;

	public WeatherUpdateService()
	{
		super(WeatherUpdateService.class.getSimpleName());
	}

    /**
     * Releases the lock the last task published to SharedState and clears the reference. If
     * release throws, the exception is dropped and SharedState keeps the reference.
     */
    private void releaseWakeLock()
    {
        if(SharedState.wakeLock != null)
        {
            try
            {
                SharedState.wakeLock.release();
                SharedState.wakeLock = null;
            }
            catch(Exception ignored) {}
        }
    }

	/**
	 * Sends the event code as arg1 of a plain Message, and does nothing when getRefreshHandler
	 * returns null. The task sends 999 before a fetch and -999 when it ends or fails.
	 */
	private void notifyActivity(int event)
	{
		final ActivityWeatherRoot.RefreshHandler handler = ActivityWeatherRoot.getRefreshHandler();
		if(handler != null)
		{
			Message msg = new Message();
			msg.arg1 = event;
			handler.sendMessage(msg);
		}
	}

    /**
     * A city_info extra updates just that city on its own thread without waiting; with no extra,
     * every stored city is updated in turn. An extra that deserializes to null updates nothing,
     * and any exception only sends -999 to the activity.
     */
    private void updateFromIntent(Intent intent)
    {
        try
        {
            if((intent != null) && intent.hasExtra("city_info"))
            {
                pro.caltalio.weather.forecast.DailyForecast city = (pro.caltalio.weather.forecast.DailyForecast) intent.getSerializableExtra("city_info");

                if(city != null)
                {
                    startUpdateTask(city);

                    Logger.debug(tag, city.getName());
                }
            }
            else
            {
                updateAllCities();
            }
        }
        catch (Exception e)
        {
            notifyActivity(-999);
        }
    }

    /**
     * Does not wait for the task, so onHandleIntent returns while the fetch is still running.
     * A lock an earlier task left in SharedState is released before the new task publishes its
     * own, which the task releases itself when its fetch ends.
     */
    private void startUpdateTask(pro.caltalio.weather.forecast.DailyForecast city)
    {
        releaseWakeLock();
        updateTask = new WeatherUpdateTask(context, city);
        updateTask.setPriority(Thread.MIN_PRIORITY);
        updateTask.start();
        Logger.debug(tag, "Starting async task for "+city.getName());
    }

    /**
     * Runs one task per stored city and joins each before starting the next. Cities are therefore
     * fetched one at a time, and onHandleIntent does not return until all are done. With no
     * cities, only the shared lock is released.
     */
    private void updateAllCities()
    {
        List<pro.caltalio.weather.forecast.DailyForecast> cities = dataProvider.getCities();
        int citiesSize = cities.size();

        if(citiesSize > 0)
        {
            for (int i = 0; i < citiesSize; i++)
            {
                pro.caltalio.weather.forecast.DailyForecast city = cities.get(i);

                updateTask = new WeatherUpdateTask(context, city);
                updateTask.setPriority(Thread.MIN_PRIORITY);
                updateTask.start();
                try
                {
                    // If the join is interrupted, the loop moves on to the next city while that
                    // task may still be running.
                    updateTask.join();
                }
                catch (Exception ignored) {}

                Logger.debug(tag, "Starting async task...");
            }
        }
        // Each task publishes its own lock to SharedState, so this releases at most the last
        // city's lock.
        releaseWakeLock();
    }

	@Override
    public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; work arrives only through startService
		// intents.
		return null;
	}

	@Override
    public void onCreate()
	{
		super.onCreate();
		// The service is itself a Context; onHandleIntent falls back to the application context
		// only if this is still null.
		this.context = this;
		preferences = Preferences.getInstance();
		locationHelper = new ReverseGeocoder(context);
		useWunderground = preferences.isWunder();
		useAccuweather = preferences.isAccuweather();
		networkStatus = null;
		this.networkChecker = new NetworkChecker();
	}

	@Override
    public void onDestroy()
    {
        // interrupt only sets the thread's interrupt status, so a fetch blocked in code that
        // ignores it keeps running. Earlier tasks started through startUpdateTask are not tracked
        // and are left alone.
        if((updateTask != null) && (updateTask.getState() != Thread.State.TERMINATED))
        {
            updateTask.interrupt();
            updateTask = null;
        }
        super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
	{
        Logger.debug(tag, "Starting weather update service");
		if (context == null)
		{
			context = getApplicationContext();
		}
		useWunderground = preferences.isWunder();
		useAccuweather = preferences.isAccuweather();
		dataProvider = new WeatherStore(context);
		miuiUpdater = new WeatherCodeMapper(context);
		// A null status means the checks passed; any text is both the reason for skipping and the
		// message shown.
		networkStatus = networkChecker.getNetworkError();
        boolean networkOk = networkStatus == null;
		// Only this exact action bypasses the ten-minute throttle; onLocationChanged sends it too.
		boolean forcedUpdate = (intent != null)
                && (intent.getAction() != null)
                && intent.getAction().equals("pro.caltalio.weather.action.FORCE_UPDATE");

		if (networkOk && forcedUpdate)
		{
			RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
			RemoteViews view4x2v5 = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_v5);
			RemoteViews view4x3 = new RemoteViews(context.getPackageName(), R.layout.widget_4x3);
			RemoteViews view4x2 = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);
			appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisWidget4x2v5 = new ComponentName(context, WeatherWidget4x2v5.class);
			ComponentName thisWidget4x3 = new ComponentName(context, WeatherWidget4x3.class);
			ComponentName thisWidget4x2 = new ComponentName(context, WeatherWidget4x2.class);

			// getAppWidgetIds returns an empty array when no widget of that provider is placed, so
			// the matching loop below does nothing.
			widget4x2v5Ids = appWidgetManager.getAppWidgetIds(thisWidget4x2v5);
			widget4x3Ids = appWidgetManager.getAppWidgetIds(thisWidget4x3);
			widget4x2Ids = appWidgetManager.getAppWidgetIds(thisWidget4x2);

			// One RemoteViews per layout is reused for every id of that layout, hiding the refresh
			// icon and showing the progress bar.
			for(int widgetId : widget4x2v5Ids)
			{
				view4x2v5.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
				view4x2v5.setViewVisibility(R.id.progress_bar, View.VISIBLE);
				appWidgetManager.updateAppWidget(widgetId, view4x2v5);
			}

			for(int widgetId : widget4x3Ids)
			{
				view4x3.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
				view4x3.setViewVisibility(R.id.progress_bar, View.VISIBLE);
				appWidgetManager.updateAppWidget(widgetId, view4x3);
			}

			for(int widgetId : widget4x2Ids)
			{
				view4x2.setViewVisibility(R.id.img_refresh, View.INVISIBLE);
				view4x2.setViewVisibility(R.id.progress_bar, View.VISIBLE);
				appWidgetManager.updateAppWidget(widgetId, view4x2);
			}

			updateFromIntent(intent);
		}
		else if (networkOk)
		{
			// Example: with lastUpdated five minutes ago the interval is 300000 ms, under 600 *
			// 1000 = 600000, so the intent is dropped. saveForecast stores the timestamp this
			// compares against.
			long lastUpdated = preferences.getLastUpdated();
			long interval = System.currentTimeMillis() - lastUpdated;
			if (interval >= 600 * 1000)
			{
				updateFromIntent(intent);
			}
		}
		else if (preferences.isShowNoNetToast())
		{
			// An offline run only informs the user, and only when the preference allows; nothing
			// is rescheduled here.
			Toast.makeText(context, networkStatus, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Fetches and saves one city's weather on a low-priority thread. It reads the outer service's
     * dataProvider, preferences and provider flags, so onHandleIntent must set those before start.
     */
    private class WeatherUpdateTask extends Thread
    {
        private Context context;
        private final String tag = WeatherUpdateTask.class.getSimpleName();
        private PowerManager.WakeLock wakeLock;
        private pro.caltalio.weather.forecast.DailyForecast cityInfo;

        /**
         * The wake lock is only created here. run acquires it, and only when the wake-for-update
         * preference is on.
         */
        private WeatherUpdateTask(Context context, pro.caltalio.weather.forecast.DailyForecast city)
        {
            this.context = context;
            this.cityInfo = city;
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        }

        private String buildDeviceKey()
        {
            return new StringBuilder("YOUR_WUNDERGROUND_API_KEY").toString();
        }

        /**
         * Plain string fetch, used only for the three Foreca requests.
         */
        private String fetchContent(String url)
        {
            HttpClient client = new HttpClient();
            return client.getString(url);
        }

        /**
         * queryWeather runs for every provider because it also refreshes a GPS city's coordinates;
         * a null URL from it skips all three providers. Only the Wunderground branch uses that
         * URL; AccuWeather and Foreca build their own from the city's latitude and longitude. Any
         * exception while fetching or parsing is logged and yields null.
         */
        private List<CurrentWeather> fetchForecast(pro.caltalio.weather.forecast.DailyForecast city)
        {
            notifyActivity(999);

            this.cityInfo = city;
            String url = queryWeather();

            if (url != null)
            {
                try
                {
                    if (useWunderground)
                    {
                        // fetchJson returns null on IOException, and the same JSON object feeds
                        // both the hourly parse and the weather parse.
                        JSONObject json = fetchJson(url);
                        WunderParser wunderground = new WunderParser(cityInfo);
                        List<DailyForecast> hourly = wunderground.parseHourly(json);

                        if (hourly != null)
                        {
                            saveHourlyData(hourly);
                        }
                        else
                        {
                            Logger.debug(tag, "Wunderground Hourly data is null");
                        }
                        return wunderground.parseWeather(json);
                    }
                    else if (useAccuweather)
                    {
                        float lat = cityInfo.getLatitude();
                        float lon = cityInfo.getLongitude();

                        XmlForecastParser accuweather = new XmlForecastParser(cityInfo);
                        HttpClient client = new HttpClient();
                        // One XML document is fetched and then parsed twice: once for hourly rows
                        // and once for the returned weather list.
                        Document doc = client.getDocument(AccuWeatherUrls.buildUrl(context, lat, lon));

                        List<DailyForecast> hourly = accuweather.parseHourly(doc);

                        if (hourly != null)
                        {
                            saveHourlyData(hourly);
                        }
                        else
                        {
                            Logger.debug(tag, "Accuweather Hourly data is null");
                        }
                        return accuweather.parseWeather(doc);
                    }
                    else
                    {
                        float lat = cityInfo.getLatitude();
                        float lon = cityInfo.getLongitude();
                        String lang = WidgetUtils.getLanguage();

                        ForecaParser foreca = new ForecaParser(cityInfo);
                        // Coordinates near 66/77 are queried with a shifted latitude
                        if (Math.round(lat) == Math.round(66.08330) && Math.round(lon) == Math.round(76.63330))
                            lat = (float)66.48330;

                        // The shift above compares rounded values, so any latitude in [65.5, 66.5)
                        // together with a longitude in [76.5, 77.5) is queried at 66.4833. All
                        // three requests are made before any parsing, each passing longitude
                        // before latitude.
                        String currentResponse = fetchContent(ForecaUrls.buildCurrentUrl(lon, lat, lang));
                        String dailyResponse = fetchContent(ForecaUrls.buildDailyUrl(lon, lat, lang));
                        String hourlyResponse = fetchContent(ForecaUrls.buildHourlyUrl(lon, lat, lang));

                        // Hourly rows to store come from the hourly response; the daily and
                        // current-conditions responses build the returned list.
                        List<DailyForecast> hourlyForecasts = foreca.parseHourlyForecasts(hourlyResponse);

                        if (hourlyForecasts != null)

                        {
                            saveHourlyData(hourlyForecasts);
                        }
                        else
                        {
                            Logger.debug(tag, "Foreca Hourly data is null");
                        }
                        return foreca.parseDailyWithCurrent(dailyResponse,currentResponse);
                    }
                }
                catch(Exception e)
                {
                    Logger.error(tag, "ERROR: Could not parse weather return info");
                }
            }
            Logger.debug("doInBackground()", "something wrong...");
            return null;
        }

        /**
         * A list with fewer than four entries, such as three, counts as unusable: nothing is
         * stored, lastUpdated stays old and no alarm is set. run passes only non-null lists, so
         * the else branch sees an empty list, which reschedules in half an hour. On success the
         * city's rows are replaced and lastUpdated is stamped. The next update is scheduled only
         * when auto-update is on, then the notification is refreshed and WEATHER_DATA_READY is
         * broadcast.
         */
        private void saveForecast(List<CurrentWeather> currentWeather)
        {
            boolean updated = false;
            Logger.debug(tag,"Checking received data...");
            if (currentWeather != null && currentWeather.size() > 0)
            {
                Logger.debug(tag,"Data is ready to use");
                if (currentWeather.size() < 4)
                {
                    notifyActivity(-999);
                    releaseLock();
                    return;
                }
                dataProvider.replaceWeather(cityInfo.getName(), currentWeather);
                try
                {
                    long lat = Math.round(cityInfo.getLatitude() * 100000);
                    long lon = Math.round(cityInfo.getLongitude() * 100000);
                    long name = RadixDecoder.decode(cityInfo.getName());
                    long posID = Math.abs(name);
                    String posIDs = String.valueOf(posID);
                    Log.d("posID", "" + posID);
                    Log.d("posID enc", posIDs);
                }
                catch(Exception e)
                {
                    Logger.debug("MiuiWidgetUpdater", "MIUI Weather provider not found ");
                    e.getMessage();
                }
                updated = true;
                Logger.debug(tag, "Weather data prepared...");
                preferences.setLastUpdated(System.currentTimeMillis());
            }
            else
            {
                Logger.debug(tag,"Weather not updated, rescheduling...");
                CentralReceiver.scheduleNextUpdate(AlarmManager.INTERVAL_HALF_HOUR);
            }
            if(updated)
            {
                if (preferences.isAutoUpdateEnabled())
                    CentralReceiver.scheduleNextUpdate(preferences.getUpdateIntervalInMillis());
                CentralReceiver.refreshNotification();
                final Intent dataReady = new Intent("pro.caltalio.weather.action.WEATHER_DATA_READY");
                WeatherUpdateService.this.sendBroadcast(dataReady);
            }

            // Reached on both outcomes, so the activity always receives -999 and the task's own
            // lock is released.
            notifyActivity(-999);
            releaseLock();
        }

        /**
         * The passive provider returns only a fix that some other request already produced, and it
         * may return null; it never starts a new fix.
         */
        private Location getLastLocation()
        {
            LocationManager locationManager = (LocationManager) WeatherUpdateService.this.getSystemService(Context.LOCATION_SERVICE);
            String locationProvider = LocationManager.PASSIVE_PROVIDER;
            return locationManager.getLastKnownLocation(locationProvider);
        }

        /**
         * Returns null after an IOException, which is only logged; other exceptions propagate to
         * the catch in fetchForecast.
         */
        private JSONObject fetchJson(String requestUrl)
        {
            JSONObject json = null;
            try
            {
                HttpClient client = new HttpClient();
                json = client.getJson(requestUrl);
            }
            catch (IOException e)
            {
                Logger.error(tag, "Error querying weather");
            }
            return json;
        }

        /**
         * Null lists and lists shorter than four are dropped silently, leaving the stored hourly
         * rows untouched.
         */
        private void saveHourlyData(List<DailyForecast> hourlyForecasts)
        {
            if(hourlyForecasts != null)
            {
                if(hourlyForecasts.size() >= 4)
                {
                    Logger.error(tag, "Updating provider's Hourly data ["+hourlyForecasts.size()+"]...");
                    dataProvider.replaceHourly(cityInfo.getName(), hourlyForecasts);
                }
            }
        }

        /**
         * For a GPS city (flag 1), the last passive fix rebuilds cityInfo with a geocoded name and
         * country code, which updateCity writes back. Without a fix, it requests one network fix
         * and continues with the coordinates already stored; that fix later restarts the service
         * with a forced update. Any exception sends -999 and returns null.
         */
        private String queryWeather()
        {
            String url = null;
            try
            {
                // Code 1 marks the city that follows the current location
                if(cityInfo.getGpsFlag() == 1)
                {
                    Location lastLocation;
                    locationHelper = new ReverseGeocoder(context);
                    lastLocation = getLastLocation();

                    if (lastLocation != null)
                    {
                        double lat = lastLocation.getLatitude();
                        double lon = lastLocation.getLongitude();
                        String cityName = locationHelper.getCityName(lastLocation);
                        String countryCode = locationHelper.getCountryCode(lastLocation);

                        cityInfo = new pro.caltalio.weather.forecast.DailyForecast(cityName, (float)lat, (float)lon, countryCode, 1);
                        dataProvider.updateCity(cityInfo);
                    }
                    else
                    {
                        // Only one request is outstanding at a time; requestSingleLocation does
                        // nothing while pendingListener is set.
                        LocationRequester locationRequester = new LocationRequester(WeatherUpdateService.this.context);
                        locationRequester.requestSingleLocation(WeatherUpdateService.this.context, LocationManager.NETWORK_PROVIDER);
                    }
                }

                float lat = cityInfo.getLatitude();
                float lon = cityInfo.getLongitude();
                String lang = WidgetUtils.getLanguage();

                WunderUrlBuilder.setApiKey("YOUR_WUNDERGROUND_API_KEY");
                WunderUrlBuilder.setApiKey(buildDeviceKey());
                url = WunderUrlBuilder.buildUrl(lat, lon, lang);
            }
            catch (Exception e)
            {
                notifyActivity(-999);
            }
            return url;
        }

        /**
         * Called on every exit path of the task. Exceptions from release are dropped, and the
         * field then keeps its value.
         */
        private void releaseLock()
        {
            try
            {
                if(wakeLock != null)
                {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
            catch(Exception ignored){}
        }

        @Override
        public void run()
        {
            // Publishing the lock to SharedState lets a later startUpdateTask or updateAllCities
            // release it from the service side.
            if(preferences.isWakeForUpdate())
            {
                wakeLock.acquire();
                SharedState.wakeLock = wakeLock;
            }
            List<CurrentWeather> weather = fetchForecast(cityInfo);

            // Null covers every fetch failure. This path releases the lock both through the task
            // and through SharedState, while saveForecast releases only the task's own reference.
            if(weather != null)
            {
                saveForecast(weather);
            }
            else
            {
                notifyActivity(-999);
                releaseLock();
                releaseWakeLock();
            }
        }

        /**
         * Listener for a one-shot network fix, which is delivered on the main looper rather than
         * on the task's thread.
         */
        private class LocationRequester implements LocationListener
        {
            private LocationRequester(Context context) {}

            /**
             * Synchronizing on the class keeps concurrent tasks from both registering. The
             * instance this is called on is not itself registered. A new listener built with the
             * application context is registered instead, and it stays in the static
             * pendingListener until its fix arrives.
             */
            void requestSingleLocation(Context context, String provider)
            {
                synchronized (LocationRequester.class)
                {
                    if (pendingListener == null)
                    {
                        context = context.getApplicationContext();
                        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                        LocationRequester listener = new LocationRequester(context);
                        // A device without this provider gets no request, and pendingListener
                        // stays null.
                        if (locationManager.getProvider(provider) != null)
                        {
                            locationManager.requestSingleUpdate(provider, listener, context.getMainLooper());
                            // Kept once the request went through; a refused one is asked again next run.
                            pendingListener = listener;
                        }
                    }
                }
            }

            @Override
            public void onLocationChanged(Location location)
            {
                // Reverse geocoding runs here on the main looper thread. Only a fix with both a
                // non-empty city name and a non-empty country code restarts the service, as a
                // forced update carrying that city, which leads to startUpdateTask. Either way
                // pendingListener is cleared, so a later run can request again.
                synchronized (LocationRequester.class)
                {
                    Intent intent = new Intent(WeatherUpdateService.this.context,WeatherUpdateService.class);
                    intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
                    String cityName = locationHelper.getCityName(location);
                    String countryCode = locationHelper.getCountryCode(location);
                    if (!WidgetUtils.isEmpty(cityName) && !WidgetUtils.isEmpty(countryCode))
                    {
                        pro.caltalio.weather.forecast.DailyForecast city = new pro.caltalio.weather.forecast.DailyForecast(cityName, (float) location.getLatitude(), (float) location.getLongitude(), countryCode, 1);

                        intent.putExtra("city_info", city);
                        startService(intent);
                    }
                    pendingListener = null;
                }
            }

            /**
             * The remaining callbacks are no-ops. A disabled provider does not clear
             * pendingListener, so no new request is made until a fix arrives.
             */
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        }
    }
}
