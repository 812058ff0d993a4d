/*
 * Draws the 4x3 home-screen weather widget: for each widget id it finds which saved location to
 * show, fills a RemoteViews with current, daily or hourly forecast, a clock and date rendered as
 * bitmaps, and click targets, then pushes it to AppWidgetManager. onUpdate calls updateWidgets
 * directly, and onReceive posts updateAllWidgets to the handler, which collects every id of this
 * provider. The stored per-widget row is created on first draw, clamped when its index passes the
 * last location, advanced with wrap-around by the change-city intent, and deleted in onDeleted. A
 * single RemoteViews, the current location index and the three bitmaps are instance fields shared
 * by all ids in one pass, so the steps inside the loop must run in the order written.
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
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;

/**
 * Home-screen widget provider for the 4x3 layout. Each widget instance has a stored row in which
 * the cityIndex field holds the index of the location it shows and the widgetId field holds the
 * widget id. The clock, AM/PM marker and date are drawn as bitmaps in the chosen widget font.
 */
public class WeatherWidget4x3 extends WeatherWidgetProvider {

    /**
     * Built once per updateWidgets call and reused for every id in its loop, so a setting made for
     * one id stays in place for the next unless it is overwritten.
     */
    private RemoteViews remoteViews = null;
    /**
     * Assigned per widget inside the loop and read by setClickIntents, so the click intents must
     * be bound after it is set for the same id; the no-location branch leaves it as it was.
     */
    private int locationIndex = 0;

    /**
     * Bitmaps from the latest updateClockForZone call, kept in fields so recycleBitmaps can free
     * them at the start of the next pass.
     */
    private Bitmap clockBitmap;
    private Bitmap dateBitmap;
    private Bitmap ampmBitmap;

    /**
     * Binds the tap targets: the three weather areas and the city label open the location at
     * locationIndex, while date, clock, alarm, forecast, refresh and battery get their own
     * intents. Because locationIndex is a field, this must run after the loop has set it for the
     * same widget.
     */
    private void setClickIntents(Context context, RemoteViews views, int appWidgetId) {
        views.setOnClickPendingIntent(R.id.widget_mid_layout, getLocationIntent(context, locationIndex));
        views.setOnClickPendingIntent(R.id.widget_weather_layout, getLocationIntent(context, locationIndex));
        views.setOnClickPendingIntent(R.id.widget_days_layout, getLocationIntent(context, locationIndex));

        views.setOnClickPendingIntent(R.id.img_date, getDateClickIntent(context));
        views.setOnClickPendingIntent(R.id.widget_alarm, getClockClickIntent(context));
        views.setOnClickPendingIntent(R.id.img_clock, getClockClickIntent(context));
        views.setOnClickPendingIntent(R.id.img_ampm, getClockClickIntent(context));
        views.setOnClickPendingIntent(R.id.widget_forecast, getForecastClickIntent(context, locationIndex));
        views.setOnClickPendingIntent(R.id.layout_refresh, getForceUpdateIntent(context));
        views.setOnClickPendingIntent(R.id.widget_battery_layout, getPowerUsageIntent(context));
        // Exactly one location makes the city label open it; zero or several locations fall to the
        // else branch and bind the change-city intent for this widget id and class instead.
        if (preferences.getLocationsCount() == 1) {
            views.setOnClickPendingIntent(R.id.widget_city, getLocationIntent(context, locationIndex));
        } else {
            views.setOnClickPendingIntent(R.id.widget_city, getChangeCityIntent(context, appWidgetId, WeatherWidget4x3.class));
        }
    }

    /**
     * Redraws the given ids in one pass: frees old bitmaps, loads helpers, builds a fresh 4x3
     * RemoteViews, tints it once, then fills and pushes it per id. Exceptions are not caught here,
     * so onUpdate and updateAllWidgets each wrap the call.
     */
    private void updateWidgets(Context context, int[] appWidgetIds, AppWidgetManager appWidgetManager) {
        // Must come before any rendering, since updateClockForZone overwrites the bitmap fields
        // and the old objects would then no longer be reachable for recycling.
        recycleBitmaps();

        initHelpers();
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_4x3);

        // Applied once before the loop because the same RemoteViews goes out for every id.
        applyTextColor(remoteViews, preferences.getWidgetTextColor4x3());

        for (int wId : appWidgetIds) {
            // The location count is read afresh for each id; with zero locations every widget
            // takes the no-data branch below.
            if (preferences.getLocationsCount() > 0) {
                ForecastDetails forecastDetails = dataProvider.getAppWidget(wId);

                // A stored row gives the index. If it points past the last location, for example
                // stored index 4 with 3 locations, it becomes 2 and that value is written back so
                // later draws and change-city steps start from a valid index.
                if (forecastDetails != null) {
                    locationIndex = forecastDetails.getCityIndex();
                    if (locationIndex > preferences.getLocationsCount() - 1) {
                        locationIndex = preferences.getLocationsCount() - 1;
                        forecastDetails.setCityIndex(locationIndex);
                        dataProvider.updateAppWidget(forecastDetails);
                    }
                } else {
                    // First update for this widget id: a row is stored pointing at location 0.
                    locationIndex = 0;
                    forecastDetails = new ForecastDetails();
                    forecastDetails.setCityIndex(0);
                    forecastDetails.setWidgetId(wId);

                    dataProvider.insertAppWidget(forecastDetails);
                }

                // The bundle for this index supplies the city record used for icons and the GPS
                // flag, the days list and the hourly list.
                final ForecastBundle forecastBundle = buildWidgetInfo(locationIndex);
                final DailyForecast city = forecastBundle.getCity();
                List<CurrentWeather> days = forecastBundle.getWeather();
                List<pro.caltalio.weather.model.DailyForecast> hours = forecastBundle.getHourly();
                // Entry 0 is the current conditions. Entries 1 to 5 feed the daily slots below,
                // and hours entries 0 to 4 feed the hourly slots. So days needs at least six
                // entries and hours at least five. Otherwise get throws, and the callers' catch
                // blocks end the whole update.
                final CurrentWeather weather = days.get(0);

                remoteViews.setImageViewUri(R.id.img_weather,
                        weatherIcons.getIconUri(weather.getConditionIcon(), city, WeatherIcons.ForecastType.CURRENT, null));
                remoteViews.setTextViewText(R.id.widget_city, weather.getLocation());
                // The GPS marker shows only when the city's flag is exactly 1; any other value
                // hides it and removes its space.
                remoteViews.setViewVisibility(R.id.img_gps_loc, (city.getGpsFlag() == 1) ? View.VISIBLE : View.GONE);

                // toTemperatureInfo is called again for each field; current, low, high and
                // feels-like each get a degree sign, so a low of 14 and a high of 23 show as
                // "14°/23°".
                final String temperature = temperatureFormatter.toTemperatureInfo(weather).current + "°";
                remoteViews.setTextViewText(R.id.widget_temp, temperature);
                remoteViews.setViewVisibility(R.id.widget_temp, View.VISIBLE);
                final String low = temperatureFormatter.toTemperatureInfo(weather).low + "°";
                final String high = temperatureFormatter.toTemperatureInfo(weather).high + "°";
                remoteViews.setTextViewText(R.id.widget_low_high, low + "/" + high);
                final String condition = weather.getCondition();
                remoteViews.setTextViewText(R.id.widget_cond, condition);

                // The feels-like text is the localized label string followed directly by the
                // value, with no separator added here.
                remoteViews.setTextViewText(
                        R.id.widget_feels_like,
                        context.getResources().getString(R.string.weather_feel) + temperatureFormatter.toTemperatureInfo(weather).feelsLike + "°");
                // "h:mma" gives a 12-hour time with the AM/PM marker. "k:mm" gives a 24-hour time
                // in which midnight reads 0, as android.text.format.DateFormat reads "k" as "H".
                final String time_format = (preferences.getTimeFormat12h()) ? "h:mma" : "k:mm";
                // The last update time uses the same 12- or 24-hour pattern as the hourly slots.
                final String updateDate = preferences.getFormattedDateTime(time_format, weather.getUpdateTimestamp());
                remoteViews.setTextViewText(R.id.widget_update_date, updateDate);

                // Humidity reads as label, value and a percent sign, for example label plus "64%".
                remoteViews.setTextViewText(
                        R.id.widget_humidity,
                        context.getResources().getString(R.string.weather_humidity) + weather.getHumidity()  + "%");

                // Element 0 is the speed and element 1 its unit label; they are joined with no
                // space after the translated direction and a comma, giving label + direction + ",
                // " + speed + unit.
                final String[] wind = windFormatter.getWindSpeedWithUnits(weather);
                final String speed = wind[0];
                final String speedLabel = wind[1];
                final String direction = windFormatter.translateWindDirection(weather.getWindDirection());

                remoteViews.setTextViewText(
                        R.id.widget_wind,
                        context.getResources().getString(R.string.weather_wind) + direction + ", " + speed + speedLabel);

                // Daily slots take their weekday from the date of days
                // entries 1 to 5, formatted with "EE".
                final String dayOne = dateFormatter.formatWithPattern("EE", days.get(1).getDate());
                final String dayTwo = dateFormatter.formatWithPattern("EE", days.get(2).getDate());
                final String dayThree = dateFormatter.formatWithPattern("EE", days.get(3).getDate());
                final String dayFour = dateFormatter.formatWithPattern("EE", days.get(4).getDate());
                final String dayFive = dateFormatter.formatWithPattern("EE", days.get(5).getDate());

                // Daily low/high strings are built even when the hourly view is chosen, and the
                // hourly strings below are built even when it is not, so both lists must be long
                // enough whichever view is set.
                final String lowOne =  temperatureFormatter.toTemperatureInfo(days.get(1)).low + "°";
                final String highOne = temperatureFormatter.toTemperatureInfo(days.get(1)).high + "°";
                final String lowTwo =  temperatureFormatter.toTemperatureInfo(days.get(2)).low + "°";
                final String highTwo = temperatureFormatter.toTemperatureInfo(days.get(2)).high + "°";
                final String lowThree =  temperatureFormatter.toTemperatureInfo(days.get(3)).low + "°";
                final String highThree = temperatureFormatter.toTemperatureInfo(days.get(3)).high + "°";
                final String lowFour =  temperatureFormatter.toTemperatureInfo(days.get(4)).low + "°";
                final String highFour = temperatureFormatter.toTemperatureInfo(days.get(4)).high + "°";
                final String lowFive =  temperatureFormatter.toTemperatureInfo(days.get(5)).low + "°";
                final String highFive = temperatureFormatter.toTemperatureInfo(days.get(5)).high + "°";

                // Hourly slots take their time from the date field of hours entries 0 to 4. The
                // same field is parsed with "yyyy-MM-dd k:mm:ss" when choosing the hourly icons.
                final String hourOne = dateFormatter.formatWithPattern(time_format, hours.get(0).getDate());
                final String hourTwo = dateFormatter.formatWithPattern(time_format, hours.get(1).getDate());
                final String hourThree = dateFormatter.formatWithPattern(time_format, hours.get(2).getDate());
                final String hourFour = dateFormatter.formatWithPattern(time_format, hours.get(3).getDate());
                final String hourFive = dateFormatter.formatWithPattern(time_format, hours.get(4).getDate());

                // Hourly slots show one formatted temperature per hour rather than a low/high
                // pair.
                final String hourTmpOne = temperatureFormatter.formatTemperature(hours.get(0)) + "°";
                final String hourTmpTwo = temperatureFormatter.formatTemperature(hours.get(1)) + "°";
                final String hourTmpThree = temperatureFormatter.formatTemperature(hours.get(2)) + "°";
                final String hourTmpFour = temperatureFormatter.formatTemperature(hours.get(3)) + "°";
                final String hourTmpFive = temperatureFormatter.formatTemperature(hours.get(4)) + "°";

                // The preference decides only what goes into the five shared slots: hour labels,
                // single temperatures and hourly icons, or weekday labels, low/high pairs and
                // daily icons.
                if (preferences.isWidgetHourlyView4x3()) {
                    remoteViews.setTextViewText(R.id.widget_day_1, hourOne);
                    remoteViews.setTextViewText(R.id.widget_day_2, hourTwo);
                    remoteViews.setTextViewText(R.id.widget_day_3, hourThree);
                    remoteViews.setTextViewText(R.id.widget_day_4, hourFour);
                    remoteViews.setTextViewText(R.id.widget_day_5, hourFive);

                    remoteViews.setTextViewText(R.id.widget_low_hi_1, hourTmpOne);
                    remoteViews.setTextViewText(R.id.widget_low_hi_2, hourTmpTwo);
                    remoteViews.setTextViewText(R.id.widget_low_hi_3, hourTmpThree);
                    remoteViews.setTextViewText(R.id.widget_low_hi_4, hourTmpFour);
                    remoteViews.setTextViewText(R.id.widget_low_hi_5, hourTmpFive);

                    // Hourly icons pass the parsed time of that hour as the last argument, while
                    // current and daily icons pass null.
                    remoteViews.setImageViewUri(R.id.img_icon_1,
                            weatherIcons.getIconUri(hours.get(0).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, dateFormatter.parseDate(hours.get(0).getDate(), "yyyy-MM-dd k:mm:ss")));
                    remoteViews.setImageViewUri(R.id.img_icon_2,
                            weatherIcons.getIconUri(hours.get(1).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY,  dateFormatter.parseDate(hours.get(1).getDate(), "yyyy-MM-dd k:mm:ss")));
                    remoteViews.setImageViewUri(R.id.img_icon_3,
                            weatherIcons.getIconUri(hours.get(2).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY,  dateFormatter.parseDate(hours.get(2).getDate(), "yyyy-MM-dd k:mm:ss")));
                    remoteViews.setImageViewUri(R.id.img_icon_4,
                            weatherIcons.getIconUri(hours.get(3).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY,  dateFormatter.parseDate(hours.get(3).getDate(), "yyyy-MM-dd k:mm:ss")));
                    remoteViews.setImageViewUri(R.id.img_icon_5,
                            weatherIcons.getIconUri(hours.get(4).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY,  dateFormatter.parseDate(hours.get(4).getDate(), "yyyy-MM-dd k:mm:ss")));

                } else {
                    remoteViews.setTextViewText(R.id.widget_day_1, dayOne);
                    remoteViews.setTextViewText(R.id.widget_day_2, dayTwo);
                    remoteViews.setTextViewText(R.id.widget_day_3, dayThree);
                    remoteViews.setTextViewText(R.id.widget_day_4, dayFour);
                    remoteViews.setTextViewText(R.id.widget_day_5, dayFive);

                    remoteViews.setTextViewText(R.id.widget_low_hi_1, lowOne + "/" + highOne);
                    remoteViews.setTextViewText(R.id.widget_low_hi_2, lowTwo + "/" + highTwo);
                    remoteViews.setTextViewText(R.id.widget_low_hi_3, lowThree + "/" + highThree);
                    remoteViews.setTextViewText(R.id.widget_low_hi_4, lowFour + "/" + highFour);
                    remoteViews.setTextViewText(R.id.widget_low_hi_5, lowFive + "/" + highFive);

                    remoteViews.setImageViewUri(R.id.img_icon_1, weatherIcons.getIconUri(days.get(1).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                    remoteViews.setImageViewUri(R.id.img_icon_2, weatherIcons.getIconUri(days.get(2).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                    remoteViews.setImageViewUri(R.id.img_icon_3, weatherIcons.getIconUri(days.get(3).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                    remoteViews.setImageViewUri(R.id.img_icon_4, weatherIcons.getIconUri(days.get(4).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                    remoteViews.setImageViewUri(R.id.img_icon_5, weatherIcons.getIconUri(days.get(5).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                }

                // Day labels and value slots are set visible here because showNoData sets the day
                // labels GONE; both paths set these ids explicitly rather than leaving them to the
                // layout.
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

                // The clock receives the location's time zone id; updateClockForZone uses it only
                // when the local-time preference is on.
                updateClockForZone(remoteViews, weather.getTimeZone());
                updateAlarm(remoteViews);
                updateBattery(remoteViews);
                // The refresh area is reset to its idle look, icon shown and progress bar hidden;
                // applyLayoutVisibility runs after this and may hide layout_refresh again when the
                // update date is turned off.
                remoteViews.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.img_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress_bar, View.INVISIBLE);
                // Bound per id because the change-city intent carries this widget id and the
                // location intents use the index just chosen.
                setClickIntents(context, remoteViews, wId);
                applyLayoutVisibility(remoteViews);
                appWidgetManager.updateAppWidget(wId, remoteViews);
            } else {
                // Without locations the clock uses the device's default zone.
                // applyLayoutVisibility runs before showNoData, so the no-data hiding of update
                // date, refresh area, temperatures, wind and humidity overrides the user's
                // visibility preferences.
                updateClockForZone(remoteViews, TimeZone.getDefault().getID());
                updateAlarm(remoteViews);
                updateBattery(remoteViews);
                applyLayoutVisibility(remoteViews);
                showNoData(remoteViews);

                setClickIntents(context, remoteViews, wId);
                appWidgetManager.updateAppWidget(wId, remoteViews);
            }
        }
    }

    /**
     * Sets the chosen color on every text view, and on image views through setColorFilter, so the
     * rendered clock, AM/PM and date bitmaps and the small status icons take the same color.
     */
    private void applyTextColor(RemoteViews widget, int color) {
        widget.setTextColor(R.id.widget_city, color);
        widget.setTextColor(R.id.widget_battery, color);
        widget.setTextColor(R.id.widget_alarm, color);
        widget.setTextColor(R.id.widget_humidity, color);
        widget.setTextColor(R.id.widget_wind, color);
        widget.setTextColor(R.id.widget_temp, color);
        widget.setTextColor(R.id.widget_feels_like, color);
        widget.setTextColor(R.id.widget_cond, color);
        widget.setTextColor(R.id.widget_low_high, color);
        widget.setTextColor(R.id.widget_update_date, color);
        widget.setTextColor(R.id.widget_day_1, color);
        widget.setTextColor(R.id.widget_day_2, color);
        widget.setTextColor(R.id.widget_day_3, color);
        widget.setTextColor(R.id.widget_day_4, color);
        widget.setTextColor(R.id.widget_day_5, color);
        widget.setTextColor(R.id.widget_low_hi_1, color);
        widget.setTextColor(R.id.widget_low_hi_2, color);
        widget.setTextColor(R.id.widget_low_hi_3, color);
        widget.setTextColor(R.id.widget_low_hi_4, color);
        widget.setTextColor(R.id.widget_low_hi_5, color);

        widget.setInt(R.id.img_date, "setColorFilter", color);
        widget.setInt(R.id.img_clock, "setColorFilter", color);
        widget.setInt(R.id.img_ampm, "setColorFilter", color);
        widget.setInt(R.id.img_alarm, "setColorFilter", color);
        widget.setInt(R.id.img_battery, "setColorFilter", color);
        widget.setInt(R.id.img_gps_loc, "setColorFilter", color);
        widget.setInt(R.id.img_refresh, "setColorFilter",color);

        // Weather condition icons are tinted only under the white-icons theme; otherwise they keep
        // their own colors.
        if (WidgetUtils.isWhiteIconsThemeActive()) {
            widget.setInt(R.id.img_weather, "setColorFilter", color);
            widget.setInt(R.id.img_icon_1, "setColorFilter", color);
            widget.setInt(R.id.img_icon_2, "setColorFilter", color);
            widget.setInt(R.id.img_icon_3, "setColorFilter", color);
            widget.setInt(R.id.img_icon_4, "setColorFilter", color);
            widget.setInt(R.id.img_icon_5, "setColorFilter", color);
        }
    }

    /**
     * Renders clock, AM/PM and date as bitmaps in the 4x3 font. The date pattern is "d MMM" unless
     * the preference is exactly "date_format_dmy" ("d MMM yyyy") or "date_format_mdy" ("MMM d
     * yyyy").
     */
    private void updateClockForZone(RemoteViews widget, String timeZoneId) {
        String date_format_pattern = "d MMM";
        String date_format = preferences.getDateFormat();
        if (date_format.equals("date_format_dmy")) {
            date_format_pattern = "d MMM yyyy";
        } else if (date_format.equals("date_format_mdy")) {
            date_format_pattern = "MMM d yyyy";
        }

        // Hours are zero-padded by default: at 09:07 "HH" gives "09" and "hh" gives "09"; with the
        // remove-leading-zero preference "H" and "h" give "9". At 21:07, "HH" gives "21" and "h"
        // gives "9".
        SimpleDateFormat hour_fmt = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat hour_fmt_12h = new SimpleDateFormat("hh", Locale.getDefault());
        if (preferences.isRemoveLeadingZero()) {
            hour_fmt = new SimpleDateFormat("H", Locale.getDefault());
            hour_fmt_12h = new SimpleDateFormat("h", Locale.getDefault());
        }
        // Locale.US keeps the marker as "AM" or "PM" whatever the device language; it is used only
        // in 12-hour mode.
        final SimpleDateFormat displayAMPM = new SimpleDateFormat("a", Locale.US);
        final SimpleDateFormat minutes = new SimpleDateFormat("mm", Locale.getDefault());
        final SimpleDateFormat display_date = new SimpleDateFormat(date_format_pattern, Locale.getDefault());
        final SimpleDateFormat display_day = new SimpleDateFormat("EE", Locale.getDefault());

        // Only with the local-time preference do the formatters switch to the location's zone;
        // otherwise they keep the device default zone. Java maps an unknown zone id to GMT.
        if (preferences.isShowWidgetLocalTime()) {
            hour_fmt.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            hour_fmt_12h.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            displayAMPM.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            minutes.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            display_date.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            display_day.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }

        // One Calendar instant feeds every part, so hour, minutes and date cannot straddle a
        // minute or day boundary between calls.
        final Calendar current_time = Calendar.getInstance();
        final String clock = (preferences.getTimeFormat12h()) ? hour_fmt_12h.format(current_time.getTime()) : hour_fmt.format(current_time.getTime());
        final String ampm = (preferences.getTimeFormat12h()) ? displayAMPM.format(current_time.getTime()) : "";
        final String min = minutes.format(current_time.getTime());
        // Date and weekday are upper-cased with Locale.US, so the date bitmap reads like "<DATE>,
        // <WEEKDAY>" in capitals.
        final String day = display_date.format(current_time.getTime()).toUpperCase(Locale.US);
        final String dayofweek = display_day.format(current_time.getTime()).toUpperCase(Locale.US);

        // Hour and minutes are joined with a colon before rendering, for example "9:07"; the AM/PM
        // marker gets its own bitmap and view.
        clockBitmap = textRenderer.renderText(
                clock + ":" + min,
                preferences.getWidgetFont4x3(),
                Color.WHITE,
                Color.BLACK,
                45,
                false);
        widget.setImageViewBitmap(R.id.img_clock, clockBitmap);

        // In 24-hour mode the AM/PM view is hidden and no AM/PM bitmap is rendered in this call.
        if (preferences.getTimeFormat12h()) {
            ampmBitmap = textRenderer.renderText(
                    ampm,
                    preferences.getWidgetFont4x3(),
                    Color.WHITE,
                    Color.BLACK,
                    22,
                    false);
            widget.setViewVisibility(R.id.img_ampm, View.VISIBLE);
            widget.setImageViewBitmap(R.id.img_ampm, ampmBitmap);
        } else {
            widget.setViewVisibility(R.id.img_ampm, View.GONE);
        }

        dateBitmap = textRenderer.renderText(
                day + ", " + dayofweek,
                preferences.getWidgetFont4x3(),
                Color.WHITE,
                Color.BLACK,
                24,
                false);
        widget.setImageViewBitmap(R.id.img_date, dateBitmap);
    }

    /**
     * The three recycles sit in one try in the order clock, date, AM/PM, so the first null field
     * ends the step: on the first call nothing is recycled, and if only the AM/PM field is null
     * the clock and date are freed but System.gc is skipped.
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
            // bitmaps may not have been created yet
        }
    }

    /**
     * Applies the 4x3 appearance preferences. The transparency block sets the two dividers and all
     * three separators first; the update-date and battery toggles then set divider2 and divider
     * again, GONE when transparent, and the last line sets separator_line_3 again from the
     * low/high and update-date toggles, so later lines win.
     */
    private void applyLayoutVisibility(RemoteViews views) {
        if (preferences.isWidgetTransparent4x3()) {
            // A background resource of 0 clears the background, which is how the transparent style
            // is made.
            views.setInt(R.id.widget_layout, "setBackgroundResource", 0);
            views.setViewVisibility(R.id.divider, View.INVISIBLE);
            views.setViewVisibility(R.id.divider2, View.INVISIBLE);
            views.setViewVisibility(R.id.separator_line, View.INVISIBLE);
            views.setViewVisibility(R.id.separator_line_2, View.INVISIBLE);
            views.setViewVisibility(R.id.separator_line_3, View.INVISIBLE);
        } else {
            views.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.widget_background);
            views.setViewVisibility(R.id.divider, View.VISIBLE);
            views.setViewVisibility(R.id.divider2, View.VISIBLE);
            views.setViewVisibility(R.id.separator_line, View.VISIBLE);
            views.setViewVisibility(R.id.separator_line_2, View.VISIBLE);
            views.setViewVisibility(R.id.separator_line_3, View.VISIBLE);
        }

        views.setViewVisibility(R.id.widget_alarm_layout, (preferences.isShowWidgetAlarm4x3()) ? View.VISIBLE : View.GONE);

        // Turning off the update date also hides the refresh area and divider2, so refresh is
        // reachable only while the update date is shown.
        if (preferences.isShowWidgetUpdateDate4x3()) {
            views.setViewVisibility(R.id.widget_update_date, View.VISIBLE);
            views.setViewVisibility(R.id.divider2, preferences.isWidgetTransparent4x3() ? View.GONE : View.VISIBLE);
            views.setViewVisibility(R.id.layout_refresh, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_update_date, View.GONE);
            views.setViewVisibility(R.id.divider2, View.GONE);
            views.setViewVisibility(R.id.layout_refresh, View.GONE);
        }

        if (preferences.isShowWidgetBattery4x3()) {
            views.setViewVisibility(R.id.widget_battery_layout, View.VISIBLE);
            views.setViewVisibility(R.id.divider, preferences.isWidgetTransparent4x3() ? View.GONE : View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.widget_battery_layout, View.GONE);
            views.setViewVisibility(R.id.divider, View.GONE);
        }

        // Each of these detail lines is removed from the layout (GONE) when its preference is off,
        // so the remaining lines close up.
        views.setViewVisibility(R.id.widget_feels_like, (preferences.isShowWidgetFeelsLike4x3()) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_wind, (preferences.isShowWidgetWind4x3()) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_humidity, (preferences.isShowWidgetHumidity4x3()) ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.widget_low_high, (preferences.isShowWidgetLowHigh4x3()) ? View.VISIBLE : View.GONE);
        // The third separator shows while either the low/high line or the update date is shown,
        // whatever the transparency setting chose above.
        views.setViewVisibility(R.id.separator_line_3, (preferences.isShowWidgetLowHigh4x3() || preferences.isShowWidgetUpdateDate4x3()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the widget for the no-location case: "na" icons with no city, placeholder texts, and
     * most detail views hidden. Resources come from WeatherApp's context, not from the caller's.
     */
    private void showNoData(RemoteViews remoteViews) {
        Resources resources = WeatherApp.getContext().getResources();

        remoteViews.setImageViewUri(R.id.img_weather, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        remoteViews.setImageViewUri(R.id.img_icon_1, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        remoteViews.setImageViewUri(R.id.img_icon_2, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        remoteViews.setImageViewUri(R.id.img_icon_3, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        remoteViews.setImageViewUri(R.id.img_icon_4, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));
        remoteViews.setImageViewUri(R.id.img_icon_5, weatherIcons.getIconUri("na", null, WeatherIcons.ForecastType.DAYLY, null));

        remoteViews.setTextViewText(R.id.widget_city, resources.getString(R.string.weather_no_city));
        remoteViews.setViewVisibility(R.id.widget_city, View.VISIBLE);
        remoteViews.setTextViewText(R.id.widget_cond, resources.getString(R.string.weather_no_data));

        remoteViews.setViewVisibility(R.id.widget_update_date, View.GONE);
        remoteViews.setViewVisibility(R.id.divider2, View.GONE);
        remoteViews.setViewVisibility(R.id.layout_refresh, View.GONE);

        // Low/high is INVISIBLE rather than GONE, so it keeps its space while the other detail
        // lines collapse.
        remoteViews.setViewVisibility(R.id.widget_low_high, View.INVISIBLE);

        remoteViews.setViewVisibility(R.id.img_gps_loc, View.GONE);

        remoteViews.setViewVisibility(R.id.widget_feels_like, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_temp, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_wind, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_humidity, View.GONE);

        // Day labels are removed while the value slots stay and show the no-data text in each of
        // the five positions.
        remoteViews.setViewVisibility(R.id.widget_day_1, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_day_2, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_day_3, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_day_4, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_day_5, View.GONE);

        remoteViews.setTextViewText(R.id.widget_low_hi_1, resources.getString(R.string.weather_no_data));
        remoteViews.setTextViewText(R.id.widget_low_hi_2, resources.getString(R.string.weather_no_data));
        remoteViews.setTextViewText(R.id.widget_low_hi_3, resources.getString(R.string.weather_no_data));
        remoteViews.setTextViewText(R.id.widget_low_hi_4, resources.getString(R.string.weather_no_data));
        remoteViews.setTextViewText(R.id.widget_low_hi_5, resources.getString(R.string.weather_no_data));
    }

    /**
     * Looks up every placed instance of this provider and redraws them together; with no instances
     * nothing is drawn. Any exception, including index errors from short forecast lists, is logged
     * and ends the pass.
     */
    private void updateAllWidgets(Context mContext) {
        try {
            ComponentName thisWidget = new ComponentName(mContext, WeatherWidget4x3.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            if (appWidgetIds.length != 0) {
                updateWidgets(mContext, appWidgetIds, appWidgetManager);
            }
        } catch (Exception e) {
            Log.e("Widget update error", e.getMessage(), e);
        }
    }

    /**
     * Removes the stored row for each deleted id. The store is created here if it is still null,
     * since this path does not call initHelpers before using it.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i=0; i<appWidgetIds.length; i++) {
            int wId = appWidgetIds[i];
            if (dataProvider == null) {
                dataProvider = new WeatherStore(context);
            }
            dataProvider.deleteAppWidget(wId);
        }
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Calls super first, which dispatches standard widget broadcasts to onUpdate and onDeleted,
     * then loads the helpers that the posted tasks use. A standard update intent therefore reaches
     * updateWidgets twice: once through onUpdate and once through the posted task.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        super.onReceive(context, intent);
        initHelpers();
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
                intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_UPDATE") ||
                intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // The redraw is posted to the handler, so it runs after onReceive returns rather than
            // inside it.
            handler.post(new Runnable() {
                public void run() {
                    updateAllWidgets(context);
                }
            });
        }
        // Change-city advances this widget's stored index by one and wraps: with 3 locations,
        // index 0 becomes 1 and index 2 becomes 0. A widget with no row is stored at 1, the step
        // from 0; when locations exist and 1 is past the last one, the next updateWidgets clamps
        // it.
        if (intent.getAction().equals("pro.caltalio.weather.action.APPWIDGET_CHANGE_CITY") && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            // The default 0 is never used, because the condition already requires the extra.
            final int wId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            handler.post(new Runnable() {
                public void run() {
                    ForecastDetails forecastDetails = dataProvider.getAppWidget(wId);
                    int currentLocationsCount = preferences.getLocationsCount();
                    int nextIndex;

                    if (forecastDetails != null) {
                        // advance to the next location, wrapping back to the first
                        nextIndex = forecastDetails.getCityIndex();
                        ++nextIndex;
                        currentLocationsCount = currentLocationsCount - 1;
                        if (nextIndex > currentLocationsCount) {
                            nextIndex = 0;
                        }
                        forecastDetails.setCityIndex(nextIndex);
                        dataProvider.updateAppWidget(forecastDetails);
                    } else {
                        forecastDetails = new ForecastDetails();
                        nextIndex = 1;
                        forecastDetails.setCityIndex(nextIndex);
                        forecastDetails.setWidgetId(wId);

                        dataProvider.insertAppWidget(forecastDetails);
                    }

                    // Redraws every instance of this provider, not only the one whose city
                    // changed.
                    updateAllWidgets(context);
                }
            });
        }
    }

    /**
     * Errors from updateWidgets are swallowed so that super.onUpdate still runs; when one id
     * fails, the ids after it in the array are not redrawn in this pass.
     */
    @Override
    public void onUpdate(Context mContext, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            updateWidgets(mContext, appWidgetIds, appWidgetManager);
        } catch (Exception e) {
            // update failures are ignored
        }
        super.onUpdate(mContext, appWidgetManager, appWidgetIds);
    }

}
