/*
 * Builds and refreshes a 4x2 home-screen widget that shows a flip-digit clock, the date and the
 * current weather for a chosen location. Broadcasts arrive in onReceive and onUpdate, and most
 * update paths end in refreshWidgets, which collects every widget id of this provider class and
 * hands them to updateWidgets. For each id, updateWidgets reads the stored location index from
 * dataProvider, inserting or clamping it, then fills one RemoteViews with weather, clock and click
 * intents and pushes it. The city label fires the change-city broadcast when there is more than
 * one location, and onReceive then advances the stored index with wraparound and redraws.
 * onDeleted drops the stored rows of removed widgets.
 */
package pro.caltalio.weather.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

/**
 * HTC Sense provider for 4x2 widget
 */
public class WeatherWidget4x2htc extends WeatherWidgetProvider {
    /**
     * Written by updateWidgets for each widget in its loop and read by bindClickIntents, so click
     * intents must be bound after the index for that widget is resolved.
     */
    private int currentLocationIndex = 0; // Index of current location from locations table
    /**
     * One RemoteViews is created per updateWidgets call and reused for every widget id in that
     * call, so any view state not reset by a branch carries over to the next widget.
     */
    private RemoteViews widgetViews = null;

    /**
     * Removes the stored location row of each deleted widget id before passing the call to the
     * superclass.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // onDeleted does not call initHelpers, so the store is created here when the field is
            // still unset.
            if (dataProvider == null) {
                dataProvider = new WeatherStore(context);
            }
            dataProvider.deleteAppWidget(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Exceptions from the rebuild are swallowed so that the superclass onUpdate still runs.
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

        // Runs before the action checks below, whose posted work uses handler, dataProvider and
        // preferences.
        initHelpers();

        // Update broadcasts, a time change and the user unlocking all lead to the same full
        // redraw, which is posted to handler rather than run inline.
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
            // The default 0 is never used, because the condition above requires the extra to be
            // present.
            final int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            handler.post(new Runnable() {
                public void run() {
                    ForecastDetails appWidget = dataProvider.getAppWidget(appWidgetId);
                    int locationsCount = preferences.getLocationsCount();
                    if (appWidget != null) {
                        int value = appWidget.getCityIndex();
                        // The pre-decrement turns the count into the last valid index, so the last
                        // location wraps to the first: with 3 locations, index 2 becomes 0 and
                        // index 1 becomes 2.
                        appWidget.setCityIndex(value >= --locationsCount ? 0 : value + 1);
                        dataProvider.updateAppWidget(appWidget);
                    } else {
                        // Without a stored row the widget was showing location 0, as updateWidgets
                        // defaults to it, so the next location is index 1.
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
     * Builds every widget in appWidgetIds. The data branch runs when at least one location exists,
     * and the fallback branch draws the clock in the device time zone with the no-city state.
     */
    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // Clean up old widget
        collectGarbage();

        initHelpers();

        // The text colour preference is applied once, before the loop, so every widget in this
        // pass uses the same colour.
        widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x2_htc);
        setTextColors(widgetViews, preferences.getWidgetTextColor4x2());

        // Build widgets
        for (int widgetId : appWidgetIds) {
            if (preferences.getLocationsCount() > 0) {
                ForecastDetails appWidget = dataProvider.getAppWidget(widgetId);
                if (appWidget != null) {
                    currentLocationIndex = appWidget.getCityIndex();
                    // A stored index beyond the last location, for instance after locations were
                    // removed, is clamped to the last one and written back. With 2 locations, a
                    // stored index of 4 becomes 1.
                    if (currentLocationIndex > preferences.getLocationsCount() - 1) {
                        currentLocationIndex = preferences.getLocationsCount() - 1;
                        appWidget.setCityIndex(currentLocationIndex);
                        dataProvider.updateAppWidget(appWidget);
                    }
                } else {
                    // A widget with no stored row is shown at location 0, and a row is inserted so
                    // that later passes and the change-city handler find it.
                    currentLocationIndex = 0;
                    ForecastDetails newAppWidget = new ForecastDetails();
                    newAppWidget.setCityIndex(0);
                    newAppWidget.setWidgetId(widgetId);
                    dataProvider.insertAppWidget(newAppWidget);
                }
                ForecastBundle forecast = buildWidgetInfo(currentLocationIndex);
                DailyForecast city = forecast.getCity();
                // The first weather entry supplies the current reading. An empty list throws here;
                // onUpdate swallows that and refreshWidgets logs it.
                CurrentWeather currentWeather = forecast.getWeather().get(0);
                widgetViews.setImageViewUri(R.id.img_weather, weatherIcons.getIconUri(currentWeather.getConditionIcon(), city, WeatherIcons.ForecastType.CURRENT, null));
                widgetViews.setTextViewText(R.id.widget_city, currentWeather.getLocation());

                // Each value gets a degree sign appended, and low and high share one label as
                // low/high.
                String outTemperature = temperatureFormatter.toTemperatureInfo(currentWeather).current + "\u00B0";
                widgetViews.setTextViewText(R.id.widget_temp, outTemperature);
                // Made visible again here because showNoCityState hides widget_temp, and the
                // RemoteViews may be reused from an earlier widget in the loop.
                widgetViews.setViewVisibility(R.id.widget_temp, View.VISIBLE);
                String low = temperatureFormatter.toTemperatureInfo(currentWeather).low + "\u00B0";
                String high = temperatureFormatter.toTemperatureInfo(currentWeather).high + "\u00B0";
                widgetViews.setTextViewText(R.id.widget_low_high, low + "/" + high);
                String conditions = currentWeather.getCondition();
                widgetViews.setTextViewText(R.id.widget_cond, conditions);

                // Set widget clock and date
                setClockAndDate(widgetViews, currentWeather.getTimeZone());

                // Bind onclick intents
                bindClickIntents(context, widgetViews, widgetId);
                // Pushes the views for this single id. The same object is then changed in place
                // for the next id.
                appWidgetManager.updateAppWidget(widgetId, widgetViews);
            } else {
                // Without any location there is no weather time zone, so the device default is
                // used.
                setClockAndDate(widgetViews, TimeZone.getDefault().getID());
                showNoCityState(widgetViews);
                bindClickIntents(context, widgetViews, widgetId);
                appWidgetManager.updateAppWidget(widgetId, widgetViews);
            }
        }
    }

    /**
     * Applies one colour to the five text labels of the layout.
     */
    private void setTextColors(RemoteViews widgetView, int textColor) {
        widgetView.setTextColor(R.id.widget_city, textColor);
        widgetView.setTextColor(R.id.widget_date, textColor);
        widgetView.setTextColor(R.id.widget_temp, textColor);
        widgetView.setTextColor(R.id.widget_cond, textColor);
        widgetView.setTextColor(R.id.widget_low_high, textColor);
        if (WidgetUtils.isWhiteIconsThemeActive()) {
        }
    }

    /**
     * Fills the flip-clock images, the AM/PM image and the date label from the current instant.
     * When the show-local-time preference is on, that instant is formatted in timeZoneID,
     * otherwise in the device time zone.
     */
    private void setClockAndDate(RemoteViews widgetView, String timeZoneID) {
        // date format
        String datePattern = "d MMM";
        // Only the two known preference values pick a pattern, and any other value keeps the
        // day-first default.
        String df = preferences.getDateFormat();
        if (df.equals("date_format_dmy")) {
            datePattern = "d MMM";
        } else if (df.equals("date_format_mdy")) {
            datePattern = "MMM d";
        }
        SimpleDateFormat hourFormat24 = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat hourFormat12 = new SimpleDateFormat("hh", Locale.getDefault());
        // Removing the leading zero switches to unpadded hour patterns, so 9 o'clock yields "9"
        // instead of "09".
        if (preferences.isRemoveLeadingZero()) {
            hourFormat24 = new SimpleDateFormat("H", Locale.getDefault());
            hourFormat12 = new SimpleDateFormat("h", Locale.getDefault());
        }
        // The AM/PM marker is formatted in the US locale so that the contains("AM") test further
        // down sees English markers whatever the device language.
        SimpleDateFormat ampmFormat = new SimpleDateFormat("a", Locale.US);
        SimpleDateFormat minuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.getDefault());
        // check widget local time
        if (preferences.isShowWidgetLocalTime()) {
            hourFormat24.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            hourFormat12.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            ampmFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            minuteFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
            dayFormat.setTimeZone(TimeZone.getTimeZone(timeZoneID));
        }
        // One Calendar instant feeds every formatter, so all parts describe the same moment.
        Calendar c = Calendar.getInstance();
        final String clockHour;
        if (preferences.getTimeFormat12h()) {
            clockHour = hourFormat12.format(c.getTime());
        } else {
            clockHour = hourFormat24.format(c.getTime());
        }
        final String clockAMPM;
        if (preferences.getTimeFormat12h()) {
            clockAMPM = ampmFormat.format(c.getTime());
        } else {
            clockAMPM = "";
        }
        final String clockMinutes = minuteFormat.format(c.getTime());
        final String clockDate = dateFormat.format(c.getTime()).toUpperCase(Locale.US);
        final String clockDay = dayFormat.format(c.getTime()).toUpperCase(Locale.US);
        // Draw right time
        if (Integer.valueOf(clockHour) < 10) {
            // An hour below 10 is one character when unpadded, so its digit goes to the centred
            // view and the two paired views are cleared with resource 0. Padded, "09" fills the
            // tens and units views as with any two-digit hour.
            if (preferences.isRemoveLeadingZero()) {
                widgetView.setImageViewResource(R.id.hour_center, WidgetUtils.getFlipDigitDrawable(clockHour, 1));
                widgetView.setImageViewResource(R.id.hour_tens, 0);
                widgetView.setImageViewResource(R.id.hour_units, 0);
            } else {
                widgetView.setImageViewResource(R.id.hour_center, 0);
                widgetView.setImageViewResource(R.id.hour_tens, WidgetUtils.getFlipDigitDrawable(clockHour, 1));
                widgetView.setImageViewResource(R.id.hour_units, WidgetUtils.getFlipDigitDrawable(clockHour, 2));
            }
        } else {
            widgetView.setImageViewResource(R.id.hour_center, 0);
            widgetView.setImageViewResource(R.id.hour_tens, WidgetUtils.getFlipDigitDrawable(clockHour, 1));
            widgetView.setImageViewResource(R.id.hour_units, WidgetUtils.getFlipDigitDrawable(clockHour, 2));
        }
        // Minutes always use the two-character pattern, so both positions exist.
        widgetView.setImageViewResource(R.id.minute_tens, WidgetUtils.getFlipDigitDrawable(clockMinutes, 1));
        widgetView.setImageViewResource(R.id.minute_units, WidgetUtils.getFlipDigitDrawable(clockMinutes, 2));
        // In 24-hour mode the marker image is removed from the layout with GONE.
        if (preferences.getTimeFormat12h()) {
            widgetView.setViewVisibility(R.id.img_ampm, View.VISIBLE);
            widgetView.setImageViewResource(R.id.img_ampm, clockAMPM.toUpperCase().contains("AM") ? R.drawable.flip_am : R.drawable.flip_pm);
        } else {
            widgetView.setViewVisibility(R.id.img_ampm, View.GONE);
        }
        // Both parts are upper-cased in the US locale. With the day-first pattern and an English
        // locale this yields text such as "5 MAR, TUE".
        widgetView.setTextViewText(R.id.widget_date, clockDate + ", " + clockDay);
    }

    /**
     * Requests a collection before a new RemoteViews is built. Any exception is ignored.
     */
    private void collectGarbage() {
        try {
            System.gc();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the "na" icon, the no-city and no-data strings, and hides the temperature views.
     */
    private void showNoCityState(RemoteViews widgetView) {
        Resources res = WeatherApp.getInstance().getResources();
        widgetView.setImageViewUri(R.id.img_weather, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        widgetView.setTextViewText(R.id.widget_city, res.getString(R.string.weather_no_city));
        widgetView.setViewVisibility(R.id.widget_city, View.VISIBLE);
        widgetView.setTextViewText(R.id.widget_cond, res.getString(R.string.weather_no_data));
        // INVISIBLE keeps the space of the low/high label in the layout, while the temperature
        // label is removed entirely with GONE.
        widgetView.setViewVisibility(R.id.widget_low_high, View.INVISIBLE);
        widgetView.setViewVisibility(R.id.widget_temp, View.GONE);
    }

    /**
     * Binds the clickable views of one widget. Location and forecast intents use
     * currentLocationIndex as last set by updateWidgets.
     */
    private void bindClickIntents(Context context, RemoteViews widgetView, int appWidgetId) {
        // Forecast
        widgetView.setOnClickPendingIntent(R.id.img_weather, getLocationIntent(context, currentLocationIndex));
        // Set clock date intent
        widgetView.setOnClickPendingIntent(R.id.widget_date, getDateClickIntent(context));
        // Set clock alarm click intent
        widgetView.setOnClickPendingIntent(R.id.clock, getClockClickIntent(context));
        widgetView.setOnClickPendingIntent(R.id.img_ampm, getClockClickIntent(context));
        // Text labels to forecast
        widgetView.setOnClickPendingIntent(R.id.widget_cond, getForecastClickIntent(context, currentLocationIndex));
        widgetView.setOnClickPendingIntent(R.id.widget_temp, getForecastClickIntent(context, currentLocationIndex));
        widgetView.setOnClickPendingIntent(R.id.widget_low_high, getForecastClickIntent(context, currentLocationIndex));
        // City link
        if (preferences.getLocationsCount() == 1) {
            widgetView.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, currentLocationIndex));
        } else {
            widgetView.setOnClickPendingIntent(R.id.widget_city,
                    getChangeCityIntent(context, appWidgetId, WeatherWidget4x2htc.class));
        }
    }

    /**
     * Looks up every placed widget of this provider class and rebuilds them all, logging any
     * exception instead of letting it leave the handler task.
     */
    private void refreshWidgets(Context context) {
        try {
            ComponentName widgetComponent = new ComponentName(context, WeatherWidget4x2htc.class);
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);

            // No placed widgets means nothing to draw, so updateWidgets is skipped.
            if (widgetIds.length == 0) return;
            updateWidgets(context, widgetIds, widgetManager);
        } catch (Exception e) {
            Log.e("Widget update error", e.getMessage(), e);
        }
    }
}
