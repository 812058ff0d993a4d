/*
 * Builds and posts the app's ongoing weather notification from locally stored forecasts, or
 * cancels it. Each start goes through onStartCommand, which checks the notification preference,
 * calls showNotification or clearNotification, and then stops itself, so the service lives for a
 * single rebuild. showNotification loads one bundle per stored city, picks the home city, formats
 * current, daily and hourly values, fills a small and an expanded RemoteViews layout, and attaches
 * tap and refresh PendingIntents. Text and icon colors come from NotificationColors, which reads
 * the system's default notification colors from a rendered template, unless the user chose a
 * custom color. The time of posting is stored under notification_timestamp and reset to 0 on
 * clearing.
 */
package pro.caltalio.weather.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;

public class NotificationService extends Service
{
    private Context context;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    /**
     * A fixed id, so each notify replaces the same notification and cancel removes it.
     */
    private int notificationId;
    private Preferences preferences;
    private TemperatureFormatter converter;
    private WindFormatter windFormatter;
    private DateFormatter formatter;

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        context = this;
        // A private preference file separate from Preferences; it holds notification_timestamp and
        // notification_temp_color.
        this.prefs = context.getSharedPreferences("caltalio_weather", Context.MODE_PRIVATE);
        this.notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notificationId = 19813;
        preferences = Preferences.getInstance();
        converter = new TemperatureFormatter();
        windFormatter = new WindFormatter();
        formatter = new DateFormatter();
    }

    /**
     * Returns one ForecastBundle per stored city, in getCities order, with that city's daily and
     * hourly lists looked up by name; with no cities it returns an empty list. The city has the
     * forecast-package DailyForecast type, while the hourly list uses the model-package type of
     * the same simple name.
     */
    private List<ForecastBundle> loadForecastItems(Context context)
    {
        WeatherStore db = new WeatherStore(context);
        List<DailyForecast> cities = db.getCities();
        int count = cities.size();
        List<ForecastBundle> forecastBundleItemList = new ArrayList<>();
        if (count > 0)
        {
            for (int i = 0; i < count; i++)
            {
                DailyForecast city = cities.get(i);
                List<CurrentWeather> cwList = db.getWeather(city.getName());
                List<pro.caltalio.weather.model.DailyForecast> dfList = db.getHourly(city.getName());
                ForecastBundle fwi = new ForecastBundle(city, cwList, dfList);
                forecastBundleItemList.add(fwi);
            }
        }
        return forecastBundleItemList;
    }

    private void clearNotification()
    {
        // A timestamp of 0 marks that no notification is shown; apply writes in the background,
        // unlike the commit at the end of showNotification.
        prefs.edit().putLong("notification_timestamp", 0L).apply();
        notificationManager.cancel(this.notificationId);
    }

    /**
     * Builds a NotificationColors on every call, which renders a template notification each time.
     * The view gets the system title color when the default-color preference is on, and the parsed
     * custom color otherwise. parseColor runs in both cases, so a stored string it cannot parse
     * throws IllegalArgumentException, which ends up in onStartCommand's catch.
     */
    private void applyTextColor(RemoteViews rv, int id)
    {
        final NotificationColors nc = new NotificationColors(this);
        final int titleColor = nc.getTitleColor();
        final int textColor = nc.getTextColor();
        final int c = Color.parseColor(preferences.getNotificationTextColor());
        rv.setTextColor(id, preferences.isNotificationTextColorDefault() ? titleColor : c);
    }

    private void showNotification()
    {
        String widgetPackageName = context.getPackageName();
        PendingIntent contentIntent;

        boolean autoColor = prefs.getString("notification_temp_color", "1").equals("1");

        RemoteViews rv;
        RemoteViews rvExp;
        // Both layouts are always created, but the expanded one is filled and attached only when
        // the expanded-notification preference is on.
        rv = new RemoteViews(widgetPackageName, R.layout.notification_small);
        rvExp = new RemoteViews(widgetPackageName, R.layout.notification_expanded);

        applyTextColor(rv, R.id.notification_description);
        applyTextColor(rv, R.id.notification_data);
        applyTextColor(rv, R.id.notification_temp);
        applyTextColor(rv, R.id.notification_temp_hi);
        applyTextColor(rv, R.id.notification_temp_low);
        applyTextColor(rv, R.id.notification_update_time);
        applyTextColor(rv, R.id.notification_city);

        if(preferences.isExpandedNotificationEnabled())
        {
            applyTextColor(rvExp, R.id.notification_description);
            applyTextColor(rvExp, R.id.notification_temp);
            applyTextColor(rvExp, R.id.notification_temp_low);
            applyTextColor(rvExp, R.id.notification_temp_hi);
            applyTextColor(rvExp, R.id.notification_update_time);
            applyTextColor(rvExp, R.id.notification_city);

            applyTextColor(rvExp, R.id.notification_day_1);
            applyTextColor(rvExp, R.id.notification_day_2);
            applyTextColor(rvExp, R.id.notification_day_3);
            applyTextColor(rvExp, R.id.notification_day_4);
            applyTextColor(rvExp, R.id.notification_day_5);

            applyTextColor(rvExp, R.id.notification_low_hi_1);
            applyTextColor(rvExp, R.id.notification_low_hi_2);
            applyTextColor(rvExp, R.id.notification_low_hi_3);
            applyTextColor(rvExp, R.id.notification_low_hi_4);
            applyTextColor(rvExp, R.id.notification_low_hi_5);
        }

        // Icons are tinted only under the white-icons theme; otherwise they keep their own colors.
        applyIconTint(rv, R.id.notification_image);
        applyIconTint(rv, R.id.notification_update_image);
        if(preferences.isExpandedNotificationEnabled())
        {
            applyIconTint(rvExp, R.id.notification_image);
            applyIconTint(rvExp, R.id.notification_update_image);

            applyIconTint(rvExp, R.id.img_icon_1);
            applyIconTint(rvExp, R.id.img_icon_2);
            applyIconTint(rvExp, R.id.img_icon_3);
            applyIconTint(rvExp, R.id.img_icon_4);
            applyIconTint(rvExp, R.id.img_icon_5);
        }

        List<ForecastBundle> bundles = loadForecastItems(context);

        // An empty store clears any notification already shown instead of posting an empty one.
        if (bundles == null || bundles.isEmpty())
        {
            clearNotification();
            return;
        }

        // Picks the last city whose getHomeFlag() returns 1, defaulting to index 0.
        int cityIndex = 0;
        // Example: home flags 0, 1, 1 select index 2; when no flag equals 1, index 0 is used.
        for (int i = 0; i < bundles.size(); i++)
        {
            if (bundles.get(i).getCity().getHomeFlag() == 1)
            {
                cityIndex = i;
            }
        }

        DailyForecast city = bundles.get(cityIndex).getCity();
        List<CurrentWeather> weather = bundles.get(cityIndex).getWeather();
        List<pro.caltalio.weather.model.DailyForecast> hourly = bundles.get(cityIndex).getHourly();

        // Missing daily or hourly data for the chosen city clears the notification instead of
        // showing a partial one.
        if (weather == null)
        {
            clearNotification();
            return;
        }

        if (hourly == null)
        {
            clearNotification();
            return;
        }

        String cityName = city.getName();
        // Taken before the views are built, so the stored timestamp marks the start of this
        // rebuild.
        long now = System.currentTimeMillis();
        WeatherIcons iconHelper = new WeatherIcons();

        // The value from getDate() is read as a timestamp in this pattern and
        // drives the choice of condition icon.
        String currentDate = weather.get(0).getDate();
        Date weatherTime = formatter.parseDate(currentDate, "yyyy-MM-dd k:mm:ss");
        // With SimpleDateFormat-style letters, h:mma gives e.g. 3:05PM, and k:mm gives 15:05, with
        // hours running 1–24, so just after midnight it reads 24:05.
        String format = preferences.getTimeFormat12h() ? "h:mma" : "k:mm";

        // When the current reading is EMPTY_VALUE, the temperature of the first hourly entry is shown
        // instead.
        String currentTemperature = converter.toTemperatureInfo(weather.get(0)).current;
        if (currentTemperature.equals(CurrentWeather.EMPTY_VALUE))
        {
            currentTemperature = converter.formatTemperature(hourly.get(0));
        }
        // The degree sign is added after the fallback, so both sources get it.
        currentTemperature += "\u00b0";
        Spannable main = new SpannableString(currentTemperature);
        // A RelativeSizeSpan of 1 keeps the normal text size across the whole string.
        main.setSpan(
            new RelativeSizeSpan(1F), 0, currentTemperature.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder finalTempString = new SpannableStringBuilder();
        finalTempString.append(main);

        // Low and high come from the first daily entry, with no hourly fallback.
        String minTemp = converter.toTemperatureInfo(weather.get(0)).low;
        String maxTemp = converter.toTemperatureInfo(weather.get(0)).high;

        minTemp += "\u00b0";
        maxTemp += "\u00b0";

        String cond = weather.get(0).getConditionIcon();

        // A resource id for the current condition; it becomes the small icon unless the
        // temperature_symbol type is chosen.
        int iconId = iconHelper.getIconResourceId(
            widgetPackageName, cond, city, WeatherIcons.ForecastType.CURRENT, weatherTime);

        // The daily slots need weather to hold at least six entries (0–5), and the hourly slots need hourly
        // to hold at least five (0–4). Fewer entries throw IndexOutOfBoundsException, which
        // onStartCommand swallows.
        String minTemp1 = converter.toTemperatureInfo(weather.get(1)).low;
        String maxTemp1 = converter.toTemperatureInfo(weather.get(1)).high;
        // EE yields the short weekday name used as the column label.
        String day1 = formatter.formatWithPattern("EE", (weather.get(1)).getDate());

        String minTemp2 = converter.toTemperatureInfo(weather.get(2)).low;
        String maxTemp2 = converter.toTemperatureInfo(weather.get(2)).high;
        String day2 = formatter.formatWithPattern("EE", (weather.get(2)).getDate());

        String minTemp3 = converter.toTemperatureInfo(weather.get(3)).low;
        String maxTemp3 = converter.toTemperatureInfo(weather.get(3)).high;
        String day3 = formatter.formatWithPattern("EE", (weather.get(3)).getDate());

        String minTemp4 = converter.toTemperatureInfo(weather.get(4)).low;
        String maxTemp4 = converter.toTemperatureInfo(weather.get(4)).high;
        String day4 = formatter.formatWithPattern("EE", (weather.get(4)).getDate());

        String minTemp5 = converter.toTemperatureInfo(weather.get(5)).low;
        String maxTemp5 = converter.toTemperatureInfo(weather.get(5)).high;
        String day5 = formatter.formatWithPattern("EE", (weather.get(5)).getDate());

        minTemp1 += "\u00b0";
        maxTemp1 += "\u00b0";
        minTemp2 += "\u00b0";
        maxTemp2 += "\u00b0";
        minTemp3 += "\u00b0";
        maxTemp3 += "\u00b0";
        minTemp4 += "\u00b0";
        maxTemp4 += "\u00b0";
        minTemp5 += "\u00b0";
        maxTemp5 += "\u00b0";

        // Hourly labels format the value from getDate() with the 12h or 24h time pattern chosen
        // above.
        String hour1 = formatter.formatWithPattern(format, hourly.get(0).getDate());
        String hour2 = formatter.formatWithPattern(format, hourly.get(1).getDate());
        String hour3 = formatter.formatWithPattern(format, hourly.get(2).getDate());
        String hour4 = formatter.formatWithPattern(format, hourly.get(3).getDate());
        String hour5 = formatter.formatWithPattern(format, hourly.get(4).getDate());

        String hourTemp1 = converter.formatTemperature(hourly.get(0));
        String hourTemp2 = converter.formatTemperature(hourly.get(1));
        String hourTemp3 = converter.formatTemperature(hourly.get(2));
        String hourTemp4 = converter.formatTemperature(hourly.get(3));
        String hourTemp5 = converter.formatTemperature(hourly.get(4));

        hourTemp1 += "\u00b0";
        hourTemp2 += "\u00b0";
        hourTemp3 += "\u00b0";
        hourTemp4 += "\u00b0";
        hourTemp5 += "\u00b0";

        // The description falls back to the first hourly entry when the weather value is blank or
        // EMPTY_VALUE.
        String description = weather.get(0).getCondition();
        if (description.isEmpty() || description.equals(CurrentWeather.EMPTY_VALUE))
        {
            description = hourly.get(0).getCondition();
        }

        // The small layout shows only current values. The update time comes from the record's own
        // update timestamp, not from now.
        rv.setTextViewText(R.id.notification_city, cityName);
        rv.setTextViewText(R.id.notification_update_time,
            preferences.getFormattedDateTime(format, (weather.get(0)).getUpdateTimestamp()));
        rv.setTextViewText(R.id.notification_description, description);
        rv.setTextViewText(R.id.notification_temp, finalTempString);
        rv.setTextViewText(R.id.notification_temp_low, minTemp);
        rv.setTextViewText(R.id.notification_temp_hi, maxTemp);

        // The views take the icon as a URI, while the status bar small icon needs the resource id
        // computed earlier.
        Uri currentCondition = (iconHelper.getIconUri(
            (weather.get(0)).getConditionIcon(), city, WeatherIcons.ForecastType.CURRENT, weatherTime));

        rv.setImageViewUri(R.id.notification_image, currentCondition);

        if(preferences.isExpandedNotificationEnabled())
        {
            rvExp.setTextViewText(R.id.notification_city, cityName);
            rvExp.setTextViewText(R.id.notification_update_time,
                preferences.getFormattedDateTime(format, (weather.get(0)).getUpdateTimestamp()));
            rvExp.setTextViewText(R.id.notification_description, description);
            rvExp.setTextViewText(R.id.notification_temp, finalTempString);
            rvExp.setTextViewText(R.id.notification_temp_low, minTemp);
            rvExp.setTextViewText(R.id.notification_temp_hi, maxTemp);

            rvExp.setImageViewUri(R.id.notification_image, iconHelper.getIconUri(
                (weather.get(0)).getConditionIcon(), city, WeatherIcons.ForecastType.CURRENT, weatherTime));
        }

        if(preferences.isExpandedNotificationEnabled())
        {
            // The hourly view fills the five columns from hourly entries 0–4. The daily view uses
            // weather entries 1–5, since entry 0 is already shown as the current reading.
            if(preferences.isNotificationHourlyView())
            {
                rvExp.setTextViewText(R.id.notification_day_1, hour1);
                rvExp.setTextViewText(R.id.notification_day_2, hour2);
                rvExp.setTextViewText(R.id.notification_day_3, hour3);
                rvExp.setTextViewText(R.id.notification_day_4, hour4);
                rvExp.setTextViewText(R.id.notification_day_5, hour5);

                rvExp.setTextViewText(R.id.notification_low_hi_1, hourTemp1);
                rvExp.setTextViewText(R.id.notification_low_hi_2, hourTemp2);
                rvExp.setTextViewText(R.id.notification_low_hi_3, hourTemp3);
                rvExp.setTextViewText(R.id.notification_low_hi_4, hourTemp4);
                rvExp.setTextViewText(R.id.notification_low_hi_5, hourTemp5);

                // Hourly icons take the condition from getConditionIcon() and a time parsed from
                // getDate().
                rvExp.setImageViewUri(R.id.img_icon_1, iconHelper.getIconUri((hourly.get(0)).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, formatter.parseDate(hourly.get(0).getDate(), "yyyy-MM-dd k:mm:ss")));
                rvExp.setImageViewUri(R.id.img_icon_2, iconHelper.getIconUri((hourly.get(1)).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, formatter.parseDate(hourly.get(1).getDate(), "yyyy-MM-dd k:mm:ss")));
                rvExp.setImageViewUri(R.id.img_icon_3, iconHelper.getIconUri((hourly.get(2)).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, formatter.parseDate(hourly.get(2).getDate(), "yyyy-MM-dd k:mm:ss")));
                rvExp.setImageViewUri(R.id.img_icon_4, iconHelper.getIconUri((hourly.get(3)).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, formatter.parseDate(hourly.get(3).getDate(), "yyyy-MM-dd k:mm:ss")));
                rvExp.setImageViewUri(R.id.img_icon_5, iconHelper.getIconUri((hourly.get(4)).getConditionIcon(), city, WeatherIcons.ForecastType.HOURLY, formatter.parseDate(hourly.get(4).getDate(), "yyyy-MM-dd k:mm:ss")));

            }
            else
            {
                rvExp.setTextViewText(R.id.notification_day_1, day1);
                rvExp.setTextViewText(R.id.notification_day_2, day2);
                rvExp.setTextViewText(R.id.notification_day_3, day3);
                rvExp.setTextViewText(R.id.notification_day_4, day4);
                rvExp.setTextViewText(R.id.notification_day_5, day5);

                rvExp.setTextViewText(R.id.notification_low_hi_1, minTemp1 + "/" + maxTemp1);
                rvExp.setTextViewText(R.id.notification_low_hi_2, minTemp2 + "/" + maxTemp2);
                rvExp.setTextViewText(R.id.notification_low_hi_3, minTemp3 + "/" + maxTemp3);
                rvExp.setTextViewText(R.id.notification_low_hi_4, minTemp4 + "/" + maxTemp4);
                rvExp.setTextViewText(R.id.notification_low_hi_5, minTemp5 + "/" + maxTemp5);

                // Daily icons are requested with no time value.
                rvExp.setImageViewUri(R.id.img_icon_1, iconHelper.getIconUri((weather.get(1)).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                rvExp.setImageViewUri(R.id.img_icon_2, iconHelper.getIconUri((weather.get(2)).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                rvExp.setImageViewUri(R.id.img_icon_3, iconHelper.getIconUri((weather.get(3)).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                rvExp.setImageViewUri(R.id.img_icon_4, iconHelper.getIconUri((weather.get(4)).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
                rvExp.setImageViewUri(R.id.img_icon_5, iconHelper.getIconUri((weather.get(5)).getConditionIcon(), city, WeatherIcons.ForecastType.DAYLY, null));
            }
        }

        int smallIconId;
        String notificationType = preferences.getNotificationType();

        // temperature_symbol makes the small icon a temperature built from the current reading,
        // without the hourly fallback used for the displayed text; any other type uses the
        // condition icon.
        if (notificationType.equals("temperature_symbol"))
        {
            String string = converter.toTemperatureInfo(weather.get(0)).current;
            smallIconId = WidgetUtils.getTempNotifIcon(string);
        }
        else
        {
            smallIconId = iconId;
        }

        Notification.Builder builder = new Notification.Builder(context);

        builder.setSmallIcon(smallIconId);
        builder.setContent(rv);
        // Ongoing and not auto-cancelled, so the notification cannot be swiped away and stays
        // after a tap.
        builder.setAutoCancel(false);
        builder.setOngoing(true);

        Intent activityIntent = new Intent(context, ActivityWeatherRoot.class);

        // SINGLE_TOP delivers the intent to an instance already on top instead of creating
        // another; the FORCE_UPDATE action travels with it to the activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final Intent updateIntent = new Intent(context, WeatherUpdateService.class);

        activityIntent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
        updateIntent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");

        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse the same activity
        // PendingIntent.
        contentIntent = PendingIntent.getActivity(context, 0, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        // With requestCode 0, the FORCE_UPDATE action and the same component, this matches the
        // PendingIntent built by createUpdatePendingIntent(context, true).
        PendingIntent updatePendingIntent = PendingIntent.getService(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        // The refresh button on both layouts starts WeatherUpdateService directly, bypassing
        // CentralReceiver's isUpdateDue check.
        rv.setOnClickPendingIntent(R.id.notification_update_image, updatePendingIntent);
        rvExp.setOnClickPendingIntent(R.id.notification_update_image, updatePendingIntent);

        Notification n = builder.build();
        // contentView is assigned after build(). bigContentView is set only on API 16 and above,
        // where expanded notification views exist.
        n.contentView = rv;
        if(preferences.isExpandedNotificationEnabled() && Build.VERSION.SDK_INT > 15)
        {
            n.bigContentView = rvExp;
        }

        if (!preferences.isNotificationStatusBarEnabled())
        {
            // The lowest priority is used when the status bar option is turned off.
            n.priority = Notification.PRIORITY_MIN;
        }
        notificationManager.notify(this.notificationId, n);

        // commit writes synchronously before onStartCommand stops the service.
        prefs.edit().putLong("notification_timestamp", now).commit();
    }

    /**
     * Applies the tint through RemoteViews.setInt, which calls setColorFilter on the target image
     * view. The same color choice and the same parseColor rule apply as in applyTextColor.
     */
    private void applyIconTint(RemoteViews rv, int id) {
        if(WidgetUtils.isWhiteIconsThemeActive())
        {
            final NotificationColors nc = new NotificationColors(this);
            final int titleColor = nc.getTitleColor();
            final int textColor = nc.getTextColor();
            final int c = Color.parseColor(preferences.getNotificationTextColor());
            rv.setInt(id, "setColorFilter", preferences.isNotificationTextColorDefault() ? titleColor : c);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Any exception from building, such as fewer forecast entries than the slots need or an
        // unparsable color, is dropped. The previous notification then stays as it was, and
        // stopSelf still runs.
        try
        {
            if (preferences.isNotificationEnabled())
            {
                showNotification();
            }
            else
            {
                clearNotification();
            }
        }
        catch(Exception ignored)
        {
            stopSelf();
        }
        stopSelf();
        return Service.START_STICKY;
    }

    /**
     * Reads the platform's default notification title and text colors so the custom layouts match
     * the theme, with black as the fallback.
     */
    static class NotificationColors
    {
        /**
         * Placeholder texts used to locate the title and text views in the rendered template; they
         * are matched by exact string equality.
         */
        private final String textMarker = "SearchForTextM8";
        private final String titleMarker = "SearchForTitleM8";
        /**
         * Null until detected; detectColors replaces any null with black.
         */
        private Integer textColor = null;
        private Integer titleColor = null;
        private Context context;

        NotificationColors(Context context)
        {
            this.context = context;
            detectColors();
        }

        /**
         * Depth-first walk over vg. It records a color from each TextView whose text equals a
         * marker and recurses into nested ViewGroups, returning true and stopping as soon as both
         * colors are set. A tree holding only one marker returns false, but the one color found
         * stays recorded.
         */
        private boolean findColors(ViewGroup vg)
        {
            boolean found = false;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                if (vg.getChildAt(i) instanceof TextView)
                {
                    TextView tv = (TextView) vg.getChildAt(i);
                    String text = tv.getText().toString();
                    if (textMarker.equals(text))
                    {
                        this.textColor = tv.getTextColors().getDefaultColor();
                    }
                    else if (titleMarker.equals(text))
                    {
                        this.titleColor = tv.getTextColors().getDefaultColor();
                    }
                    if (titleColor != null && textColor != null)
                    {
                        found = true;
                        break;
                    }
                }
                else if (vg.getChildAt(i) instanceof ViewGroup)
                {
                    if (findColors((ViewGroup) vg.getChildAt(i)))
                    {
                        found = true;
                        break;
                    }
                }
            }
            return found;
        }

        // Renders a template notification to read the system's default title and text colors.
        private void detectColors()
        {
            try
            {
                Notification.Builder basenb = new Notification.Builder(context);
                basenb.setContentTitle(this.titleMarker);
                basenb.setContentText(this.textMarker);
                LinearLayout vg = new LinearLayout(context);
                // apply inflates the template's contentView into real views, with vg as the
                // parent. If contentView is null or inflation fails, the catch sets both colors to
                // black.
                View view = basenb.build().contentView.apply(context, vg);
                findColors((ViewGroup) view);
                vg.removeAllViews();
            }
            catch (Exception e)
            {
                Log.e("NotificationService", "error: " + e.getMessage());
                titleColor = Color.BLACK;
                textColor = Color.BLACK;
            }
            // A marker that was not found leaves its color null, which becomes black here.
            if (titleColor == null)
            {
                titleColor = Color.BLACK;
            }
            if (textColor == null)
            {
                textColor = Color.BLACK;
            }
        }

        /**
         * Falls back to black if the color is still null; after detectColors it never is.
         */
        public int getTextColor()
        {
            if (textColor == null)
            {
                return Color.BLACK;
            }
            else
            {
                return textColor.intValue();
            }

        }

        public int getTitleColor()
        {
            if (titleColor == null)
            {
                return Color.BLACK;
            }
            else
            {
                return titleColor.intValue();
            }
        }
    }
}
