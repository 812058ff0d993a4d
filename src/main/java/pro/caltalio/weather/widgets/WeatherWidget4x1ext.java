/*
 * Renders a 4x1 widget with a clock, a date and the current weather for one saved location per
 * widget, followed by either pressure, wind and humidity or a three-day low/high summary. Update
 * broadcasts and onUpdate both lead to updateWidgets. It builds one RemoteViews, styles it once,
 * then fills it and pushes it for each widget ID in turn. Each widget's location index is stored
 * through dataProvider in a row keyed by widget ID, and the change-city broadcast advances that
 * index and redraws every instance. The selectedLocation field carries the index from the fill
 * step into bindClickActions, so binding must come after it is set.
 */
package pro.caltalio.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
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
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.contentprovider.WeatherStore;

public class WeatherWidget4x1ext extends WeatherWidgetProvider {
    /**
     * These bitmaps are released by recycleBitmaps at the start of each batch.
     */
    private Bitmap      weatherIcon;
    private Bitmap      backgroundImage;
    private Bitmap      sunImage;

    /**
     * Holds the location index of the widget being drawn. The loop in updateWidgets writes it and
     * bindClickActions reads it, so its value follows whichever widget was processed last.
     */
    private int selectedLocation = 0;
    /**
     * One RemoteViews is built per batch and reused for every widget ID, so view state set for one
     * widget carries over to the next unless it is overwritten.
     */
    private RemoteViews widgetViews = null;

    /**
     * Time and alarm open the clock, date opens the date target, the temperature column opens the
     * location and the condition column opens its forecast. With exactly one saved location, the
     * icon and city name also open that location. With any other count they send the change-city
     * intent for this widget ID, which onReceive handles by stepping to the next index.
     */
    private void bindClickActions (Context context, RemoteViews widgetViews, int widgetID) {
        widgetViews.setOnClickPendingIntent(R.id.widget_time, getClockClickIntent(context));
        widgetViews.setOnClickPendingIntent(R.id.widget_alarm_layout, getClockClickIntent(context));        
        widgetViews.setOnClickPendingIntent(R.id.widget_date, getDateClickIntent(context)); 
        widgetViews.setOnClickPendingIntent(R.id.temp_column, getLocationIntent(context, selectedLocation));
        widgetViews.setOnClickPendingIntent(R.id.cond_column, getForecastClickIntent(context, selectedLocation));
        if (preferences.getLocationsCount() == 1) {
            widgetViews.setOnClickPendingIntent(R.id.img_icon_today, getLocationIntent(context, selectedLocation));
            widgetViews.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, selectedLocation));
        } else { 
            widgetViews.setOnClickPendingIntent(R.id.img_icon_today, getChangeCityIntent(context, widgetID, WeatherWidget4x1ext.class));
            widgetViews.setOnClickPendingIntent(R.id.widget_city, getChangeCityIntent(context, widgetID, WeatherWidget4x1ext.class));
        }
    }

    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        
        // recycleBitmaps catches its own exceptions, so the batch proceeds even when no bitmap is
        // held.
        recycleBitmaps();
        initHelpers();
        
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_ext);
        
        // Text colour and icon tint are applied once before the loop because every widget in the
        // batch shares these views.
        applyTextColor(widgetViews, preferences.getWidgetTextColor4x1ext());

        for (int widgetID : appWidgetIds) {
            
            // With no saved locations, the else branch draws the no-city state instead of reading
            // any forecast data.
            if (preferences.getLocationsCount() > 0) {
                
                ForecastDetails widgetSettings = dataProvider.getAppWidget(widgetID);
                if (widgetSettings != null) {
                    selectedLocation = widgetSettings.getCityIndex();
                    // A stored index past the end of the list is clamped to the last location and
                    // written back. For example, index 4 with 3 locations becomes 2.
                    if (selectedLocation > preferences.getLocationsCount() - 1) {
                        selectedLocation = preferences.getLocationsCount() - 1;
                        widgetSettings.setCityIndex(selectedLocation);
                        dataProvider.updateAppWidget(widgetSettings);
                    }
                } else {
                    // A widget without a stored row gets one pointing at the first location, so
                    // later change-city taps find a row to update.
                    selectedLocation = 0;
                    widgetSettings = new ForecastDetails();
                    widgetSettings.setCityIndex(0);
                    widgetSettings.setWidgetId(widgetID);
                    dataProvider.insertAppWidget(widgetSettings);
                }
                
                ForecastBundle forecastBundle = buildWidgetInfo(selectedLocation);
                DailyForecast city = forecastBundle.getCity();
                List<CurrentWeather> days = forecastBundle.getWeather();
                // The days list needs at least four entries: index 0 is current and 1 to 3 feed
                // the three-day view. A shorter list throws, and the caller catches it, so the
                // remaining widgets in this batch are not updated.
                CurrentWeather weather = days.get(0);   
                
                pro.caltalio.weather.helpers.TemperatureFormatter.TemperatureInfo temps = temperatureFormatter.toTemperatureInfo(weather);

                widgetViews.setImageViewUri(R.id.img_icon_today,
                        weatherIcons.getIconUri(weather.getConditionIcon(), city, WeatherIcons.ForecastType.CURRENT, null));
                widgetViews.setTextViewText(R.id.widget_city, weather.getLocation());

                String temperatureString;
                temperatureString = temps.current + "°";
                widgetViews.setTextViewText(R.id.widget_temp, temperatureString);

                temperatureString = temps.feelsLike + "°";
                widgetViews.setTextViewText(R.id.widget_feels_like, temperatureString);

                String pressureString;
                pressureString = weather.getPressureMmHg();
                // Pressure defaults to the mmHg reading and unit, and only the preference value
                // pressure_units_mb switches to hPa.
                String pressureUnits = preferences.getPressureUnits();
                String pressureUnitString = context.getResources().getString(R.string.pressure_units_mmhg);
                if (pressureUnits.equals("pressure_units_mb")) {
                    pressureString = weather.getPressureHpa();
                    pressureUnitString = context.getResources().getString(R.string.pressure_units_mb);
                } else if (pressureUnits.equals("pressure_units_mmhg")) {
                    pressureString = weather.getPressureMmHg();
                    pressureUnitString = context.getResources().getString(R.string.pressure_units_mmhg);
                }
                // The unit is appended and shrunk to 70%. The span starts one character after the
                // unit begins, so for a 4-character unit it covers the last 3 characters.
                pressureString += pressureUnitString;
                int pUnitsLen = pressureUnitString.length();	
                Spannable pressureStringSpannable = new SpannableString(pressureString);
                pressureStringSpannable.setSpan(new RelativeSizeSpan(0.7f),
                        pressureString.length() - pUnitsLen + 1, pressureString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // windData holds the speed at index 0 and its unit at index 1. The final text is
                // the direction, a comma, then the speed and unit, with the unit shrunk the same
                // way as pressure.
                String[] windData = windFormatter.getWindSpeedWithUnits(weather);
                String windString = windData[0];
                String windUnitString = windData[1];
                windString =  windFormatter.translateWindDirection(weather.getWindDirection()) + ", " + windString + windUnitString;
                int wUnitsLen = windUnitString.length();
                Spannable windStringSpannable = new SpannableString(windString);
                windStringSpannable.setSpan(new RelativeSizeSpan(0.7f),
                        windString.length() - wUnitsLen + 1, windString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                
                // Only the trailing percent sign is shrunk.
                String humidityString = weather.getHumidity() + "%";
                Spannable humidityStringSpannable = new SpannableString(humidityString);
                humidityStringSpannable.setSpan(new RelativeSizeSpan(0.7f),
                        humidityString.length() - 1, humidityString.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Days 1 to 3 are read in both display modes, so a list shorter than four entries
                // fails here even when the detail view is chosen.
                String day1 = dateFormatter.formatWithPattern("EE", days.get(1).getDate());
                String day2 = dateFormatter.formatWithPattern("EE", days.get(2).getDate());
                String day3 = dateFormatter.formatWithPattern("EE", days.get(3).getDate());

                pro.caltalio.weather.helpers.TemperatureFormatter.TemperatureInfo dayTemps = temperatureFormatter.toTemperatureInfo(days.get(1));
                String minDay1 = dayTemps.low + "°";
                String maxDay1 = dayTemps.high + "°";
                dayTemps = temperatureFormatter.toTemperatureInfo(days.get(2));
                String minDay2 = dayTemps.low + "°";
                String maxDay2 = dayTemps.high + "°";
                dayTemps = temperatureFormatter.toTemperatureInfo(days.get(3));
                String minDay3 = dayTemps.low + "°";
                String maxDay3 = dayTemps.high + "°";

                // In three-day mode the pressure, wind and humidity text views are reused for one
                // day each as weekday, low and high, for example Mon: 3°/9°. Their icons are
                // removed from the layout.
                if (preferences.isWidget3DaysView4x1ext()) {
                    
                    widgetViews.setTextViewText(R.id.widget_pressure, day1+": "+minDay1+"/"+maxDay1);
                    widgetViews.setTextViewText(R.id.widget_wind, day2+": "+minDay2+"/"+maxDay2);
                    widgetViews.setTextViewText(R.id.widget_humidity, day3+": "+minDay3+"/"+maxDay3);
                    
                    widgetViews.setViewVisibility(R.id.img_pressure, View.GONE);
                    widgetViews.setViewVisibility(R.id.img_wind, View.GONE);  
                    widgetViews.setViewVisibility(R.id.img_humidity, View.GONE);
                    
                } else {
                    
                    widgetViews.setTextViewText(R.id.widget_pressure, pressureStringSpannable);
                    widgetViews.setTextViewText(R.id.widget_wind, windStringSpannable);
                    widgetViews.setTextViewText(R.id.widget_humidity, humidityStringSpannable);
                    
                    widgetViews.setViewVisibility(R.id.img_pressure, View.VISIBLE);
                    widgetViews.setViewVisibility(R.id.img_wind, View.VISIBLE);  
                    widgetViews.setViewVisibility(R.id.img_humidity, View.VISIBLE);
                    
                }

                // These are shown explicitly because showNoCity may have hidden them on the shared
                // RemoteViews for an earlier widget in the same batch.
                widgetViews.setViewVisibility(R.id.widget_temp, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_feels_like, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.img_feels_like, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_pressure, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_wind, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_humidity, View.VISIBLE);

                // The clock follows the location's own time zone when the local-time preference is
                // on.
                applyDateTime(widgetViews, weather.getTimeZone());
                updateAlarm(widgetViews);

                bindClickActions(context, widgetViews, widgetID);
                applyBackground(widgetViews);
                appWidgetManager.updateAppWidget(widgetID, widgetViews);

            } else {
                
                // Without a location the clock uses the device's default time zone.
                applyDateTime(widgetViews, TimeZone.getDefault().getID());
                updateAlarm(widgetViews);
                applyBackground(widgetViews);
                showNoCity (widgetViews);
                
                bindClickActions(context, widgetViews, widgetID);
                appWidgetManager.updateAppWidget(widgetID, widgetViews);
                
            }
        }
    }

    /**
     * Sets one colour on every text view. The image views are tinted with the same colour only
     * when the white-icons theme is active.
     */
    private void applyTextColor(RemoteViews views, int textColor) {
        views.setTextColor(R.id.widget_city, textColor);
        views.setTextColor(R.id.widget_temp, textColor);
        views.setTextColor(R.id.widget_feels_like, textColor);
        views.setTextColor(R.id.widget_pressure, textColor);
        views.setTextColor(R.id.widget_wind, textColor);
        views.setTextColor(R.id.widget_humidity, textColor);
        views.setTextColor(R.id.widget_date, textColor);
        views.setTextColor(R.id.widget_time, textColor);
        views.setTextColor(R.id.widget_alarm, textColor);

        if (WidgetUtils.isWhiteIconsThemeActive()) {
            views.setInt(R.id.img_icon_today, "setColorFilter", textColor);

            views.setInt(R.id.img_feels_like, "setColorFilter", textColor);
            views.setInt(R.id.img_pressure, "setColorFilter", textColor);
            views.setInt(R.id.img_wind, "setColorFilter", textColor);
            views.setInt(R.id.img_humidity, "setColorFilter", textColor);

            views.setInt(R.id.img_alarm, "setColorFilter", textColor);
        }
    }

    /**
     * Builds the clock and date text from the current time. The date is day-first unless the
     * preference is date_format_mdy, and any unrecognised value also stays day-first.
     */
    private void applyDateTime(RemoteViews views, String tz) {
        String formatDate = "d MMM";
        String format = preferences.getDateFormat();

        if (format.equals("date_format_dmy")) {
            formatDate = "d MMM";
        } else if (format.equals("date_format_mdy")) {
            formatDate = "MMM d";
        }

        SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat dateFormatHour12 = new SimpleDateFormat("hh", Locale.getDefault());

        // With the remove-leading-zero preference, nine o'clock shows as 9 rather than 09.
        if (preferences.isRemoveLeadingZero()) {
            dateFormatHour = new SimpleDateFormat("H", Locale.getDefault());
            dateFormatHour12 = new SimpleDateFormat("h", Locale.getDefault());
        }

        // AM/PM uses Locale.US, so the marker stays AM or PM whatever the device language.
        SimpleDateFormat dateFormatAMPM = new SimpleDateFormat("a", Locale.US);

        SimpleDateFormat dateFormatMin = new SimpleDateFormat("mm", Locale.getDefault());
        SimpleDateFormat dateFormatDate = new SimpleDateFormat(formatDate, Locale.getDefault());
        SimpleDateFormat dateFormatDay = new SimpleDateFormat("EE", Locale.getDefault());


        // Without this preference the formatters keep the device time zone and tz has no effect.
        if (preferences.isShowWidgetLocalTime()) {
            dateFormatHour.setTimeZone(TimeZone.getTimeZone(tz));
            dateFormatHour12.setTimeZone(TimeZone.getTimeZone(tz));
            dateFormatAMPM.setTimeZone(TimeZone.getTimeZone(tz));
            dateFormatMin.setTimeZone(TimeZone.getTimeZone(tz));
            dateFormatDate.setTimeZone(TimeZone.getTimeZone(tz));
            dateFormatDay.setTimeZone(TimeZone.getTimeZone(tz));
        }

        Calendar cal = Calendar.getInstance();

        // In 12-hour mode the marker is appended straight after the minutes, for example 9:05PM.
        // In 24-hour mode it is empty, for example 21:05.
        String clockHour = preferences.getTimeFormat12h() ? dateFormatHour12.format(cal.getTime()) : dateFormatHour.format(cal.getTime());
        String clockAMPM = preferences.getTimeFormat12h() ? dateFormatAMPM.format(cal.getTime()) : "";
        String clockMinutes = dateFormatMin.format(cal.getTime());
        // Date and weekday are upper-cased and joined, for example 5 MAR, TUE in an English
        // locale.
        String dateStr = dateFormatDate.format(cal.getTime()).toUpperCase(Locale.US) + ", " + dateFormatDay.format(cal.getTime()).toUpperCase(Locale.US);

        views.setTextViewText(R.id.widget_date, dateStr);
        views.setTextViewText(R.id.widget_time, clockHour + ":" + clockMinutes + clockAMPM);
    }

    /**
     * Any exception stops the remaining recycle steps and is swallowed. A collection is requested
     * on both paths.
     */
    private void recycleBitmaps() {
        try {
            backgroundImage.recycle();
            backgroundImage = null;
            sunImage.recycle();
            sunImage = null;
            weatherIcon.recycle();
            weatherIcon = null;
            System.gc();
        } catch (Exception e) {
            System.gc();
        }
    }
    
    /**
     * A resource ID of 0 clears the background for the transparent option. Otherwise the standard
     * widget background drawable is set.
     */
    private void applyBackground(RemoteViews views) {
    	
    	if (preferences.isWidgetTransparent4x1ext()) {
    		views.setInt(R.id.widget_layout, "setBackgroundResource",  0);
    	} else {
    		views.setInt(R.id.widget_layout, "setBackgroundResource",  R.drawable.widget_background);
    	}
    	
    }

    /**
     * Shows the unavailable icon and a no-city message, and hides the temperature, feels-like and
     * detail rows with their icons. updateWidgets makes them visible again once a location exists.
     */
    private void showNoCity(RemoteViews views) {
        Resources res = WeatherApp.getInstance().getResources();               
        views.setImageViewUri(R.id.img_icon_today, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        views.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));
        
        views.setViewVisibility(R.id.widget_city, View.VISIBLE);
        views.setViewVisibility(R.id.img_feels_like, View.GONE);
        views.setViewVisibility(R.id.widget_feels_like, View.GONE);
        views.setViewVisibility(R.id.widget_temp, View.GONE);

        views.setViewVisibility(R.id.widget_wind, View.GONE);
        views.setViewVisibility(R.id.widget_humidity, View.GONE);
        views.setViewVisibility(R.id.widget_pressure, View.GONE);

        views.setViewVisibility(R.id.img_wind, View.GONE);        
        views.setViewVisibility(R.id.img_humidity, View.GONE);
        views.setViewVisibility(R.id.img_pressure, View.GONE);
    }

    /**
     * Redraws every placed instance of this provider, and an empty ID list does nothing.
     * Exceptions, including one from a short days list, are logged instead of propagated.
     */
    private void updateAll(Context c) {
        try {
            ComponentName cn = new ComponentName(c, WeatherWidget4x1ext.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(c);
            int[] appWidgetIds = manager.getAppWidgetIds(cn);
            if (appWidgetIds.length != 0) {
                updateWidgets(c, appWidgetIds, manager);
            }
        } catch (Exception ex) {
            Log.e("Widget update error", ex.getMessage(), ex);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // onDeleted does not call initHelpers, so the store is created here if it is still
            // null. Each deleted widget's location row is then removed.
            if (dataProvider == null) {
                dataProvider = new WeatherStore(context);
            }
            dataProvider.deleteAppWidget(appWidgetId);
        }

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);

        initHelpers();

        // System and app update broadcasts, a clock change and screen unlock all trigger a full
        // redraw, posted through the handler.
        if (intent.getAction().equals(
                "android.appwidget.action.APPWIDGET_UPDATE")
                || intent.getAction().equals(
                "pro.caltalio.weather.action.APPWIDGET_UPDATE")
                || intent.getAction().equals(
                "android.intent.action.TIME_SET")
                || intent.getAction().equals(
                "android.intent.action.USER_PRESENT")) {

            handler.post(new Runnable() {
                public void run() {
                    updateAll(context);
                }
            });

        }

        // Change-city requests carry the widget ID as an extra, and without it the broadcast is
        // ignored.
        if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY") && intent.hasExtra("appWidgetId")) {
            final int appWidgetId = intent.getIntExtra("appWidgetId", 0);

            handler.post(new Runnable() {
                public void run() {

                    ForecastDetails widgetSettings = dataProvider.getAppWidget(appWidgetId);
                    int locations = preferences.getLocationsCount();

                    if (widgetSettings != null) {
                        int loc = widgetSettings.getCityIndex();
                        int lastLoc = locations - 1;

                        // Steps to the next location and wraps to 0 after the last. With 3
                        // locations, 0 becomes 1, 1 becomes 2 and 2 becomes 0. With one location
                        // the index stays 0.
                        if (loc >= lastLoc) {
                            loc = 0;
                        } else {
                            loc++;
                        }

                        widgetSettings.setCityIndex(loc);

                        dataProvider.updateAppWidget(widgetSettings);

                    } else {
                        // A widget without a row starts at index 1, the same as one that was at 0
                        // and advanced. updateWidgets clamps it back when only one location
                        // exists.
                        widgetSettings = new ForecastDetails();
                        widgetSettings.setCityIndex(1);
                        widgetSettings.setWidgetId(appWidgetId);
                        dataProvider.insertAppWidget(widgetSettings);
                    }

                    // All instances are redrawn, not only the one that was tapped.
                    updateAll(context);
                }
            });
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Failures from updateWidgets are swallowed so super.onUpdate still runs.
        try {
            updateWidgets(context, appWidgetIds, appWidgetManager);
        } catch (Exception e) {
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

}
