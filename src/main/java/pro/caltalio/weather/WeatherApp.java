package pro.caltalio.weather;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import pro.caltalio.weather.services.CentralReceiver;

/**
 * The application. Helpers without a context of their own reach it through the static getters.
 */
public class WeatherApp extends Application {
	private static WeatherApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Time ticks, screen-on and connectivity reach only a receiver registered at run time.
		IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(CentralReceiver.getInstance(), filter);
		sendBroadcast(new Intent("pro.caltalio.weather.action.APP_START"));
	}

	public static WeatherApp getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
}
