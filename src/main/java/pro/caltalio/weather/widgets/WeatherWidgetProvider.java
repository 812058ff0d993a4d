/*
 * Base for the app's widget providers, holding shared helpers and the code that builds click
 * actions and fills parts of a RemoteViews. initHelpers fills the helper fields lazily and must
 * run before any method that reads preferences or dataProvider. The PendingIntent builders open
 * the app at a location, send a change-city broadcast back to the given widget class, start a
 * forced update in WeatherUpdateService, or open a user-chosen intent URI with an alarm-clock or
 * calendar fallback. updateAlarm and updateBattery write the next alarm and battery level into the
 * views. buildWidgetInfo bundles a location with its current conditions and hourly list from
 * WeatherStore.
 */
package pro.caltalio.weather.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.TextRenderer;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.WeatherUpdateService;

public class WeatherWidgetProvider extends AppWidgetProvider{
	/**
	 * Every helper below starts null and is created by initHelpers. The click-intent methods that
	 * read preferences, and buildWidgetInfo and updateBattery, depend on that call having run.
	 */
	protected DateFormatter dateFormatter;
	protected WindFormatter windFormatter;
	protected TemperatureFormatter temperatureFormatter;
	protected WeatherIcons weatherIcons;
	protected Handler handler;

	protected Preferences preferences;
	protected TextRenderer textRenderer;
	protected WeatherStore dataProvider;

	protected PendingIntent getPowerUsageIntent(Context context)
	{
		return PendingIntent.getActivity(context, 0, new Intent("android.intent.action.POWER_USAGE_SUMMARY"), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Callers pass the widget's location index, which is both the extra and the request code.
	 * Extras take no part in PendingIntent matching, so sharing one code would make all widgets
	 * open the same location.
	 */
	protected PendingIntent getLocationIntent(Context context, int locationIndex)
	{
		Intent intent = new Intent();
		intent.setClass(context, ActivityWeatherRoot.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("locationIndex", locationIndex);
		return PendingIntent.getActivity(context, locationIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent getChangeCityIntent(Context context, int appWidgetId, Class<?> widgetClass)
	{
		Intent intent = new Intent();
		intent.setClass(context, widgetClass);
		intent.setAction("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY");
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The widget id is both the extra and the request code, so each widget gets its own
		// broadcast. With FLAG_UPDATE_CURRENT, a repeat call for the same id refreshes the extra
		// in place.
		return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Callers pass the widget's location index from its stored row, clamped below the list size,
	 * not the widget id. Conditions and forecasts are looked up by the location's name.
	 */
	protected ForecastBundle buildWidgetInfo(int locationIndex)
	{
		DailyForecast loc = this.dataProvider.getCities().get(locationIndex);

		// Both lists are keyed by the location's name, so two locations sharing a name would also
		// share conditions and forecasts.
		List<CurrentWeather> cond = this.dataProvider.getWeather(loc.getName());
		List<pro.caltalio.weather.model.DailyForecast> forecast = this.dataProvider.getHourly(loc.getName());

		return new ForecastBundle(loc, cond, forecast);
	}

	/**
	 * A helper is created only while it is still null, so repeated calls cost little and helpers
	 * already set, for example by a subclass, are kept. new Handler() binds to the calling
	 * thread's looper, so the first call must come from a thread that has one.
	 */
	protected void initHelpers()
	{
		if (this.temperatureFormatter == null)
			this.temperatureFormatter = new TemperatureFormatter();
		if (this.windFormatter == null)
			this.windFormatter = new WindFormatter();
		if (this.dateFormatter == null)
			this.dateFormatter = new DateFormatter();
		if (this.preferences == null)
			this.preferences = Preferences.getInstance();
		if (this.textRenderer == null)
			this.textRenderer = new TextRenderer();
		if (this.dataProvider == null)
			this.dataProvider = new WeatherStore(WeatherApp.getContext());
		if (this.weatherIcons == null)
			this.weatherIcons = new WeatherIcons();
		if (this.handler == null)
			this.handler = new Handler();
	}

	protected void updateAlarm(RemoteViews views) {
		String nextAlarm = getNextAlarmText();
		if (!TextUtils.isEmpty(nextAlarm)) {
			Spannable sp = new SpannableString(nextAlarm.toUpperCase(Locale.ENGLISH));
			// In 12-hour format the last two characters, the AM/PM marker, are drawn at half size.
			// For example, "7:30 am" shows as "7:30 AM" with "AM" small.
			if (!DateFormat.is24HourFormat(WeatherApp.getContext()))
				sp.setSpan(new RelativeSizeSpan(0.5F), nextAlarm.length() - 2, nextAlarm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			views.setTextViewText(R.id.widget_alarm, sp);
			views.setViewVisibility(R.id.widget_alarm, View.VISIBLE);
			views.setViewVisibility(R.id.img_alarm, View.VISIBLE);
		} else {
			// Without an alarm, the text and its icon are both GONE, so they take no space in the
			// layout.
			views.setViewVisibility(R.id.widget_alarm, View.GONE);
			views.setViewVisibility(R.id.img_alarm, View.GONE);
		}
	}

	protected PendingIntent getForceUpdateIntent(Context context) {
		Intent intent = new Intent(context, WeatherUpdateService.class);
		intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	protected PendingIntent getForecastClickIntent(Context context, int locationIndex) {
		Intent fallBack = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER").setComponent(WidgetUtils.findAlarmClock());

		PendingIntent pendingIntent = null;
		try
		{
			String str = this.preferences.getClickForecastIntent();
			// An empty preference means open the app at this widget's location. Otherwise the
			// preference is an intent URI, and a URI that fails to parse also falls back to the
			// location intent.
			if (str.length() == 0) {
				pendingIntent = getLocationIntent(context, locationIndex);
			} else {
				Intent intent = Intent.parseUri(str, 0);
				// Request code 0 with no flags means an existing PendingIntent for an equal intent
				// is returned unchanged, keeping its old extras.
				pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			pendingIntent = getLocationIntent(context, locationIndex);
		}
		return pendingIntent;
	}

	protected String getNextAlarmText()
	{
		String nextAlarm = Settings.System.getString(WeatherApp.getContext().getContentResolver(),
				Settings.System.NEXT_ALARM_FORMATTED);
		// Null and empty both come back as null, so callers only need to test one case.
		return (nextAlarm == null) || (TextUtils.isEmpty(nextAlarm)) ? null : nextAlarm;
	}

	protected void updateBattery(RemoteViews views)
	{
		// Each band of ten picks one icon; for example, 57 falls in 50 to 59 and shows
		// widget_battery5. Below 10 or above 100, no branch matches and the icon keeps whatever it
		// showed before.
		int percent = (int)this.preferences.getBatteryLevel();

		if ((percent >= 10) && (percent < 20))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery1);
		else if ((percent >= 20) && (percent < 30))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery2);
		else if ((percent >= 30) && (percent < 40))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery3);
		else if ((percent >= 40) && (percent < 50))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery4);
		else if ((percent >= 50) && (percent < 60))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery5);
		else if ((percent >= 60) && (percent < 70))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery6);
		else if ((percent >= 70) && (percent < 80))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery7);
		else if ((percent >= 80) && (percent < 90))
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery8);
		else if ((percent >= 90) && (percent <= 100)){
			views.setImageViewResource(R.id.img_battery, R.drawable.widget_battery9);
		}
		// The percentage text is set on every call, even when no icon band matched.
		views.setTextViewText(R.id.widget_battery, String.valueOf(percent) + "%");
	}

	protected PendingIntent getClockClickIntent(Context context) {
		Intent intent = null;

		Intent fallBack = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
		fallBack.setComponent(WidgetUtils.findAlarmClock());

		// The fallback stays in place when the preference is empty or its URI fails to parse.
		intent = fallBack;
		try
		{
			String str = this.preferences.getClickClockIntent();
			if (str.length() > 0) {
				intent = Intent.parseUri(str, 0);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// With flags 0, a PendingIntent already registered for an equal intent and request code 0
		// is reused as is.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	protected PendingIntent getDateClickIntent(Context context) {
		Intent intent = null;

		Intent fallBack = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
		fallBack.setComponent(WidgetUtils.findCalendar());

		intent = fallBack;
		try
		{
			String str = this.preferences.getClickDateIntent();
			if (str.length() > 0) {
				intent = Intent.parseUri(str, 0);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Follows the same steps as getClockClickIntent, but the fallback opens the calendar.
		return PendingIntent.getActivity(context, 0, intent, 0);
	}
}
