/*
 * Renders a 4x1 home-screen weather widget that shows the current conditions of one stored
 * location and five forecast slots. Depending on a preference, the slots hold either days or
 * hours. Update broadcasts, clock changes and screen unlocks are posted to the inherited handler,
 * which calls updateAllWidgets, and that passes every widget id of this provider to updateWidgets.
 * For each widget, updateWidgets reads or creates the stored record to pick a city index, fills
 * the views from buildWidgetInfo and pushes them, or draws a no-data state when no locations
 * exist. A change-city tap advances the stored index and redraws, and the cityIndex and
 * remoteViews fields carry state from updateWidgets into the helpers it calls.
 */
package pro.caltalio.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.helpers.WeatherIcons.ForecastType;
import pro.caltalio.weather.helpers.WidgetUtils;

public class WeatherWidget4x1w extends WeatherWidgetProvider {

	/**
	 * Released by recycleBitmaps at the start of each updateWidgets call.
	 */
	private Bitmap iconBitmap1, iconBitmap2, iconBitmap3;
	/**
	 * Index of the location the current widget shows. updateWidgets sets it for each widget before
	 * setClickIntents reads it to build the location intents. In the no-locations branch it keeps
	 * the value from the previous widget or call.
	 */
	private int cityIndex = 0;
	/**
	 * Rebuilt on each updateWidgets call and reused for every widget id in that call, so a setting
	 * made for one widget stays for the next unless it is overwritten.
	 */
	private RemoteViews remoteViews = null;
		
	/**
	 * For each id, chooses the city index from the widget's stored record, or inserts a record
	 * with index 0, then writes every view and pushes the result with updateAppWidget. Exceptions
	 * are not caught here; both callers wrap the call.
	 */
	private void updateWidgets(final Context context, final int[] appWidgetIds, final AppWidgetManager appWidgetManager) {
		recycleBitmaps();
		initHelpers();
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_w);
		// Colors are applied once before the loop, so they hold for every widget in this batch.
		setTextColors(remoteViews, preferences.getWidgetTextColor4x1w());
		for (int appWidgetId : appWidgetIds) {
			// With no stored locations the else branch draws the no-data state instead.
			if (preferences.getLocationsCount() > 0) {
				ForecastDetails appWidget = dataProvider.getAppWidget(appWidgetId);
				if (appWidget != null) {
					// The stored record keeps this widget's city index in its cityIndex field. If
					// locations were removed since it was saved, the index is clamped to the last
					// one and saved back. For example, with 3 locations a stored 4 becomes 2.
					cityIndex = appWidget.getCityIndex();
					if (cityIndex > preferences.getLocationsCount() - 1) {
						cityIndex = preferences.getLocationsCount() - 1;
						appWidget.setCityIndex(cityIndex);
						dataProvider.updateAppWidget(appWidget);
					}
				} else {
					// A widget with no record yet shows the first location, and a record is
					// inserted so later taps and updates find it.
					cityIndex = 0;
					appWidget = new ForecastDetails();
					appWidget.setCityIndex(0);
					appWidget.setWidgetId(appWidgetId);
					dataProvider.insertAppWidget(appWidget);
				}
				// Index 0 of days is the current conditions and indexes 1 to 5 fill the
				// five day slots. The hours list must hold at least 5 entries. Shorter lists throw
				// here, and onUpdate or updateAllWidgets catch the exception before the widget is
				// pushed.
				ForecastBundle bundle = buildWidgetInfo(cityIndex);
				DailyForecast city = bundle.getCity();
				List<CurrentWeather> days = bundle.getWeather();
				List<pro.caltalio.weather.model.DailyForecast> hours = bundle.getHourly();
				CurrentWeather today = days.get(0);
				remoteViews.setImageViewUri(R.id.img_icon_today, weatherIcons.getIconUri(today.getConditionIcon(), city, ForecastType.CURRENT, null));
				remoteViews.setTextViewText(R.id.widget_city, today.getLocation());
				// The current temperature comes from the current field of the formatted info, so
				// 18 becomes 18°.
				String temp = temperatureFormatter.toTemperatureInfo(today).current + "°";
				remoteViews.setTextViewText(R.id.widget_temp, temp);
				remoteViews.setViewVisibility(R.id.widget_temp, View.VISIBLE);
				String cond = today.getCondition();
				remoteViews.setTextViewText(R.id.widget_cond, cond);
				// 12-hour labels use h:mma, giving text such as 3:00PM; otherwise k:mm is used.
				String timeFormat = preferences.getTimeFormat12h() ? "h:mma" : "k:mm";
				
				// Day names use the short weekday pattern EE. days must hold at least 6 entries,
				// since index 5 is read here even when the hourly view is chosen.
				String day_1 = dateFormatter.formatWithPattern("EE", days.get(1).getDate());
				String day_2 = dateFormatter.formatWithPattern("EE", days.get(2).getDate());
				String day_3 = dateFormatter.formatWithPattern("EE", days.get(3).getDate());
				String day_4 = dateFormatter.formatWithPattern("EE", days.get(4).getDate());
				String day_5 = dateFormatter.formatWithPattern("EE", days.get(5).getDate());
				
				// Both the daily and the hourly texts are built before the preference is checked,
				// so both lists are read whichever view is shown.
				String min_1 = temperatureFormatter.toTemperatureInfo(days.get(1)).low + "°";
				String max_1 = temperatureFormatter.toTemperatureInfo(days.get(1)).high + "°";
				String min_2 = temperatureFormatter.toTemperatureInfo(days.get(2)).low + "°";
				String max_2 = temperatureFormatter.toTemperatureInfo(days.get(2)).high + "°";
				String min_3 = temperatureFormatter.toTemperatureInfo(days.get(3)).low + "°";
				String max_3 = temperatureFormatter.toTemperatureInfo(days.get(3)).high + "°";
				String min_4 = temperatureFormatter.toTemperatureInfo(days.get(4)).low + "°";
				String max_4 = temperatureFormatter.toTemperatureInfo(days.get(4)).high + "°";
				String min_5 = temperatureFormatter.toTemperatureInfo(days.get(5)).low + "°";
				String max_5 = temperatureFormatter.toTemperatureInfo(days.get(5)).high + "°";
				
				String hour_1 = dateFormatter.formatWithPattern(timeFormat, hours.get(0).getDate());
				String hour_2 = dateFormatter.formatWithPattern(timeFormat, hours.get(1).getDate());
				String hour_3 = dateFormatter.formatWithPattern(timeFormat, hours.get(2).getDate());
				String hour_4 = dateFormatter.formatWithPattern(timeFormat, hours.get(3).getDate());
				String hour_5 = dateFormatter.formatWithPattern(timeFormat, hours.get(4).getDate());
				
				String hTemp_1 = temperatureFormatter.formatTemperature(hours.get(0)) + "°";
				String hTemp_2 = temperatureFormatter.formatTemperature(hours.get(1)) + "°";
				String hTemp_3 = temperatureFormatter.formatTemperature(hours.get(2)) + "°";
				String hTemp_4 = temperatureFormatter.formatTemperature(hours.get(3)) + "°";
				String hTemp_5 = temperatureFormatter.formatTemperature(hours.get(4)) + "°";
							
				// The hourly view puts times in the day labels and a single temperature in each
				// low/high label.
				if (preferences.isWidgetHourlyView4x1w()) {
					remoteViews.setTextViewText(R.id.widget_day_1, hour_1);
					remoteViews.setTextViewText(R.id.widget_day_2, hour_2);
					remoteViews.setTextViewText(R.id.widget_day_3, hour_3);
					remoteViews.setTextViewText(R.id.widget_day_4, hour_4);
					remoteViews.setTextViewText(R.id.widget_day_5, hour_5);
					remoteViews.setTextViewText(R.id.widget_low_hi_1, hTemp_1);
					remoteViews.setTextViewText(R.id.widget_low_hi_2, hTemp_2);
					remoteViews.setTextViewText(R.id.widget_low_hi_3, hTemp_3);
					remoteViews.setTextViewText(R.id.widget_low_hi_4, hTemp_4);
					remoteViews.setTextViewText(R.id.widget_low_hi_5, hTemp_5);
					// In hourly mode, getDate() supplies the timestamp text parsed with
					// "yyyy-MM-dd k:mm:ss" so the icon can be chosen for that time of day.
					// getConditionIcon() supplies the condition code.
					remoteViews.setImageViewUri(R.id.img_icon_1, weatherIcons.getIconUri(hours.get(0).getConditionIcon(), city, ForecastType.HOURLY, dateFormatter.parseDate(hours.get(0).getDate(), "yyyy-MM-dd k:mm:ss")));
					remoteViews.setImageViewUri(R.id.img_icon_2, weatherIcons.getIconUri(hours.get(1).getConditionIcon(), city, ForecastType.HOURLY, dateFormatter.parseDate(hours.get(1).getDate(), "yyyy-MM-dd k:mm:ss")));
					remoteViews.setImageViewUri(R.id.img_icon_3, weatherIcons.getIconUri(hours.get(2).getConditionIcon(), city, ForecastType.HOURLY, dateFormatter.parseDate(hours.get(2).getDate(), "yyyy-MM-dd k:mm:ss")));
					remoteViews.setImageViewUri(R.id.img_icon_4, weatherIcons.getIconUri(hours.get(3).getConditionIcon(), city, ForecastType.HOURLY, dateFormatter.parseDate(hours.get(3).getDate(), "yyyy-MM-dd k:mm:ss")));
					remoteViews.setImageViewUri(R.id.img_icon_5, weatherIcons.getIconUri(hours.get(4).getConditionIcon(), city, ForecastType.HOURLY, dateFormatter.parseDate(hours.get(4).getDate(), "yyyy-MM-dd k:mm:ss")));
				} else {
					remoteViews.setTextViewText(R.id.widget_day_1, day_1);
					remoteViews.setTextViewText(R.id.widget_day_2, day_2);
					remoteViews.setTextViewText(R.id.widget_day_3, day_3);
					remoteViews.setTextViewText(R.id.widget_day_4, day_4);
					remoteViews.setTextViewText(R.id.widget_day_5, day_5);
					// Daily slots show the low, then the high, joined by a slash, so 12° and 20°
					// give 12°/20°.
					remoteViews.setTextViewText(R.id.widget_low_hi_1, min_1 + "/" + max_1);
					remoteViews.setTextViewText(R.id.widget_low_hi_2, min_2 + "/" + max_2);
					remoteViews.setTextViewText(R.id.widget_low_hi_3, min_3 + "/" + max_3);
					remoteViews.setTextViewText(R.id.widget_low_hi_4, min_4 + "/" + max_4);
					remoteViews.setTextViewText(R.id.widget_low_hi_5, min_5 + "/" + max_5);
					// Daily icons get a null date, unlike the hourly branch, which passes the
					// parsed time.
					remoteViews.setImageViewUri(R.id.img_icon_1, weatherIcons.getIconUri(days.get(1).getConditionIcon(), city, ForecastType.DAYLY, null));
					remoteViews.setImageViewUri(R.id.img_icon_2, weatherIcons.getIconUri(days.get(2).getConditionIcon(), city, ForecastType.DAYLY, null));
					remoteViews.setImageViewUri(R.id.img_icon_3, weatherIcons.getIconUri(days.get(3).getConditionIcon(), city, ForecastType.DAYLY, null));
					remoteViews.setImageViewUri(R.id.img_icon_4, weatherIcons.getIconUri(days.get(4).getConditionIcon(), city, ForecastType.DAYLY, null));
					remoteViews.setImageViewUri(R.id.img_icon_5, weatherIcons.getIconUri(days.get(5).getConditionIcon(), city, ForecastType.DAYLY, null));
				}
				// The labels are set VISIBLE again because showNoData sets the day labels GONE,
				// and that state would otherwise stay on the shared RemoteViews.
				remoteViews.setViewVisibility(R.id.widget_day_1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_day_2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_day_3, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_day_4, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_day_5, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_low_hi_1, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_low_hi_2, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_low_hi_3, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_low_hi_4, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.widget_low_hi_5, View.VISIBLE);
				// The clock text uses the location's time zone id from the current conditions.
				// setDateText applies it only when the local-time preference is on.
				setDateText(remoteViews, today.getTimeZone());
				// Must follow the choice of cityIndex above, since setClickIntents reads that
				// field.
				setClickIntents(context, remoteViews, appWidgetId);
				setBackground(remoteViews);
				
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			} else {
				// Without locations there is no location time zone, so the device default id is
				// passed.
				setDateText(remoteViews, TimeZone.getDefault().getID());
				setBackground(remoteViews);
				showNoData(remoteViews);
				setClickIntents(context, remoteViews, appWidgetId);
				appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
			}
		}
	}

	/**
	 * Applies one color to all fourteen text views. When the white icon theme is active, the same
	 * color also tints the six icons through setColorFilter; otherwise the icons keep their own
	 * colors.
	 */
	private void setTextColors(RemoteViews remoteViews, int color) {
		remoteViews.setTextColor(R.id.widget_city, color);
		remoteViews.setTextColor(R.id.widget_temp, color);
		remoteViews.setTextColor(R.id.widget_cond, color);
		remoteViews.setTextColor(R.id.widget_date, color);
		remoteViews.setTextColor(R.id.widget_day_1, color);
		remoteViews.setTextColor(R.id.widget_day_2, color);
		remoteViews.setTextColor(R.id.widget_day_3, color);
		remoteViews.setTextColor(R.id.widget_day_4, color);
		remoteViews.setTextColor(R.id.widget_day_5, color);
		remoteViews.setTextColor(R.id.widget_low_hi_1, color);
		remoteViews.setTextColor(R.id.widget_low_hi_2, color);
		remoteViews.setTextColor(R.id.widget_low_hi_3, color);
		remoteViews.setTextColor(R.id.widget_low_hi_4, color);
		remoteViews.setTextColor(R.id.widget_low_hi_5, color);
		if (WidgetUtils.isWhiteIconsThemeActive()) {
			remoteViews.setInt(R.id.img_icon_today, "setColorFilter", color);
			remoteViews.setInt(R.id.img_icon_1, "setColorFilter", color);
			remoteViews.setInt(R.id.img_icon_2, "setColorFilter", color);
			remoteViews.setInt(R.id.img_icon_3, "setColorFilter", color);
			remoteViews.setInt(R.id.img_icon_4, "setColorFilter", color);
			remoteViews.setInt(R.id.img_icon_5, "setColorFilter", color);
		}
	}
	
	/**
	 * Builds the date and clock line from the current time. With an English default locale it
	 * reads, for example, 5 MAR, TUE 9:07PM in 12-hour mode with leading zeros removed, or 5 MAR,
	 * TUE 21:07 in 24-hour mode.
	 */
	private void setDateText(RemoteViews remoteViews, String timeZoneId) {
        String datePattern = "d MMM";
        String pref = preferences.getDateFormat();
        // date_format_dmy adds the year after the month and date_format_mdy puts the month first.
        // Any other value keeps d MMM with no year.
        if (pref.equals("date_format_dmy")) {
        	datePattern = "d MMM yyyy";
        } else if (pref.equals("date_format_mdy")) {
        	datePattern = "MMM d yyyy";
        }

        SimpleDateFormat hourFormat24 = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat hourFormat12 = new SimpleDateFormat("hh", Locale.getDefault());
        // Single-letter patterns drop the leading zero, so nine o'clock prints as 9 rather than
        // 09.
        if (preferences.isRemoveLeadingZero()) {
            hourFormat24 = new SimpleDateFormat("H", Locale.getDefault());
            hourFormat12 = new SimpleDateFormat("h", Locale.getDefault());
        }
        // The marker uses Locale.US, so it is always AM or PM whatever the device language.
        SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Locale.US);
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.getDefault());

        // Each formatter gets the zone separately because each SimpleDateFormat carries its own;
        // with the preference off, they keep the device default zone. An unknown id makes
        // TimeZone.getTimeZone return GMT.
        if (preferences.isShowWidgetLocalTime()) {
            hourFormat24.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            hourFormat12.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            ampmFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            minuteFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            dayFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }

        // A single Calendar instant feeds every part, so the date, weekday and clock agree.
        Calendar c = Calendar.getInstance();
        String clockHour = preferences.getTimeFormat12h() ? hourFormat12.format(c.getTime()) : hourFormat24.format(c.getTime());
        // The marker is appended straight after the minutes with no space, and it is empty in
        // 24-hour mode.
        String clockAMPM = preferences.getTimeFormat12h() ? ampmFormat.format(c.getTime()) : "";
        String clockMinutes = minuteFormat.format(c.getTime());
        
        // Date and weekday are upper-cased with Locale.US rules.
        remoteViews.setTextViewText(R.id.widget_date, dateFormat.format(c.getTime()).toUpperCase(Locale.US) +
                ", " + dayFormat.format(c.getTime()).toUpperCase(Locale.US) + " " + clockHour + ":" + clockMinutes + clockAMPM);
	}
	
	/**
	 * Recycles the bitmaps in the order 2, 3, 1, then requests garbage collection. The first
	 * exception, such as one from a field that is still null, ends the sequence silently. The
	 * remaining bitmaps are then left as they are and System.gc is skipped.
	 */
	private void recycleBitmaps() {
		try {
			iconBitmap2.recycle();
			iconBitmap2 = null;
			iconBitmap3.recycle();
			iconBitmap3 = null;
			iconBitmap1.recycle();
			iconBitmap1 = null;
			System.gc();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Resource id 0 clears the background. INVISIBLE hides the separator but keeps its space, so
	 * the layout does not shift between the two modes.
	 */
	private void setBackground(RemoteViews remoteViews) {
		if (preferences.isWidgetTransparent4x1w()) {
			remoteViews.setInt(R.id.widget_layout, "setBackgroundResource", 0);
			remoteViews.setViewVisibility(R.id.separator_line, View.INVISIBLE);
		} else {
			remoteViews.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.widget_background);
			remoteViews.setViewVisibility(R.id.separator_line, View.VISIBLE);
		}
	}
	
	/**
	 * The days area opens the widget's location and the date opens the clock intent. The today
	 * icon opens the location only when exactly one location exists. With any other count, zero
	 * included, it sends the change-city intent for this widget id and class, which onReceive
	 * handles.
	 */
	private void setClickIntents(Context context, RemoteViews remoteViews, int appWidgetId) {
		remoteViews.setOnClickPendingIntent(R.id.widget_days_layout, getLocationIntent(context, cityIndex));
		remoteViews.setOnClickPendingIntent(R.id.widget_date, getClockClickIntent(context));
		int locationsCount = preferences.getLocationsCount();
		if (locationsCount == 1) {
			remoteViews.setOnClickPendingIntent(R.id.img_icon_today, getLocationIntent(context, cityIndex));
		} else {
			remoteViews.setOnClickPendingIntent(R.id.img_icon_today, getChangeCityIntent(context, appWidgetId,
					WeatherWidget4x1w.class));
		}
	}
	
	/**
	 * Shows the na icon, with no city, in every icon slot and replaces the texts with the no-data
	 * strings. The temperature and day labels are set GONE so they take no space, while the
	 * low/high labels stay and carry the no-data text.
	 */
	private void showNoData(RemoteViews remoteViews) {
		Resources res = WeatherApp.getInstance().getResources();
		remoteViews.setImageViewUri(R.id.img_icon_today, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setImageViewUri(R.id.img_icon_1, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setImageViewUri(R.id.img_icon_2, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setImageViewUri(R.id.img_icon_3, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setImageViewUri(R.id.img_icon_4, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setImageViewUri(R.id.img_icon_5, weatherIcons.getIconUri("na", null, ForecastType.DAYLY, null));
		remoteViews.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));
		remoteViews.setViewVisibility(R.id.widget_city, View.VISIBLE);
		remoteViews.setTextViewText(R.id.widget_cond, res.getString(R.string.weather_no_data));
		remoteViews.setViewVisibility(R.id.widget_temp, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_day_1, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_day_2, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_day_3, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_day_4, View.GONE);
		remoteViews.setViewVisibility(R.id.widget_day_5, View.GONE);
		remoteViews.setTextViewText(R.id.widget_low_hi_1, res.getString(R.string.weather_no_data));
		remoteViews.setTextViewText(R.id.widget_low_hi_2, res.getString(R.string.weather_no_data));
		remoteViews.setTextViewText(R.id.widget_low_hi_3, res.getString(R.string.weather_no_data));
		remoteViews.setTextViewText(R.id.widget_low_hi_4, res.getString(R.string.weather_no_data));
		remoteViews.setTextViewText(R.id.widget_low_hi_5, res.getString(R.string.weather_no_data));
	}
		
	/**
	 * Redraws every widget placed for this provider class. An empty id array skips the work. Any
	 * exception, including one from a short forecast list, is logged and dropped, so the posted
	 * task ends normally.
	 */
	private void updateAllWidgets(Context context) {
		try {
			ComponentName widget = new ComponentName(context, WeatherWidget4x1w.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = manager.getAppWidgetIds(widget);
			if (appWidgetIds.length != 0)
				updateWidgets(context, appWidgetIds, manager);
		} catch (Exception e) {
			Log.e("Widget update error", e.getMessage(), e);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Deletes the stored record of each removed widget. dataProvider is created here when it
		// is still null, since this path does not call initHelpers.
		for (int i = 0; i < appWidgetIds.length; i++) {
			int id = appWidgetIds[i];
			if (dataProvider == null) {
				dataProvider = new WeatherStore(context);
			}
			dataProvider.deleteAppWidget(id);
		}
		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		super.onReceive(context, intent);
		initHelpers();
		// A framework update, the app's own update action, a clock change and a screen unlock all
		// trigger a full redraw, which is posted to handler rather than run in place.
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				|| intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_UPDATE")
				|| intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
				|| intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			handler.post(new Runnable() {
				public void run() {
					updateAllWidgets(context);
				}
			});
		}
		
		// process change city click
		if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY") && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
			// hasExtra is checked above, so the default 0 is never used.
			final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			handler.post(new Runnable() {
				public void run() {
					ForecastDetails appWidget = dataProvider.getAppWidget(appWidgetId);
					int maxIndex = preferences.getLocationsCount();
					if (appWidget != null) {
						int index = appWidget.getCityIndex();
						// --maxIndex turns the count into the last valid index before the
						// comparison, so the index wraps to 0 after the last location. With 3
						// locations, 0 goes to 1, 1 goes to 2, and 2 goes back to 0; with one
						// location, any index becomes 0.
						if (index >= --maxIndex) {
							appWidget.setCityIndex(0);
						} else {
							appWidget.setCityIndex(++index);
						}
						dataProvider.updateAppWidget(appWidget);
					} else {
						// A widget without a record was shown with index 0 by updateWidgets, so
						// the first tap moves it to 1. The widgetId field holds the widget id used
						// by getAppWidget. With one location, the next render clamps 1 back to 0.
						appWidget = new ForecastDetails();
						appWidget.setCityIndex(1);
						appWidget.setWidgetId(appWidgetId);
						dataProvider.insertAppWidget(appWidget);
					}
					// All widgets are redrawn, not only the one tapped, so the new index shows at
					// once.
					updateAllWidgets(context);
				}
			});
		}

	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Exceptions from updateWidgets are swallowed, so super.onUpdate still runs.
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception e) {
			
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
