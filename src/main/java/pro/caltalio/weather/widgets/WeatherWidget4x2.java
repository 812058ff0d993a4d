/*
 * Draws a 4x2 home-screen weather widget that combines a clock and date, alarm and battery
 * indicators, and current conditions for one stored location per widget. Update, time-change,
 * user-present and a custom update broadcast each post a redraw to a handler, and the redraw looks
 * up every widget id of this provider. A change-city broadcast advances the widget's stored
 * location index and then redraws. Each widget id keeps a record in the data provider holding its
 * location index; the record is created on first draw and removed on delete. Each draw fills a
 * RemoteViews, applies the visibility preferences, binds click intents and pushes the result to
 * the AppWidgetManager.
 */
package pro.caltalio.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;

public class WeatherWidget4x2 extends WeatherWidgetProvider {

	/**
	 * Clock, date and AM/PM bitmaps from the latest draw, kept so recycleBitmaps can release them
	 * before the next draw.
	 */
	private Bitmap clockBitmap;
	private Bitmap dateBitmap;
	private Bitmap ampmBitmap;
	private RemoteViews views = null;
	/**
	 * Location index of the widget being drawn, set in updateWidgets and read later in the same
	 * loop pass by setClickIntents.
	 */
	private int locationIndex = 0;

	/**
	 * One RemoteViews is built per call and reused for every id in the loop, so text, visibility
	 * and bitmaps set for one widget carry into the next unless they are overwritten. Old bitmaps
	 * are released and helpers initialised before preferences and dataProvider are read.
	 */
	private void updateWidgets(Context context, int[] widgetIDs, AppWidgetManager appWidgetManager) {
		recycleBitmaps();

		initHelpers();

		views = new RemoteViews(context.getPackageName(), R.layout.widget_4x2);

		setTextColors(views, preferences.getWidgetTextColor4x2());

		for (int appWidgetId : widgetIDs) {
			if (preferences.getLocationsCount() > 0) {
				ForecastDetails appWidgetDetails = null;

				appWidgetDetails = dataProvider.getAppWidget(appWidgetId);

				if (appWidgetDetails != null) {
					locationIndex = appWidgetDetails.getCityIndex();
					// A stored index past the last location is clamped and written back. With 2
					// locations, a stored 3 becomes 1, so later draws and change-city steps start
					// from a valid index.
					if (locationIndex > preferences.getLocationsCount() - 1) {
						locationIndex = preferences.getLocationsCount() - 1;
						appWidgetDetails.setCityIndex(locationIndex);
						dataProvider.updateAppWidget(appWidgetDetails);
					}
				} else {
					// First sight of this widget id: a record is stored with index 0 and the id in
					// the widgetId field, and the widget is drawn with location 0.
					locationIndex = 0;
					appWidgetDetails = new ForecastDetails();
					appWidgetDetails.setCityIndex(0);
					appWidgetDetails.setWidgetId(appWidgetId);
					dataProvider.insertAppWidget(appWidgetDetails);
				}

				ForecastBundle bundle = buildWidgetInfo(locationIndex);
				DailyForecast city = bundle.getCity();
				// The first weather entry stands in for current conditions.
				CurrentWeather currentWeather = bundle.getWeather().get(0);

				views.setImageViewUri(R.id.img_weather,
						weatherIcons.getIconUri(currentWeather.getConditionIcon(),
								city, WeatherIcons.ForecastType.CURRENT, null));

				views.setTextViewText(R.id.widget_city, currentWeather.getLocation());

				// The GPS marker appears only when the city's GPS flag is 1.
				views.setViewVisibility(R.id.img_gps_loc, city.getGpsFlag() == 1 ? View.VISIBLE : View.GONE);

				// Each temperature field calls toTemperatureInfo again on the same weather object
				// and appends a degree sign to the chosen value.
				String temperature = temperatureFormatter.toTemperatureInfo(currentWeather).current + "\u00B0";
				views.setTextViewText(R.id.widget_temp, temperature);
				views.setViewVisibility(R.id.widget_temp, View.VISIBLE);

				String temperatureLow = temperatureFormatter.toTemperatureInfo(currentWeather).low + "\u00B0";
				String temperatureHigh = temperatureFormatter.toTemperatureInfo(currentWeather).high + "\u00B0";

				views.setTextViewText(R.id.widget_low_high, temperatureLow + "/" + temperatureHigh);

				String cond = currentWeather.getCondition();
				views.setTextViewText(R.id.widget_cond, cond);

				views.setTextViewText(R.id.widget_feels_like, context.getResources().getString(R.string.weather_feel) +
						temperatureFormatter.toTemperatureInfo(currentWeather).feelsLike + "\u00B0");

				// android.text.format.DateFormat reads "k" as the 0–23 hour, so five past midnight
				// reads 0:05 in 24-hour mode, and 12:05AM in 12-hour mode.
				String widgetTimeFormat = (preferences.getTimeFormat12h()) ? "h:mma" : "k:mm";
				views.setTextViewText(R.id.widget_update_date,
						preferences.getFormattedDateTime(widgetTimeFormat, currentWeather.getUpdateTimestamp()));

				views.setTextViewText(R.id.widget_humidity, context.getResources().getString(R.string.weather_humidity) +
						currentWeather.getHumidity() + "%");

				// Index 0 holds the speed and index 1 its unit. They are joined with no space
				// after the translated direction and a comma.
				String[] windSpeeds = windFormatter.getWindSpeedWithUnits(currentWeather);
				String windSpeed = windSpeeds[0];
				String windSpeedUnit = windSpeeds[1];

				views.setTextViewText(R.id.widget_wind,
						context.getResources().getString(R.string.weather_wind) +
								windFormatter.translateWindDirection(currentWeather.getWindDirection()) +
								", " + windSpeed + windSpeedUnit);

				// The weather's time zone id only takes effect when the local-time preference is
				// on.
				updateClockAndDate(views, currentWeather.getTimeZone());
				updateAlarm(views);
				updateBattery(views);

				// Refresh controls are shown and the progress bar hidden here, but applyVisibility
				// may still hide layout_refresh when the update date is turned off.
				views.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
				views.setViewVisibility(R.id.img_refresh, View.VISIBLE);
				views.setViewVisibility(R.id.progress_bar, View.INVISIBLE);

				// Runs after locationIndex is resolved above, because the location and forecast
				// intents read that field.
				setClickIntents(context, views, appWidgetId);

				applyVisibility(views);

				appWidgetManager.updateAppWidget(appWidgetId, views);
			} else {
				// With no locations the clock uses the device zone. showNoCityState runs after
				// applyVisibility, so its GONE and INVISIBLE settings override the
				// preference-driven ones.
				updateClockAndDate(views, TimeZone.getDefault().getID());
				updateAlarm(views);
				updateBattery(views);
				applyVisibility(views);
				showNoCityState(views);
				setClickIntents(context, views, appWidgetId);
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	/**
	 * Applies one color to every text view and tints the image views through setColorFilter. The
	 * weather icon is tinted only when the white-icons theme is active; otherwise it keeps its own
	 * colors.
	 */
	private void setTextColors(RemoteViews views, int color) {
		views.setTextColor(R.id.widget_city, color);
		views.setTextColor(R.id.widget_battery, color);
		views.setTextColor(R.id.widget_alarm, color);
		views.setTextColor(R.id.widget_humidity, color);
		views.setTextColor(R.id.widget_wind, color);
		views.setTextColor(R.id.widget_temp, color);
		views.setTextColor(R.id.widget_feels_like, color);
		views.setTextColor(R.id.widget_cond, color);
		views.setTextColor(R.id.widget_low_high, color);
		views.setTextColor(R.id.widget_update_date, color);
		views.setInt(R.id.img_date, "setColorFilter", color);
		views.setInt(R.id.img_clock, "setColorFilter", color);
		views.setInt(R.id.img_ampm, "setColorFilter", color);
		views.setInt(R.id.img_alarm, "setColorFilter", color);
		views.setInt(R.id.img_battery, "setColorFilter", color);
		views.setInt(R.id.img_gps_loc, "setColorFilter", color);
		views.setInt(R.id.img_refresh, "setColorFilter", color);
		if (WidgetUtils.isWhiteIconsThemeActive()) {
			views.setInt(R.id.img_weather, "setColorFilter", color);
		}
	}

	/**
	 * Formats the current instant into hour, minute, AM/PM, date and weekday strings, then renders
	 * them to bitmaps in the 4x2 widget font.
	 */
	private void updateClockAndDate(RemoteViews views, String timeZoneID) {
		String dateFormat = "d MMM";

		// date_format_dmy gives "d MMM yyyy" and date_format_mdy gives "MMM d yyyy"; any other
		// value keeps "d MMM" with no year.
		String sDateFormat = preferences.getDateFormat();
		if (sDateFormat.equals("date_format_dmy"))
			dateFormat = "d MMM yyyy";
		else if (sDateFormat.equals("date_format_mdy"))
			dateFormat = "MMM d yyyy";

		SimpleDateFormat sdf24 = new SimpleDateFormat("HH", Locale.getDefault());
		SimpleDateFormat sdf12 = new SimpleDateFormat("hh", Locale.getDefault());

		// At 14:07 the padded formats give "14" and "02". With leading zeros removed, the 12-hour
		// hour becomes "2"; at 09:30 the 24-hour hour becomes "9".
		if (preferences.isRemoveLeadingZero()) {
			sdf24 = new SimpleDateFormat("H", Locale.getDefault());
			sdf12 = new SimpleDateFormat("h", Locale.getDefault());
		}

		// Locale.US fixes the marker to AM or PM whatever the device language, while the other
		// formatters follow the default locale.
		SimpleDateFormat sdfAMPM = new SimpleDateFormat("a", Locale.US);
		SimpleDateFormat sdfMIN = new SimpleDateFormat("mm", Locale.getDefault());
		SimpleDateFormat sdfDATE = new SimpleDateFormat(dateFormat, Locale.getDefault());
		SimpleDateFormat sdfDAY = new SimpleDateFormat("EE", Locale.getDefault());

		// Without this preference the formatters keep the device default zone.
		if (preferences.isShowWidgetLocalTime()) {
			sdf24.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			sdf12.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			sdfAMPM.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			sdfMIN.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			sdfDATE.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			sdfDAY.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		}

		Calendar cal = Calendar.getInstance();

		String hour24 = sdf24.format(cal.getTime());
		String hour12 = sdf12.format(cal.getTime());
		String ampm = (preferences.getTimeFormat12h()) ? sdfAMPM.format(cal.getTime()) : "";
		String min = sdfMIN.format(cal.getTime());

		// Date and weekday are upper-cased with Locale.US casing rules.
		String clockDate = sdfDATE.format(cal.getTime()).toUpperCase(Locale.US);
		String clockDay = sdfDAY.format(cal.getTime()).toUpperCase(Locale.US);

		String widgetFont = preferences.getWidgetFont4x2();

		// At 14:07 the 12-hour clock renders "02:07", or "2:07" without leading zeros, with "PM"
		// in a separate bitmap. The 24-hour clock renders "14:07" and hides the AM/PM view.
		clockBitmap = textRenderer.renderText(
				(preferences.getTimeFormat12h() ? hour12 : hour24) + ":" + min,
				widgetFont, Color.WHITE, Color.BLACK, 45, false);
		views.setImageViewBitmap(R.id.img_clock, clockBitmap);

		if (preferences.getTimeFormat12h()) {
			ampmBitmap = textRenderer.renderText(ampm, widgetFont, Color.WHITE, Color.BLACK, 22, false);
			views.setViewVisibility(R.id.img_ampm, View.VISIBLE);
			views.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
		} else {
			views.setViewVisibility(R.id.img_ampm, View.GONE);
		}

		dateBitmap = textRenderer.renderText(clockDate + ", " + clockDay,
				widgetFont, Color.WHITE, Color.BLACK, 24, false);
		views.setImageViewBitmap(R.id.img_date, dateBitmap);
	}

	/**
	 * Before the first draw all three fields are null. The first null field throws, the empty
	 * catch absorbs it, and no field after it is recycled on that call.
	 */
	private void recycleBitmaps() {
		try {
			clockBitmap.recycle();
			clockBitmap = null;
			dateBitmap.recycle();
			dateBitmap = null;
			ampmBitmap.recycle();
			ampmBitmap = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Order matters here. The transparent branch first makes both dividers INVISIBLE, then the
	 * update-date and battery branches overwrite divider2 and divider. A transparent widget with
	 * battery shown ends with divider GONE, and so does an opaque one with battery hidden.
	 */
	private void applyVisibility(RemoteViews views) {
		if (preferences.isWidgetTransparent4x2()) {
			// Passing resource id 0 clears the background, leaving the widget transparent.
			views.setInt(R.id.widget_layout, "setBackgroundResource", 0);
			views.setViewVisibility(R.id.divider, View.INVISIBLE);
			views.setViewVisibility(R.id.divider2, View.INVISIBLE);
			views.setViewVisibility(R.id.separator_line, View.INVISIBLE);
			views.setViewVisibility(R.id.separator_line_2, View.INVISIBLE);
		} else {
			views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.widget_background);
			views.setViewVisibility(R.id.divider, View.VISIBLE);
			views.setViewVisibility(R.id.divider2, View.VISIBLE);
			views.setViewVisibility(R.id.separator_line, View.VISIBLE);
			views.setViewVisibility(R.id.separator_line_2, View.VISIBLE);
		}

		views.setViewVisibility(R.id.widget_alarm_layout, preferences.isShowWidgetAlarm4x2() ?
				View.VISIBLE : View.GONE);

		if (preferences.isShowWidgetUpdateDate4x2()) {
			views.setViewVisibility(R.id.widget_update_date, View.VISIBLE);
			views.setViewVisibility(R.id.divider2, preferences.isWidgetTransparent4x2() ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.widget_update_date, View.GONE);
			views.setViewVisibility(R.id.divider2, View.GONE);
			views.setViewVisibility(R.id.layout_refresh, View.GONE);
		}

		if (preferences.isShowWidgetBattery4x2()) {
			views.setViewVisibility(R.id.widget_battery_layout, View.VISIBLE);
			views.setViewVisibility(R.id.divider, preferences.isWidgetTransparent4x2() ? View.GONE : View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.widget_battery_layout, View.GONE);
			views.setViewVisibility(R.id.divider, View.GONE);
		}

		views.setViewVisibility(R.id.widget_feels_like, preferences.isShowWidgetFeelsLike4x2() ?
				View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.widget_wind, preferences.isShowWidgetWind4x2() ?
				View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.widget_humidity, preferences.isShowWidgetHumidity4x2() ?
				View.VISIBLE : View.GONE);
		views.setViewVisibility(R.id.widget_low_high, preferences.isShowWidgetLowHigh4x2() ?
				View.VISIBLE : View.GONE);
	}

	/**
	 * Shows the "na" icon with no city, plus the no-city and no-data strings. Temperature, wind,
	 * humidity, feels-like, update date and GPS marker are hidden. Low/high is set INVISIBLE, so
	 * it keeps its space in the layout.
	 */
	private void showNoCityState(RemoteViews views) {
		Resources res = WeatherApp.getInstance().getResources();

		views.setImageViewUri(R.id.img_weather, weatherIcons.getIconUri("na",
						null,
						WeatherIcons.ForecastType.DAYLY, null));

		views.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));
		views.setViewVisibility(R.id.widget_city, View.VISIBLE);
		views.setTextViewText(R.id.widget_cond, res.getString(R.string.weather_no_data));
		views.setViewVisibility(R.id.widget_update_date, View.GONE);
		views.setViewVisibility(R.id.divider2, View.GONE);
		views.setViewVisibility(R.id.layout_refresh, View.GONE);
		views.setViewVisibility(R.id.widget_low_high, View.INVISIBLE);
		views.setViewVisibility(R.id.img_gps_loc, View.GONE);
		views.setViewVisibility(R.id.widget_feels_like, View.GONE);
		views.setViewVisibility(R.id.widget_temp, View.GONE);
		views.setViewVisibility(R.id.widget_wind, View.GONE);
		views.setViewVisibility(R.id.widget_humidity, View.GONE);
	}

	/**
	 * Binds tap targets for the weather areas, date, clock parts, forecast, refresh and battery.
	 */
	private void setClickIntents(Context context, RemoteViews views, int appWidgetId) {
		views.setOnClickPendingIntent(R.id.widget_mid_layout, getLocationIntent(context, locationIndex));
		views.setOnClickPendingIntent(R.id.widget_weather_layout, getLocationIntent(context, locationIndex));
		views.setOnClickPendingIntent(R.id.img_date, getDateClickIntent(context));
		views.setOnClickPendingIntent(R.id.widget_alarm, getClockClickIntent(context));
		views.setOnClickPendingIntent(R.id.img_clock, getClockClickIntent(context));
		views.setOnClickPendingIntent(R.id.img_ampm, getClockClickIntent(context));
		views.setOnClickPendingIntent(R.id.widget_forecast, getForecastClickIntent(context, locationIndex));
		views.setOnClickPendingIntent(R.id.layout_refresh, getForceUpdateIntent(context));
		views.setOnClickPendingIntent(R.id.widget_battery_layout, getPowerUsageIntent(context));
		// With exactly one location the city label opens that location. Otherwise, including with
		// zero locations, it sends the change-city intent for this widget id, which onReceive
		// handles.
		if (preferences.getLocationsCount() == 1) {
			views.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, locationIndex));
		} else {
			views.setOnClickPendingIntent(R.id.widget_city, getChangeCityIntent(context, appWidgetId, WeatherWidget4x2.class));
		}
	}

	/**
	 * Redraws every widget id of this provider. It returns early when none are placed and logs any
	 * exception so a failed draw does not escape the caller.
	 */
	private void refreshWidgets(Context context) {
		try {
			ComponentName widgetComponent = new ComponentName(context, WeatherWidget4x2.class);
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
			if (widgetIds.length == 0) {
				return;
			}
			updateWidgets(context, widgetIds, widgetManager);
		} catch (Exception e) {
			Log.e("Widget update error", e.getMessage(), e);
		}
	}

	@Override
	public void onDeleted(Context context, int[] widgetIDs) {
		for (int i = 0; i < widgetIDs.length; i++) {
			int widgetID = widgetIDs[i];
			if (dataProvider == null)
				dataProvider = new WeatherStore(context);
			dataProvider.deleteAppWidget(widgetID);
		}
		super.onDeleted(context, widgetIDs);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The superclass dispatch runs first. initHelpers then sets the handler, preferences and
		// dataProvider that the posted runnables below use.
		super.onReceive(context, intent);

		initHelpers();

		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_UPDATE") ||
				intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
				intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			// The redraw is posted to the handler instead of running inside the receive call.
			handler.post(new Runnable() {
				public void run() {
					refreshWidgets(context);
				}
			});
		}
		if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY")
				&& intent.hasExtra("appWidgetId")) {
			// The default 0 is never used, because hasExtra was checked above.
			final int appWidgetId = intent.getIntExtra("appWidgetId", 0);
			handler.post(new Runnable() {
				public void run() {
					ForecastDetails details = dataProvider.getAppWidget(appWidgetId);

					int locationsCount = preferences.getLocationsCount();
					locationsCount -= 1;

					if (details != null) {
						// advance to the next location, wrapping around after the last one
						int id = details.getCityIndex();
						// The cityIndex field holds this widget's location index. It wraps to 0
						// after the last index (locationsCount was reduced to the last valid
						// index), so with 3 locations it steps 0, 1, 2, 0.
						details.setCityIndex(id >= locationsCount ? 0 : id + 1);
						dataProvider.updateAppWidget(details);
					} else {
						// With no record, updateWidgets was drawing location 0, so the first
						// change stores 1. With a single location this stores 1 and the next draw
						// clamps it back to 0.
						details = new ForecastDetails();
						details.setCityIndex(1);
						details.setWidgetId(appWidgetId);
						dataProvider.insertAppWidget(details);
					}
					// Redraws all widgets of this provider, not only the one whose city changed.
					refreshWidgets(context);
				}
			});
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {
			updateWidgets(context, appWidgetIds, appWidgetManager);
		} catch (Exception e) {

		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
