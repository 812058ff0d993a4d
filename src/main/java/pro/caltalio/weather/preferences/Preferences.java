/*
 * Reads and writes the app's settings through one lazily created instance, with every call going
 * to the named preferences file via the context from WeatherApp.getContext(), so that context must
 * be ready before any call. Getters return the stored value or a fixed default, and setters write
 * one key and commit at once. A few methods derive values instead: provider checks compare a
 * stored string ignoring case, the update interval string is parsed into minutes or milliseconds,
 * quiet hours compare the current minute of the day against two stored bounds, and the show checks
 * test membership in a stored string set. Per-widget style and theme keys are built from the
 * widget id, and battery level comes from the battery broadcast rather than from preferences.
 */
package pro.caltalio.weather.preferences;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.format.DateFormat;
import android.text.format.Time;

import java.util.Date;
import java.util.HashSet;

import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.preferences.colorpicker.ColorPickerPreference;

/**
 * Holds no cached values. Every getter reads the "caltalio_weather" file in private mode (0) on
 * each call, so results always reflect the last commit. New keys must use the same file name to be
 * seen here.
 */
public class Preferences {
	/**
	 * Created on the first getInstance call. It holds nothing but the key name below, so sharing
	 * one instance shares no cached settings.
	 */
	private static Preferences m_Instance = null;
	/**
	 * A single field holds the key so getLocationsCount and setLocationsCount read and write the
	 * same entry.
	 */
	private String LOCATIONS_COUNT = "locations_count";
	
	/**
	 * Returns the same instance on every call after the first. Every getter still hits the
	 * preferences file.
	 */
	public static Preferences getInstance() {
		if (m_Instance == null) {
			m_Instance = new Preferences();
		}
		
		return m_Instance;
	}
	
	public boolean isWidget3DaysView4x1ext() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x1_ext_3days_view", false);	
	}
	
	/**
	 * A color never set comes back as Color.WHITE, the opaque white ARGB int. The other text color
	 * getters below use the same default.
	 */
	public int getWidgetTextColor4x1ext() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("widget_4x1_ext_text_color", Color.WHITE);
	}
	
	public boolean isWidgetTransparent4x1ext() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x1_ext_transparent", false);
	}
	
	public int getWidgetTextColor4x1w() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("widget_4x1_week_text_color", Color.WHITE);
	}
	
	public boolean isWidgetHourlyView4x1w() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x1_week_hourly_view", false);
	}
	
	public boolean isWidgetTransparent4x1w() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x1_week_transparent", false);
	}
	
	public boolean isWidgetTransparent4x1v5() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x1_v5_transparent", false);
	}

	/**
	 * An unset font returns the literal string "Default", not null.
	 */
	public String getWidgetFont4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("widget_4x2_font", "Default");
	}
	
	public boolean isWidgetTransparent4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x2_transparent", false);
	}
	
	public int getWidgetTextColor4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("widget_4x2_text_color", Color.WHITE);
	}

	public boolean isWidgetTransparent4x2v5() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x2_v5_transparent", false);
	}
	
	public boolean isHideBottomBar() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("hide_bottom_bar", false);
	}

	public boolean isWidgetHourlyView4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x3_hourly_view", false);
	}

	public String getWidgetFont4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("widget_4x3_font", "Default");
	}
	
	public int getWidgetTextColor4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("widget_4x3_text_color", Color.WHITE);
	}
	
	public boolean isWidgetTransparent4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widget_4x3_transparent", false);
	}
	
	/**
	 * Unlike most flags here, this defaults to true when never set.
	 */
	public boolean isExpandedNotificationEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("expanded_weather_notification", true);
	}
	
	/**
	 * Tells whether the current local time falls inside the stored quiet hours window. It does not
	 * read quiet_hours_enabled; that flag is only returned by isQuietHoursEnabled.
	 */
	public boolean isInQuietHours() {
		// Both bounds are minutes after midnight, since they are compared with hour * 60 + minute.
		// Both default to 0.
		int qh_start = WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("quiet_hours_start", 0);
		int qh_end = WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("quiet_hours_end", 0);
		
		// A no-argument Time takes the device's default time zone, so the window follows local
		// wall-clock time.
		Time now = new Time();
		now.setToNow();
		// Gives the minute of the day, from 0 to 1439, e.g. 23:30 gives 1410.
		int now_time = now.hour * 60 + now.minute;
		// A start later than the end means the window wraps past midnight. For example, start 1320
		// (22:00) and end 420 (07:00): at 23:30 (1410) the first test returns true, at 06:00 (360)
		// the second does, and at 12:00 (720) neither does.
		if (qh_start > qh_end) {
			//quiet hours at night
			if (now_time > qh_start && now_time < 1440) //minutes in a day
				return true;
			// This covers the part of a wrapped window after midnight, from 00:00 up to the end
			// bound.
			if (now_time < qh_start && now_time < qh_end)
				return true;
		} else if (qh_start < qh_end) {
			//quiet hours at day
			if (now_time > qh_start && now_time < qh_end)
				return true;
		}
		// Both bounds are exclusive, so a time exactly at start or end gives false. Equal bounds,
		// including both unset at 0, never count as quiet.
		return false;
	}
	
	public boolean isNotificationTextColorDefault() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("notification_text_color_default", true);
	}
	
	/**
	 * The stored int, white when unset, goes through ColorPickerPreference.convertToARGB, and that
	 * string is what callers get.
	 */
	public String getNotificationTextColor() {
		return ColorPickerPreference.convertToARGB(WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("notification_text_color", Color.WHITE));
	}
	
	public boolean getUseMyLocation() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("use_my_location", false);
	}
	
	/**
	 * commit() writes to disk on the calling thread before it returns, as in every setter here.
	 */
	public void setUseMyLocation(boolean useMyLocation) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putBoolean("use_my_location", useMyLocation).commit();
	}
	
	/**
	 * An unset provider reads as "foreca", so on a fresh install isForeca is true and the other
	 * three checks are false. A stored value matching none of the four names makes all four false.
	 */
	public boolean isForeca() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("weather_provider", "foreca").equalsIgnoreCase("foreca");
	}
	
	public boolean isAccuweather() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("weather_provider", "foreca").equalsIgnoreCase("accuweather");
	}
	
	public boolean isWunder() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("weather_provider", "foreca").equalsIgnoreCase("wunderground");
	}
	
	public boolean isMSN() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("weather_provider", "foreca").equalsIgnoreCase("msn");
	}
	
	/**
	 * The default is "citydb_foreca", so this is false until the Accuweather city database is
	 * chosen.
	 */
	public boolean isAccuweatherCityDB() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("citydb_provider", "citydb_foreca").equalsIgnoreCase("citydb_accuweather");
	}
	
	/**
	 * Returns the raw stored string with its case as stored, while the is* checks above ignore
	 * case.
	 */
	public String getWeatherProvider() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("weather_provider", "foreca");
	}
	
	/**
	 * Each unit getter returns an option key string, such as "temperature_units_c", that callers
	 * compare against, not a symbol.
	 */
	public String getTemperatureUnits() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("temperature_units", "temperature_units_c");
	}
	
	public String getVisibilityUnits() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("visibility_units", "visibility_units_m");
	}
	
	public String getWindSpeedUnits() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("wind_speed_units", "wind_speed_units_mps");
	}
	
	public String getPressureUnits() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("pressure_units", "pressure_units_mmhg");
	}
	
	public boolean isCheckForUpdatesEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("check_app_updates", true);
	}
			
	/**
	 * The interval is stored as a string and parsed here, so a non-numeric value throws
	 * NumberFormatException. It is treated as minutes and defaults to "60".
	 */
	public int getUpdateInterval() {
		return Integer.valueOf(WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("update_interval", "60"));
	}
	
	public long getUpdateIntervalInMillis() {
		// Multiplies in long arithmetic to get milliseconds, e.g. "60" gives 60 * 60 * 1000 =
		// 3,600,000.
		return Long.valueOf(WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("update_interval", "60")) * 60L * 1000L;
	}
	
	public boolean isAutoUpdateEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("update_autoupdate", true);
	}
	
	/**
	 * Epoch milliseconds of the last weather update, and 0 if none is stored yet. It is written by
	 * setLastUpdated.
	 */
	public long getLastUpdated() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getLong("weather_update_timestamp", 0);
	}
	
	public long getLastNotification() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getLong("notification_timestamp", 0);
	}
	
	public void setLastNotification(long timestamp) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putLong("notification_timestamp", timestamp).commit();
	}
	
	public void setLastUpdated(long timestamp) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putLong("weather_update_timestamp", timestamp).commit();
	}
	
	public String getDateFormat() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("date_format", "date_format_dmy");
	}

	/**
	 * The pattern uses the letters understood by android.text.format.DateFormat. Appending ""
	 * turns the returned CharSequence into a String.
	 */
	public String getFormattedDateTime(String format, long timestamp) {
		Date date = new Date(timestamp);
		return DateFormat.format(format, date) + "";
	}
	
	public String getFormattedLastUpdated(String format) {
		// With no update recorded, the timestamp 0 formats as the start of the epoch in local
		// time.
		Date date = new Date(WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getLong("weather_update_timestamp", 0));
		return DateFormat.format(format, date) + "";
	}
	
	/**
	 * By default updates run on any network, skip roaming, and do not wake the device.
	 */
	public boolean isOnlyWiFiUpdate() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("update_wifi_only", false);
	}
	
	public boolean isRoamingUpdate() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("update_roaming", false);
	}
	
	public boolean isWakeForUpdate() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("update_wake_device", false);
	}
	
	public boolean isShowNoNetToast() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("update_show_nonet_toast", true);
	}
	
	/**
	 * An unset type returns "temperature_symbol".
	 */
	public String getNotificationType() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("notification_type", "temperature_symbol");
	}
	
	public boolean isNotificationStatusBarEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("weather_notification_statusbar", true);
	}
	
	public boolean isNotificationHourlyView() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("notification_hourly_view", false);
	}

	public boolean isQuietHoursEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("quiet_hours_enabled", false);
	}
	
	public boolean isNotificationEnabled() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("weather_notification", true);
	}

	/**
	 * Returns 0 when no locations have been counted yet.
	 */
	public int getLocationsCount() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt(LOCATIONS_COUNT, 0);
	}
	
	public void setLocationsCount(int count) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putInt(LOCATIONS_COUNT, count).commit();
	}

	public boolean getTimeFormat12h() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("time_format_12h", false);
	}

	/**
	 * True when unset, or when the stored value equals "moon_phases_month" ignoring case. Any
	 * other value gives false.
	 */
	public boolean isMoonPhasesMonth() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("moon_phases", "moon_phases_month").equalsIgnoreCase("moon_phases_month");
	}
	
	/**
	 * When the set was never saved, getStringSet returns the default set, which holds all seven
	 * items, so every isShowMain check is true on a fresh install. A saved empty set makes all of
	 * them false.
	 */
	public boolean isShowMainAlarm() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_next_alarm");
	}
	
	public boolean isShowMainFeel() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_feel");
	}
	
	public boolean isShowMainHumid() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_humid");
	}
	
	public boolean isShowMainPress() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_press");
	}
	
	public boolean isShowMainSunrize() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_sunrize");
	}
	
	public boolean isShowMainVisib() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_visib");
	}
	
	public boolean isShowMainWind() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("main_custom_view_set", defMainView()).contains("main_wind");
	}
	
	/**
	 * Builds a new set on each call, holding the seven item names the isShowMain getters look for.
	 */
	private static HashSet<String> defMainView() {
		HashSet<String> dv = new HashSet<String>();
		dv.add("main_feel");
		dv.add("main_wind");
		dv.add("main_humid");
		dv.add("main_press");
		dv.add("main_visib");
		dv.add("main_sunrize");
		dv.add("main_next_alarm");
		return dv;
	}
	
	/**
	 * Same idea for the 4x2 widget. The names use the w42_ prefix and must match the strings
	 * tested by the 4x2 show getters.
	 */
	private static HashSet<String> defW42View() {
		HashSet<String> dv = new HashSet<String>();
		dv.add("w42_update_date");
		dv.add("w42_alarm");
		dv.add("w42_battery");
		dv.add("w42_feels_like");
		dv.add("w42_wind");
		dv.add("w42_humidity");
		dv.add("w42_low_high");
		return dv;
	}
	
	/**
	 * The 4x3 version, with w43_ names matched by the 4x3 show getters.
	 */
	private static HashSet<String> defW43View() {
		HashSet<String> dv = new HashSet<String>();
		dv.add("w43_update_date");
		dv.add("w43_alarm");
		dv.add("w43_battery");
		dv.add("w43_feels_like");
		dv.add("w43_wind");
		dv.add("w43_humidity");
		dv.add("w43_low_high");
		return dv;
	}

	/**
	 * Each 4x2 check reads widget_4x2_custom_view_set, so all seven items show until the user
	 * saves a set.
	 */
	public boolean isShowWidgetAlarm4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_alarm");
	}
	
	public boolean isShowWidgetBattery4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_battery");
	}
	
	public boolean isShowWidgetFeelsLike4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_feels_like");
	}
	
	public boolean isShowWidgetWind4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_wind");
	}
	
	public boolean isShowWidgetHumidity4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_humidity");
	}
	
	public boolean isShowWidgetLowHigh4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_low_high");
	}
	
	public boolean isShowWidgetUpdateDate4x2() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x2_custom_view_set", defW42View()).contains("w42_update_date");
	}
	
	/**
	 * Each 4x3 check reads its own set key, separate from the 4x2 set, so each widget size is
	 * configured apart.
	 */
	public boolean isShowWidgetAlarm4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_alarm");
	}
	
	public boolean isShowWidgetBattery4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_battery");
	}
	
	public boolean isShowWidgetFeelsLike4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_feels_like");
	}
	
	public boolean isShowWidgetWind4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_wind");
	}
	
	public boolean isShowWidgetHumidity4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_humidity");
	}
	
	public boolean isShowWidgetLowHigh4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_low_high");
	}
	
	public boolean isShowWidgetUpdateDate4x3() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getStringSet("widget_4x3_custom_view_set", defW43View()).contains("w43_update_date");
	}
	
	/**
	 * Returns the stored intent URI string, or "" when none has been saved.
	 */
	public String getClickClockIntent() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("clock_intent", "") + "";
	}
	
	/**
	 * Stores the URI string exactly as passed, and the getter above returns it unchanged.
	 */
	public void setClickClockIntent(String intentUri) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putString("clock_intent", intentUri).commit();
	}
	
	public String getClickDateIntent() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("date_intent", "") + "";
	}
	
	public void setClickDateIntent(String intentUri) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putString("date_intent", intentUri).commit();
	}
	
	public String getClickForecastIntent() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getString("forecast_intent", "") + "";
	}
	
	public void setClickForecastIntent(String intentUri) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putString("forecast_intent", intentUri).commit();
	}
	
	/**
	 * Set to true by setWeatherThemeId. Within this class only setWeatherThemeChanged(false)
	 * clears it.
	 */
	public boolean getWeatherThemeChanged() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("theme_weather_icons_changed", false);
	}
	
	public void setWeatherThemeChanged(boolean weather_theme_changed) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putBoolean("theme_weather_icons_changed", weather_theme_changed).commit();
	}
	
	/**
	 * The icon theme id defaults to 1 when never set.
	 */
	public long getWeatherThemeId() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getLong("theme_weather_icons", 1);
	}
	
	/**
	 * The id is committed before the flag is raised, so anything reacting to the flag reads the
	 * new id.
	 */
	public void setWeatherThemeId(long weather_theme_id) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putLong("theme_weather_icons", weather_theme_id).commit();
		setWeatherThemeChanged(true);
	}
	
	public boolean getBaseThemeChanged() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("theme_base_changed", false);
	}
	
	public void setBaseThemeChanged(boolean base_theme_changed) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putBoolean("theme_base_changed", base_theme_changed).commit();
	}
	
	/**
	 * Defaults to 1, like the icon theme id.
	 */
	public long getAnimationThemeId() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getLong("theme_animation", 1);
	}
	
	public int getMainTextColor() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt("main_screen_text_color", Color.WHITE);
	}

	/**
	 * Changing the animation theme raises the base theme flag, since there is no separate
	 * animation flag.
	 */
	public void setAnimationThemeId(long animation_theme_id) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putLong("theme_animation", animation_theme_id).commit();
		setBaseThemeChanged(true);
	}
	
	public boolean isShowWidgetLocalTime() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widgets_use_local_time", true);
	}
	
	/**
	 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its last
	 * intent without keeping a receiver registered.
	 */
	public float getBatteryLevel() {
		Intent batteryIntent = WeatherApp.getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

	    // Fall back to half charge when the battery extras are missing
	    if (level == -1 || scale == -1) {
	        return 50.0f;
	    }
	    // Casting to float before dividing keeps the fraction, e.g. level 3 with scale 4 gives
	    // 75.0, and level 45 with scale 100 gives 45.0.
	    return ((float)level / (float)scale) * 100.0f; 
	}

	public boolean isRemoveLeadingZero() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("widgets_clock_remove_leading_zero", false);
	}
	
	/**
	 * The key is per widget, e.g. widget 42 reads "widget_style_42". A widget never configured
	 * gets style 0.
	 */
	public int getWidgetStyleById(int widget_id) {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt(formatWidgetKey("widget_style_%d", widget_id), 0);
	}
	
	public int getWidgetThemeById(int widget_id) {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getInt(formatWidgetKey("widget_theme_%d", widget_id), 0);
	}
	
	/**
	 * The style comes first and the widget id second, the reverse of the getter's single argument.
	 */
	public void setWidgetStyleById(int style, int widget_id) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putInt(formatWidgetKey("widget_style_%d", widget_id), style).commit();
	}
	
	/**
	 * Writes under "widget_theme_<id>", the same key getWidgetThemeById reads.
	 */
	public void setWidgetThemeById(int theme, int widget_id) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putInt(formatWidgetKey("widget_theme_%d", widget_id), theme).commit();
	}
	
	/**
	 * Builds a per-widget key by substituting the int for %d, e.g. ("widget_style_%d", 42) gives
	 * "widget_style_42". The format must hold exactly one %d-compatible specifier.
	 */
	public String formatWidgetKey(String format, int widgetId) {
		return String.format(format, widgetId);
	}
		
	public boolean isMIUISupport() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("miui_support", false);
	}
	
	/**
	 * Defaults to true, while miui_support above defaults to false.
	 */
	public boolean isMIUIv5() {
		return WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).getBoolean("miui_v5", true);
	}
	
	/**
	 * Commits at once, like the other setters.
	 */
	public void setColorizeWeatherIcons(boolean colorize) {
		WeatherApp.getContext().getSharedPreferences("caltalio_weather", 0).edit().putBoolean("colorize_weather_icons", colorize).commit();
	}
}
