package pro.caltalio.weather;

import android.app.Application;
import android.content.Context;

/**
 * The application. Helpers without a context of their own reach it through the static getters.
 */
public class WeatherApp extends Application {
	private static WeatherApp instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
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
