/*
 * Renders a 4x1 widget with the current temperature as digit images, a condition picture and text,
 * the feels-like value, the date and the city for one saved location per widget. Update broadcasts
 * and onUpdate lead to updateWidgets. It reuses one RemoteViews for every widget ID, resolves each
 * widget's stored location index through dataProvider, and pushes the filled views. The
 * change-city broadcast steps that index forward and redraws all instances. selectedLocation is
 * set while a widget is filled and then read by bindClickActions, so binding must follow the fill.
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.miui.WeatherIconResolver;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.contentprovider.WeatherStore;

public class WeatherWidget4x1v5 extends WeatherWidgetProvider {
    
    private Bitmap      weatherIcon;
    private Bitmap      backgroundImage;
    private Bitmap      sunImage;

    /**
     * Read by bindClickActions for the location and forecast intents. It holds the index of the
     * widget most recently filled.
     */
    private int selectedLocation = 0;
    private RemoteViews widgetViews = null;

    /**
     * The city name opens the location when exactly one is saved, and sends the change-city intent
     * for this widget otherwise.
     */
    private void bindClickActions (Context context, RemoteViews widgetViews, int widgetID) {
        widgetViews.setOnClickPendingIntent(R.id.widget_left_2, getLocationIntent(context, selectedLocation));
        widgetViews.setOnClickPendingIntent(R.id.widget_date, getDateClickIntent(context)); 
        widgetViews.setOnClickPendingIntent(R.id.widget_forecast, getForecastClickIntent(context, selectedLocation));
        if (preferences.getLocationsCount() == 1) {
            widgetViews.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, selectedLocation));
        } else { 
            widgetViews.setOnClickPendingIntent(R.id.widget_city, getChangeCityIntent(context, widgetID, WeatherWidget4x1v5.class));
        }
    }

    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        
        recycleBitmaps();
        initHelpers();
        
        // One RemoteViews serves the whole batch, so each branch below must reset any view the
        // other may have hidden.
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x1_v5);

        for (int widgetID : appWidgetIds) {
            
            if (preferences.getLocationsCount() > 0) {
                
                ForecastDetails widgetSettings = dataProvider.getAppWidget(widgetID);
                if (widgetSettings != null) {
                    selectedLocation = widgetSettings.getCityIndex();
                    // A stored index past the end is clamped to the last location and saved back,
                    // so 4 with 3 locations becomes 2.
                    if (selectedLocation > preferences.getLocationsCount() - 1) {
                        selectedLocation = preferences.getLocationsCount() - 1;
                        widgetSettings.setCityIndex(selectedLocation);
                        dataProvider.updateAppWidget(widgetSettings);
                    }
                } else {
                    // A widget without a row gets one pointing at the first location.
                    selectedLocation = 0;
                    widgetSettings = new ForecastDetails();
                    widgetSettings.setCityIndex(0);
                    widgetSettings.setWidgetId(widgetID);
                    dataProvider.insertAppWidget(widgetSettings);
                }
                
                ForecastBundle forecastBundle = buildWidgetInfo(selectedLocation);
                DailyForecast city = forecastBundle.getCity();
                List<CurrentWeather> days = forecastBundle.getWeather();
                // Index 0 of days is the current reading.
                CurrentWeather weather = days.get(0);  
                // Whether it is daytime at the city picks the day or night variant of the
                // condition drawable.
                boolean isDaylight = dateFormatter.isDaytime(city);

                pro.caltalio.weather.helpers.TemperatureFormatter.TemperatureInfo temps = temperatureFormatter.toTemperatureInfo(weather);
                
                widgetViews.setImageViewResource(R.id.img_weather, WeatherIconResolver.getWidget4x1Drawable(weather.getConditionIcon(),isDaylight));
                
                // INVISIBLE keeps the picture's space in the layout when the transparent option is
                // on.
                widgetViews.setViewVisibility(R.id.img_weather, preferences.isWidgetTransparent4x1v5() ? View.INVISIBLE : View.VISIBLE);                
                widgetViews.setTextViewText(R.id.widget_city, weather.getLocation());         

                int abs = 0;
                try {
                    // If temps.current does not parse as an integer, abs stays 0 and the two-digit
                    // layout is used.
                    abs = Math.abs(Integer.valueOf(temps.current));
                } catch (Exception ex) {
                }
                // The extra leading digit view appears only for three-digit magnitudes, and the
                // digit images then show the last two digits. For example, 105 or -105 show it
                // with 0 and 5, while 45 does not.
                int hundreds = (abs + "").length() == 3 ? 1 : 0;
                widgetViews.setViewVisibility(R.id.widget_4x1_temp_0, hundreds == 1 ? View.VISIBLE : View.GONE);
                widgetViews.setImageViewResource(R.id.widget_4x1_temp_1, WidgetUtils.getTempDigitDrawable(temps.current, 1 + hundreds));
                widgetViews.setImageViewResource(R.id.widget_4x1_temp_2, WidgetUtils.getTempDigitDrawable(temps.current, 2 + hundreds));

                widgetViews.setViewVisibility(R.id.widget_4x1_temp_1, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_4x1_temp_2, View.VISIBLE);

                // The minus sign is a separate view, shown only for negative readings.
                widgetViews.setViewVisibility(R.id.widget_4x1_temp_negative, WidgetUtils.isNegative(temps.current) ? View.VISIBLE : View.GONE);

                widgetViews.setViewVisibility(R.id.widget_4x1_temp_degree, View.VISIBLE);

                String condTxt = weather.getCondition();
                widgetViews.setTextViewText(R.id.widget_cond, condTxt);

                // The feels-like text is the localized prefix followed by the value and a degree
                // sign.
                String feelingConditionString = context.getResources().getString(R.string.weather_feel) + temps.feelsLike + "°";
                widgetViews.setTextViewText(R.id.widget_feels_like, feelingConditionString);
                widgetViews.setViewVisibility(R.id.widget_feels_like, View.VISIBLE);
                
                // The date is written on both branches, and the click targets are bound after
                // selectedLocation has been set for this widget.
                updateDate(widgetViews);                
                bindClickActions(context, widgetViews, widgetID);
                appWidgetManager.updateAppWidget(widgetID, widgetViews);

            } else {
               
                // The no-location branch still writes the date and binds clicks. With no location
                // stored, the click targets use whatever selectedLocation was left by earlier
                // code.
                updateDate(widgetViews);
                showNoCity (widgetViews);
                bindClickActions(context, widgetViews, widgetID);
                appWidgetManager.updateAppWidget(widgetID, widgetViews);
               
            }
        }
    }

    /**
     * Any exception, such as from a field that holds no bitmap, ends the sequence early and is
     * ignored.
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
        }
    }

    /**
     * Uses a day-first pattern with the weekday last unless the preference is date_format_mdy,
     * which puts the weekday first, for example TUE, MAR 5. The result is upper-cased with English
     * rules and uses the device time zone.
     */
    private void updateDate(RemoteViews views) {
        String formatDate = "d MMM, EEE";
        String format = preferences.getDateFormat();

        if (format.equals("date_format_dmy")) {
            formatDate = "d MMM, EEE";
        } else if (format.equals("date_format_mdy")) {
            formatDate = "EEE, MMM d";
        }

        SimpleDateFormat dateFormatDate = new SimpleDateFormat(formatDate, Locale.getDefault());

        String dateStr = dateFormatDate.format(new Date()).toUpperCase(Locale.ENGLISH);

        views.setTextViewText(R.id.widget_date, dateStr);

    }

    /**
     * Shows the sunny picture and a no-data message, and hides the temperature digits, minus sign,
     * degree mark and feels-like line.
     */
    private void showNoCity(RemoteViews views) {
        Resources res = WeatherApp.getInstance().getResources();

        views.setImageViewResource(R.id.img_weather, R.drawable.v5_widget_4x1_sunny);
        views.setViewVisibility(R.id.img_weather, preferences.isWidgetTransparent4x1v5() ? View.INVISIBLE : View.VISIBLE);
        views.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));

        views.setViewVisibility(R.id.widget_city, View.VISIBLE);
     
        views.setTextViewText(R.id.widget_cond, res.getString(R.string.weather_no_data));

        views.setViewVisibility(R.id.widget_4x1_temp_1, View.GONE);
        views.setViewVisibility(R.id.widget_4x1_temp_2, View.GONE);
        views.setViewVisibility(R.id.widget_4x1_temp_negative, View.GONE);
        views.setViewVisibility(R.id.widget_4x1_temp_degree, View.GONE);

        views.setViewVisibility(R.id.widget_feels_like, View.GONE);
        
    }

    /**
     * Redraws every placed instance of this provider, and an empty ID list does nothing.
     * Exceptions from updateWidgets are logged instead of propagated.
     */
    private void updateAll(Context c) {
        try {
            ComponentName cn = new ComponentName(c, WeatherWidget4x1v5.class);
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
            // onDeleted does not call initHelpers, so the store is created on demand before each
            // row is removed.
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

        if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")
                || intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_UPDATE")
                || intent.getAction().equals("android.intent.action.TIME_SET")
                || intent.getAction().equals("android.intent.action.USER_PRESENT")) {

            handler.post(new Runnable() {
                public void run() {
                    updateAll(context);
                }
            });

        }

        // The broadcast is ignored unless it carries the widget ID extra.
        if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY") && intent.hasExtra("appWidgetId")) {
            final int appWidgetId = intent.getIntExtra("appWidgetId", 0);

            handler.post(new Runnable() {
                public void run() {

                    ForecastDetails widgetSettings = dataProvider.getAppWidget(appWidgetId);
                    int locations = preferences.getLocationsCount();

                    if (widgetSettings != null) {
                        int loc = widgetSettings.getCityIndex();
			int lastLoc = locations - 1;

                        // Steps to the next location and wraps after the last. With 2 locations, 0
                        // becomes 1 and 1 becomes 0.
                        if (loc >= lastLoc) {
                            loc = 0;
                        } else {
                            loc++;
                        }

                        widgetSettings.setCityIndex(loc);

                        dataProvider.updateAppWidget(widgetSettings);

                    } else {
                        widgetSettings = new ForecastDetails();
                        // A widget without a row starts at index 1, the same as one advanced from
                        // 0, and updateWidgets clamps it if fewer locations exist.
                        widgetSettings.setCityIndex(1);
                        widgetSettings.setWidgetId(appWidgetId);
                        dataProvider.insertAppWidget(widgetSettings);
                    }

                    // Every instance is redrawn after the index changes.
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
