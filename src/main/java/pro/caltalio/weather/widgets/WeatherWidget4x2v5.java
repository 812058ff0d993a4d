/*
 * Builds and refreshes a 4x2 home-screen widget that shows digit-image clock and temperature, text
 * rendered into bitmaps, and the current weather for a chosen location. Broadcasts arrive in
 * onReceive and onUpdate, and most paths end in refreshWidgets, which passes every widget id of
 * this class to updateWidgets. For each id, updateWidgets resolves the stored location index
 * through dataProvider, fills one shared RemoteViews with weather, digits, update time, clock and
 * click intents, and pushes it. The date and day bitmaps are kept in fields so that the next pass
 * can recycle them before rendering again. The city label either opens the location or triggers
 * the change-city broadcast, which advances the stored index with wraparound.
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
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.miui.WeatherIconResolver;
import pro.caltalio.weather.model.CurrentWeather;

/**
 * v5 style widget 4x2
 */

public class WeatherWidget4x2v5 extends WeatherWidgetProvider {
    /**
     * Set per widget inside the updateWidgets loop and read by bindClickIntents, so binding has to
     * follow index resolution for the same widget.
     */
    private int currentLocationIndex = 0; // Index of current location from locations table
    private RemoteViews widgetViews = null;
    /**
     * Written by setClockAndDate and released by recycleBitmaps at the start of the next
     * updateWidgets pass.
     */
    private Bitmap dateBitmap;
    private Bitmap dayBitmap;
    private Bitmap clockBitmap;

    /**
     * Deletes the stored location row of each removed widget id, then defers to the superclass.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // No initHelpers call precedes this, so the store may still be unset and is created on
            // demand.
            if (dataProvider == null)
                dataProvider = new WeatherStore(context);
            dataProvider.deleteAppWidget(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * A failed rebuild is ignored so that the superclass onUpdate is still reached.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidgets(context, appWidgetIds, appWidgetManager);
        } catch (Exception ignored) {
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);

        // Needed before the branches below, whose posted tasks read handler, dataProvider and
        // preferences.
        initHelpers();

        // Each of these four actions posts a full redraw of this provider's widgets to handler.
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_UPDATE")
                || intent.getAction().equals(Intent.ACTION_TIME_CHANGED)
                || intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            handler.post(new Runnable() {
                public void run() {
                    refreshWidgets(context);
                }
            });
        }

        // Switch the widget to the next location
        if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY") && intent.hasExtra("appWidgetId")) {
            // The fallback 0 cannot be reached, because hasExtra was checked above.
            final int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            handler.post(new Runnable() {
                public void run() {
                    ForecastDetails appWidget = dataProvider.getAppWidget(appWidgetId);
                    int locationsCount = preferences.getLocationsCount();
                    if (appWidget != null) {
                        int value = appWidget.getCityIndex();
                        // After the pre-decrement, locationsCount is the last valid index. With 4
                        // locations, index 3 wraps to 0 and index 0 moves to 1.
                        appWidget.setCityIndex(value >= --locationsCount ? 0 : value + 1);
                        dataProvider.updateAppWidget(appWidget);
                    } else {
                        // A missing row means the widget was showing location 0, the updateWidgets
                        // default, so the new row points at 1.
                        ForecastDetails newAppWidget = new ForecastDetails();
                        newAppWidget.setCityIndex(1);
                        newAppWidget.setWidgetId(appWidgetId);
                        dataProvider.insertAppWidget(newAppWidget);
                    }
                    refreshWidgets(context);
                }
            });
        }
    }

    /**
     * Rebuilds every id in appWidgetIds. The data branch requires at least one location, and the
     * fallback shows the device-time clock with the no-city state.
     */
    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // Clean up old widget
        recycleBitmaps();

        initHelpers();

        // Every widget in this pass is drawn into this one RemoteViews, which is changed in place
        // between ids.
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_v5);

        // Build widgets
        for (int widgetId : appWidgetIds) {
            // The location count is read again on each iteration, so the data-branch test and the
            // clamp below use the current preference value.
            if (preferences.getLocationsCount() > 0) {
                ForecastDetails appWidget = dataProvider.getAppWidget(widgetId);
                if (appWidget != null) {
                    currentLocationIndex = appWidget.getCityIndex();
                    // Clamps a stored index past the last location and saves it. With 3 locations,
                    // a stored 5 becomes 2.
                    if (currentLocationIndex > preferences.getLocationsCount() - 1) {
                        currentLocationIndex = preferences.getLocationsCount() - 1;
                        appWidget.setCityIndex(currentLocationIndex);
                        dataProvider.updateAppWidget(appWidget);
                    }
                } else {
                    // A widget seen for the first time shows location 0 and gets a stored row for
                    // later passes.
                    currentLocationIndex = 0;
                    ForecastDetails newAppWidget = new ForecastDetails();
                    newAppWidget.setCityIndex(0);
                    newAppWidget.setWidgetId(widgetId);
                    dataProvider.insertAppWidget(newAppWidget);
                }
                ForecastBundle forecast = buildWidgetInfo(currentLocationIndex);
                DailyForecast city = forecast.getCity();
                // The first weather entry is the current reading. An empty list throws; onUpdate
                // drops that and refreshWidgets logs it.
                CurrentWeather currentWeather = forecast.getWeather().get(0);
                // Day or night for the city picks which drawable the resolver returns for the
                // condition icon.
                boolean isDaylight = dateFormatter.isDaytime(city);
                widgetViews.setImageViewResource(R.id.img_weather, WeatherIconResolver.getWidgetDrawable(currentWeather.getConditionIcon(), isDaylight));
                // The transparent-style preference hides the icon with INVISIBLE, which keeps its
                // space in the layout.
                widgetViews.setViewVisibility(R.id.img_weather, preferences.isWidgetTransparent4x2v5() ? View.INVISIBLE : View.VISIBLE);
                widgetViews.setTextViewText(R.id.widget_city, currentWeather.getLocation());
                String temperature = temperatureFormatter.toTemperatureInfo(currentWeather).current;
                int temp;
                try {
                    // Only the magnitude is needed to count digits. The sign is shown separately,
                    // and text that does not parse counts as 0, which gives no hundreds view.
                    temp = Math.abs(Integer.valueOf(temperature));
                } catch (Exception e) {
                    temp = 0;
                }
                // The extra leading digit view appears only for a three-digit magnitude, and the two
                // digit images then show the last two digits. For example, -105 gives 105, so it is
                // shown with 0 and 5; 23 gives 23, so it is hidden.
                int hundreds = String.valueOf(temp).length() == 3 ? 1 : 0;
                widgetViews.setViewVisibility(R.id.widget_2x4_temp_0, hundreds == 1 ? View.VISIBLE : View.GONE);
                // The digit positions are offset by hundreds. For 105 the two images get positions
                // 2 and 3; for 23 they get 1 and 2.
                widgetViews.setImageViewResource(R.id.widget_2x4_temp_1, WidgetUtils.getTempDigitDrawable(temperatureFormatter.toTemperatureInfo(currentWeather).current, 1 + hundreds));
                widgetViews.setImageViewResource(R.id.widget_2x4_temp_2, WidgetUtils.getTempDigitDrawable(temperatureFormatter.toTemperatureInfo(currentWeather).current, 2 + hundreds));
                widgetViews.setViewVisibility(R.id.widget_2x4_temp_1, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.widget_2x4_temp_2, View.VISIBLE);
                // Shown or removed per widget, since a previous widget in the same pass may have
                // changed it.
                widgetViews.setViewVisibility(R.id.widget_2x4_temp_negative, WidgetUtils.isNegative(temperatureFormatter.toTemperatureInfo(currentWeather).current) ? View.VISIBLE : View.GONE);
                widgetViews.setViewVisibility(R.id.widget_2x4_temp_degree, View.VISIBLE);

                String conditions = currentWeather.getCondition();
                widgetViews.setTextViewText(R.id.widget_cond, conditions);

                // The weather_feel string is prefixed directly to the feels-like value, followed
                // by a degree sign.
                widgetViews.setTextViewText(R.id.widget_feels_like, context.getResources().getString(R.string.weather_feel) + temperatureFormatter.toTemperatureInfo(currentWeather).feelsLike + "\u00B0");
                widgetViews.setViewVisibility(R.id.widget_feels_like, View.VISIBLE);

                // Last update time
                String updateDateFormat = "k:mm";
                // In "k" the hour runs 1 to 24. The 12-hour pattern "h:mma" puts the marker right
                // after the minutes.
                if (preferences.getTimeFormat12h()) {
                    updateDateFormat = "h:mma";
                }
                // The preference helper formats the reading's update timestamp with the chosen
                // pattern.
                String updateTime = preferences.getFormattedDateTime(updateDateFormat, currentWeather.getUpdateTimestamp());
                widgetViews.setTextViewText(R.id.widget_update_date, updateTime);

                setClockAndDate(widgetViews, currentWeather.getTimeZone());
                // Restores the refresh control and hides the progress bar, because showNoCityState
                // removes layout_refresh and the views may come from an earlier widget.
                widgetViews.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.img_refresh, View.VISIBLE);
                widgetViews.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                // Bind onclick intents
                bindClickIntents(context, widgetViews, widgetId);
                // Pushes this widget's views before the loop changes the same object for the next
                // id.
                appWidgetManager.updateAppWidget(widgetId, widgetViews);
            } else {
                // With no location there is no weather time zone, so the device zone is used.
                setClockAndDate(widgetViews, TimeZone.getDefault().getID());
                showNoCityState(widgetViews);
                bindClickIntents(context, widgetViews, widgetId);
                appWidgetManager.updateAppWidget(widgetId, widgetViews);
            }
        }
    }

    /**
     * Sets the clock digit images and renders date and weekday into bitmaps. They are formatted in
     * timeZoneID only when the show-local-time preference is on, otherwise in the device zone.
     */
    private void setClockAndDate(RemoteViews widgetView, String timeZoneID) {
        // date format
        String datePattern = "d MMMM";
        String df = preferences.getDateFormat();
        if (df.equals("date_format_dmy")) {
            datePattern = "d MMMM";
        } else if (df.equals("date_format_mdy")) {
            datePattern = "MMMM d";
        }
        // Hours are always padded to two characters here, so both digit positions exist; removing
        // the leading zero is done below by hiding a view.
        SimpleDateFormat hourFormat24 = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat hourFormat12 = new SimpleDateFormat("hh", Locale.getDefault());
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        // check widget local time
        if (preferences.isShowWidgetLocalTime()) {
            hourFormat24.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            hourFormat12.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            minuteFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            dayFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        }

        // A single Calendar instant is formatted by every formatter, so the digits and texts
        // match.
        Calendar c = Calendar.getInstance();
        final String clockHour;
        if (preferences.getTimeFormat12h()) {
            clockHour = hourFormat12.format(c.getTime());
        } else {
            clockHour = hourFormat24.format(c.getTime());
        }

        final String clockMinutes = minuteFormat.format(c.getTime());
        // Month and weekday are upper-cased in the US locale, giving for example "5 MARCH" and
        // "TUESDAY" in an English locale.
        final String clockDate = dateFormat.format(c.getTime()).toUpperCase(Locale.US);
        final String clockDay = dayFormat.format(c.getTime()).toUpperCase(Locale.US);
        // set digits time
        widgetView.setImageViewResource(R.id.widget_clock_h1, WidgetUtils.getTimeDigitDrawable(clockHour, 1));
        // The fixed separator image sits between the hour and minute digits.
        widgetView.setImageViewResource(R.id.widget_clock_h2, WidgetUtils.getTimeDigitDrawable(clockHour, 2));
        widgetView.setImageViewResource(R.id.widget_clock_splite, R.drawable.widget_4x2_time_splite);
        widgetView.setImageViewResource(R.id.widget_clock_m1, WidgetUtils.getTimeDigitDrawable(clockMinutes, 1));
        widgetView.setImageViewResource(R.id.widget_clock_m2, WidgetUtils.getTimeDigitDrawable(clockMinutes, 2));
        // set date
        dateBitmap = textRenderer.renderText(clockDate, "", Color.WHITE, Color.BLACK, 16, false);
        // The date bitmap goes into img_clock and the weekday bitmap into img_date, and both are
        // kept in fields for recycling on the next pass.
        widgetView.setImageViewBitmap(R.id.img_clock, dateBitmap);
        // set day of week
        dayBitmap = textRenderer.renderText(clockDay, "", Color.WHITE, Color.BLACK, 16, false);
        widgetView.setImageViewBitmap(R.id.img_date, dayBitmap);
        // A padded hour such as "07" hides the first digit view when the preference is set. In
        // every other case it is made visible again, since the shared views may have hidden it for
        // a previous widget.
        if (preferences.isRemoveLeadingZero() && clockHour.length() > 1 && (Integer.parseInt(clockHour.substring(0, 1)) == 0)) {
            widgetView.setViewVisibility(R.id.widget_clock_h1, View.GONE);
        } else {
            widgetView.setViewVisibility(R.id.widget_clock_h1, View.VISIBLE);
        }
    }

    /**
     * Releases the bitmaps kept from the previous pass before new ones are rendered. The try block
     * stops at the first call that throws, and that exception is ignored.
     */
    private void recycleBitmaps() {
        try {
            dateBitmap.recycle();
            dateBitmap = null;
            dayBitmap.recycle();
            dayBitmap = null;
            clockBitmap.recycle();
            clockBitmap = null;
            // Runs only if all three recycle calls above complete.
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a fixed sunny drawable, the no-city and no-data strings, and removes the temperature,
     * feels-like and refresh views.
     */
    private void showNoCityState(RemoteViews widgetView) {
        Resources res = WeatherApp.getInstance().getResources();
        // The same transparency rule as the data branch applies to the placeholder icon.
        widgetView.setImageViewResource(R.id.img_weather, R.drawable.v5_widget_sunny);
        widgetView.setViewVisibility(R.id.img_weather, preferences.isWidgetTransparent4x2v5() ? View.INVISIBLE : View.VISIBLE);
        widgetView.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));
        widgetView.setViewVisibility(R.id.widget_city, View.VISIBLE);
        widgetView.setTextViewText(R.id.widget_cond, res.getString(R.string.weather_no_data));
        widgetView.setViewVisibility(R.id.layout_refresh, View.GONE);
        widgetView.setViewVisibility(R.id.widget_2x4_temp_1, View.GONE);
        widgetView.setViewVisibility(R.id.widget_2x4_temp_2, View.GONE);
        widgetView.setViewVisibility(R.id.widget_2x4_temp_negative, View.GONE);
        widgetView.setViewVisibility(R.id.widget_2x4_temp_degree, View.GONE);
        widgetView.setViewVisibility(R.id.widget_feels_like, View.GONE);
    }

    /**
     * Binds the clickable regions of one widget. Location and forecast intents use
     * currentLocationIndex as last set in updateWidgets.
     */
    private void bindClickIntents(Context context, RemoteViews widgetView, int appWidgetId) {
        // Forecast
        widgetView.setOnClickPendingIntent(R.id.widget_footer, getLocationIntent(context, currentLocationIndex));
        // Set clock date intent
        widgetView.setOnClickPendingIntent(R.id.img_clock, getDateClickIntent(context));
        // Both the date and weekday bitmaps open the same date intent.
        widgetView.setOnClickPendingIntent(R.id.img_date, getDateClickIntent(context));
        // Set clock alarm click intent
        widgetView.setOnClickPendingIntent(R.id.widget_clock_layout, getClockClickIntent(context));
        // Set refresh intent
        widgetView.setOnClickPendingIntent(R.id.layout_refresh, getForceUpdateIntent(context));
        // Set forecast intent
        widgetView.setOnClickPendingIntent(R.id.widget_forecast, getForecastClickIntent(context, currentLocationIndex));
        // City link
        if (preferences.getLocationsCount() == 1) {
            // One location opens it directly. Any other count, including zero, sends the
            // change-city broadcast handled in onReceive.
            widgetView.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, currentLocationIndex));
        } else {
            widgetView.setOnClickPendingIntent(R.id.widget_city,
                    getChangeCityIntent(context, appWidgetId, WeatherWidget4x2v5.class));
        }
    }

    /**
     * Finds all placed widgets of this class and rebuilds them, logging any exception under a
     * fixed tag.
     */
    private void refreshWidgets(Context context) {
        try {
            ComponentName widgetComponent = new ComponentName(context, WeatherWidget4x2v5.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

            // Without placed widgets there is nothing to draw, so updateWidgets does not run.
            if (widgetIds.length == 0) return;
            updateWidgets(context, widgetIds, widgetManager);
        } catch (Exception e) {
            Log.e("Widget update error", e.getMessage(), e);
        }
    }
}
