package pro.caltalio.weather.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;

import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.WeatherUpdateService;

/**
 * Keeps the located city fresh while ActivityWeatherRoot runs it. Fixes arrive on a worker
 * thread, because each one is reverse-geocoded over the network before the forced update starts.
 */
public class LocationService extends Service implements LocationListener {
    // At most one fix every 10 minutes, and only after moving 1 km, which is enough for a city.
    private static final long MIN_TIME_MS = 10 * 60 * 1000L;
    private static final float MIN_DISTANCE_M = 1000f;

    private LocationManager locationManager;
    private HandlerThread locationThread;

    @Override
    public void onCreate() {
        super.onCreate();
        locationThread = new HandlerThread(LocationService.class.getSimpleName());
        locationThread.start();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The providers the rest of the app uses, each only when enabled and permitted: a location
        // permission the user has not granted makes the request throw, and that provider is skipped.
        for (String provider : locationManager.getProviders(true)) {
            if (provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                try {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, locationThread.getLooper());
                } catch (SecurityException e) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        locationThread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a forced update for the located city the way WeatherUpdateService's own location
     * request does: code 1, and only when both name and country code resolved.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!Preferences.getInstance().getUseMyLocation())
            return;
        ReverseGeocoder geocoder = new ReverseGeocoder(this);
        String cityName = geocoder.getCityName(location);
        String countryCode = geocoder.getCountryCode(location);
        if (!WidgetUtils.isEmpty(cityName) && !WidgetUtils.isEmpty(countryCode)) {
            DailyForecast city = new DailyForecast(cityName, (float) location.getLatitude(), (float) location.getLongitude(), countryCode, 1);
            Intent intent = new Intent(this, WeatherUpdateService.class);
            intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
            intent.putExtra("city_info", city);
            startService(intent);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}
