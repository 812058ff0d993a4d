/*
 * Turns weather-provider condition codes into internal condition names, and those names into
 * drawable icon names, resource ids or resource URIs taken from the active theme package.
 * mapProviderCode converts a raw provider code to a condition name, using whichever provider flag
 * Preferences reports. getIconResourceId and getIconUri then send that name through
 * getWeatherIconName (MSN) or getIconNameForTime (the others), which set the day or night suffix
 * and look it up in conditionIcons. getDrawableId resolves the chosen name in the theme package,
 * with fallbacks. getConditionCategory separately reduces a condition name to a coarse category
 * through conditionCategories. The only state is the static lookup tables and the Preferences
 * singleton, which is read on every call, so the same provider must be selected when a code is
 * mapped and when its icon is resolved.
 */
package pro.caltalio.weather.helpers;

import android.content.res.Resources;
import android.net.Uri;

import java.util.Date;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeUtils;

public class WeatherIcons {
    /**
     * Decides where day or night comes from in the icon methods: CURRENT asks
     * DateFormatter.isDaytime(city), HOURLY asks isDaytime(city, date), and DAYLY always takes the
     * day form.
     */
    public enum ForecastType {
        CURRENT,
        DAYLY,
        HOURLY
    }

    // Base conditions that take a "_day" or "_night" suffix
    private static final String[] dayNightConditions = {"chance_of_showers", "chance_of_snow", "chance_of_tstorm", "clear", "cloudy", "fair", "mostly_cloudy", "partly_cloudy", "scattered_showers", "showers", "snow", "snow_showers"};
    /**
     * Maps internal condition names to coarse category names for getConditionCategory, which scans
     * in order, compares case-insensitively and returns "overcast" when nothing matches. Names
     * listed in dayNightConditions appear here only with a suffix, so a bare "clear" matches
     * nothing unless getConditionCategory rewrites it first. "snow_day" gives "light_snow" but
     * bare "snow" gives "moderate_snow".
     */
    private static final String[][] conditionCategories = {
            {"chance_of_rain", "rain_showers"},
            {"chance_of_showers_day", "rain_showers"},
            {"chance_of_showers_night", "rain_showers"},
            {"chance_of_snow_day", "snow_showers"},
            {"chance_of_snow_night", "snow_showers"},
            {"chance_of_snow_showers", "snow_showers"},
            {"chance_of_storm", "duststorm"},
            {"chance_of_tstorm_day", "t_storms"},
            {"chance_of_tstorm_night", "t_storms"},
            {"clear_day", "sunny"},
            {"clear_night", "sunny"},
            {"cloudy_day", "cloudy"},
            {"cloudy_night", "cloudy"},
            {"cold", "sleet"},
            {"drizzle", "rain_showers"},
            {"dust", "dust"},
            {"fair_day", "sunny"},
            {"fair_night", "sunny"},
            {"flurries", "snow_showers"},
            {"fog", "fog"},
            {"freezing_drizzle", "sleet"},
            {"freezing_rain", "sleet"},
            {"hail", "hailstone"},
            {"haze", "haze"},
            {"heavy_rain", "rainstorm"},
            {"hot", "sunny"},
            {"icy", "sleet"},
            {"light_rain", "light_rain"},
            {"light_snow", "light_snow"},
            {"mist", "fog"},
            {"mostly_cloudy_day", "cloudy"},
            {"mostly_cloudy_night", "cloudy"},
            {"mostly_sunny", "sunny"},
            {"overcast", "overcast"},
            {"partly_cloudy_day", "cloudy"},
            {"partly_cloudy_night", "cloudy"},
            {"partly_sunny", "sunny"},
            {"rain", "heavy_rain"},
            {"showers", "moderate_rain"},
            {"rain_and_snow", "sleet"},
            {"rain_showers", "moderate_rain"},
            {"sand", "duststorm"},
            {"sand_storm", "duststorm"},
            {"scattered_showers_day", "light_rain"},
            {"scattered_showers_night", "light_rain"},
            {"scattered_thunderstorms", "t_storms"},
            {"showers_day", "moderate_rain"},
            {"showers_night", "moderate_rain"},
            {"sleet", "sleet"},
            {"smoke", "fog"},
            {"snow_day", "light_snow"},
            {"snow", "moderate_snow"},
            {"snow_night", "light_snow"},
            {"snow_showers_day", "snow_showers"},
            {"snow_showers_night", "snow_showers"},
            {"snow_storm", "blizzard"},
            {"sunny", "sunny"},
            {"thunderstorm", "t_storms"},
            {"thunderstorms", "t_storms"},
            {"windy", "duststorm"}
    };
    /**
     * Lookup is case-insensitive and the first match wins. Every name in dayNightConditions
     * needs both a "_day" and a "_night" key here, because getIconNameForTime appends one before
     * looking it up.
     */
    private static final String[][] conditionIcons = {
            {"chance_of_rain", "weather_icon_42"},
            {"chance_of_showers_day", "weather_icon_3"},
            {"chance_of_showers_night", "weather_icon_2"},
            {"chance_of_snow_day", "weather_icon_15"},
            {"chance_of_snow_night", "weather_icon_16"},
            {"chance_of_snow_showers", "weather_icon_14"},
            {"chance_of_storm", "weather_icon_23"},
            {"chance_of_tstorm_day", "weather_icon_6"},
            {"chance_of_tstorm_night", "weather_icon_7"},
            {"clear_day", "weather_icon_32"},
            {"clear_night", "weather_icon_31"},
            {"cloudy_day", "weather_icon_28"},
            {"cloudy_night", "weather_icon_27"},
            {"cold", "weather_icon_na"},
            {"drizzle", "weather_icon_41"},
            {"dust", "weather_icon_19"},
            {"fair_day", "weather_icon_34"},
            {"fair_night", "weather_icon_33"},
            {"flurries", "weather_icon_18"},
            {"fog", "weather_icon_20"},
            {"freezing_drizzle", "weather_icon_25"},
            {"freezing_rain", "weather_icon_1"},
            {"hail", "weather_icon_18"},
            {"haze", "weather_icon_20"},
            {"heavy_rain", "weather_icon_40"},
            {"hot", "weather_icon_na"},
            {"icy", "weather_icon_24"},
            {"light_rain", "weather_icon_42"},
            {"light_snow", "weather_icon_12"},
            {"mist", "weather_icon_20"},
            {"mostly_cloudy_day", "weather_icon_9"},
            {"mostly_cloudy_night", "weather_icon_10"},
            {"mostly_sunny", "weather_icon_45"},
            {"overcast", "weather_icon_26"},
            {"partly_cloudy_day", "weather_icon_30"},
            {"partly_cloudy_night", "weather_icon_29"},
            {"partly_sunny", "weather_icon_30"},
            {"rain", "weather_icon_40"},
            {"showers", "weather_icon_40"},
            {"rain_and_snow", "weather_icon_14"},
            {"rain_showers", "weather_icon_40"},
            {"sand", "weather_icon_17"},
            {"sand_storm", "weather_icon_17"},
            {"scattered_showers_day", "weather_icon_4"},
            {"scattered_showers_night", "weather_icon_5"},
            {"scattered_thunderstorms", "weather_icon_8"},
            {"showers_day", "weather_icon_4"},
            {"showers_night", "weather_icon_5"},
            {"sleet", "weather_icon_18"},
            {"smoke", "weather_icon_20"},
            {"snow_day", "weather_icon_15"},
            {"snow", "weather_icon_13"},
            {"snow_night", "weather_icon_16"},
            {"snow_showers_day", "weather_icon_15"},
            {"snow_showers_night", "weather_icon_16"},
            {"snow_storm", "weather_icon_14"},
            {"sunny", "weather_icon_32"},
            {"thunderstorm", "weather_icon_8"},
            {"thunderstorms", "weather_icon_8"},
            {"windy", "weather_icon_23"}
    };
    /**
     * MSN codes matched as trimmed strings, so "01" does not match "1", and the absent "44" falls
     * through to "overcast". Several targets already carry a suffix, which getWeatherIconName
     * swaps. "tornado" and "not_available" have no conditionIcons key, so code "0" ends at
     * "weather_icon_na".
     */
    private static final String[][] msnCodes = {
            {"0", "tornado"},
            {"1", "thunderstorm"},
            {"2", "thunderstorm"},
            {"3", "thunderstorms"},
            {"4", "thunderstorms"},
            {"5", "rain_and_snow"},
            {"6", "sleet"},
            {"7", "rain_and_snow"},
            {"8", "freezing_drizzle"},
            {"9", "drizzle"},
            {"10", "freezing_rain"},
            {"11", "showers"},
            {"12", "rain"},
            {"13", "flurries"},
            {"14", "snow_showers"},
            {"15", "snow_storm"},
            {"16", "snow"},
            {"17", "hail"},
            {"18", "sleet"},
            {"19", "dust"},
            {"20", "fog"},
            {"21", "haze"},
            {"22", "smoke"},
            {"23", "windy"},
            {"24", "windy"},
            {"25", "cold"},
            {"26", "overcast"},
            {"27", "mostly_cloudy_night"},
            {"28", "mostly_cloudy_day"},
            {"29", "partly_cloudy_night"},
            {"30", "partly_cloudy_day"},
            {"31", "clear_night"},
            {"32", "clear_day"},
            {"33", "fair_night"},
            {"34", "fair_day"},
            {"35", "hail"},
            {"36", "hot"},
            {"37", "chance_of_tstorm_day"},
            {"38", "scattered_thunderstorms"},
            {"39", "scattered_thunderstorms"},
            {"40", "heavy_rain"},
            {"41", "snow_storm"},
            {"42", "snow_showers"},
            {"43", "snow"},
            {"45", "chance_of_showers_night"},
            {"46", "chance_of_snow_night"},
            {"47", "chance_of_tstorm_night"},
            {"3200", "not_available"},
    };
    /**
     * Accuweather codes are two-digit strings with a leading zero, so "1" does not match "01" and
     * yields "overcast". Most targets are bare names such as "clear", which getIconNameForTime
     * suffixes later. A few, such as "33" -> "clear_night", arrive already suffixed and are looked
     * up as they are.
     */
    private static final String[][] accuweatherCodes = {
            {"01", "clear"},
            {"02", "fair"},
            {"03", "fair"},
            {"04", "fair"},
            {"05", "haze"},
            {"06", "mostly_cloudy"},
            {"07", "cloudy"},
            {"08", "overcast"},
            {"11", "fog"},
            {"12", "showers"},
            {"13", "scattered_showers"},
            {"14", "chance_of_showers"},
            {"15", "thunderstorm"},
            {"16", "chance_of_tstorm"},
            {"17", "chance_of_tstorm"},
            {"18", "rain"},
            {"19", "flurries"},
            {"20", "chance_of_snow"},
            {"21", "chance_of_snow"},
            {"22", "snow"},
            {"23", "light_snow"},
            {"24", "icy"},
            {"25", "sleet"},
            {"26", "freezing_rain"},
            {"29", "rain_and_snow"},
            {"30", "hot"},
            {"31", "cold"},
            {"32", "windy"},
            {"33", "clear_night"},
            {"34", "fair_night"},
            {"35", "fair_night"},
            {"36", "fair_night"},
            {"37", "haze"},
            {"38", "mostly_cloudy"},
            {"39", "chance_of_showers"},
            {"40", "scattered_showers"},
            {"41", "chance_of_tstorm"},
            {"42", "chance_of_tstorm"},
            {"43", "chance_of_snow"},
            {"45", "chance_of_snow"}
    };
    /**
     * Three-digit OWM codes mapped to mostly bare names. Entries are matched by string, so their
     * order in the table does not matter. "tornado" for "900" has no conditionIcons entry.
     */
    private static final String[][] owmCodes = {
            {"200", "thunderstorm"},
            {"201", "thunderstorm"},
            {"202", "thunderstorms"},
            {"210", "scattered_thunderstorms"},
            {"211", "thunderstorm"},
            {"212", "thunderstorms"},
            {"221", "thunderstorms"},
            {"230", "thunderstorm"},
            {"231", "thunderstorm"},
            {"232", "thunderstorms"},
            {"300", "drizzle"},
            {"301", "drizzle"},
            {"302", "drizzle"},
            {"310", "light_rain"},
            {"311", "rain"},
            {"312", "rain"},
            {"321", "showers"},
            {"500", "light_rain"},
            {"501", "rain"},
            {"502", "heavy_rain"},
            {"503", "heavy_rain"},
            {"504", "heavy_rain"},
            {"511", "freezing_rain"},
            {"520", "light_rain"},
            {"521", "showers"},
            {"522", "heavy_rain"},
            {"600", "light_snow"},
            {"601", "snow"},
            {"602", "snow"},
            {"611", "sleet"},
            {"621", "snow_showers"},
            {"701", "mist"},
            {"711", "smoke"},
            {"721", "haze"},
            {"731", "sand"},
            {"751", "sand"},
            {"761", "dust"},
            {"741", "fog"},
            {"800", "clear"},
            {"801", "fair"},
            {"802", "partly_cloudy"},
            {"803", "mostly_cloudy"},
            {"804", "overcast"},
            {"900", "tornado"},
            {"901", "windy"},
            {"902", "windy"},
            {"903", "icy"},
            {"904", "sunny"},
            {"905", "chance_of_storm"},
            {"906", "hail"}
    };
    /**
     * Wunderground text codes, compared case-insensitively, so "PartlyCloudy" matches
     * "partlycloudy". Both "partlysunny" and "partlycloudy" give "partly_cloudy", and "unknown" is
     * mapped explicitly to "overcast", the same value unmatched codes receive.
     */
    private static final String[][] wundergroundCodes = {
            {"chanceflurries", "flurries"},
            {"chancerain", "chance_of_rain"},
            {"chancesleet", "rain_and_snow"},
            {"chancesnow", "chance_of_snow"},
            {"chancetstorms", "chance_of_tstorm"},
            {"clear", "clear"},
            {"cloudy", "cloudy"},
            {"overcast", "overcast"},
            {"flurries", "flurries"},
            {"fog", "fog"},
            {"hazy", "haze"},
            {"mostlycloudy", "mostly_cloudy"},
            {"mostlysunny", "fair"},
            {"partlycloudy", "partly_cloudy"},
            {"partlysunny", "partly_cloudy"},
            {"sleet", "sleet"},
            {"rain", "rain"},
            {"snow", "snow"},
            {"sunny", "clear"},
            {"tstorms", "thunderstorms"},
            {"unknown", "overcast"}
    };
    /**
     * The "d"/"n" prefix picks day or night. Several targets already carry a suffix, e.g. "d000"
     * -> "clear_day". getIconNameForTime leaves those unchanged, because "clear_day" is not a bare
     * name in dayNightConditions, so it looks up "weather_icon_32" directly.
     */
    private static final String[][] forecaCodes = {
            {"d000", "clear_day"},
            {"n000", "clear_night"},
            {"d100", "fair_day"},
            {"n100", "fair_night"},
            {"d110", "chance_of_rain"},
            {"n110", "chance_of_rain"},
            {"d111", "sleet"},
            {"n111", "sleet"},
            {"d112", "chance_of_snow_day"},
            {"n112", "chance_of_snow_night"},
            {"d120", "chance_of_showers_day"},
            {"n120", "chance_of_showers_night"},
            {"d121", "sleet"},
            {"n121", "sleet"},
            {"d122", "chance_of_snow_day"},
            {"n122", "chance_of_snow_night"},
            {"d130", "chance_of_rain"},
            {"n130", "chance_of_rain"},
            {"d131", "sleet"},
            {"n131", "sleet"},
            {"d132", "chance_of_snow_day"},
            {"n132", "chance_of_snow_night"},
            {"d140", "chance_of_tstorm_day"},
            {"n140", "chance_of_tstorm_night"},
            {"d141", "freezing_drizzle"},
            {"n141", "freezing_drizzle"},
            {"d142", "chance_of_snow_day"},
            {"n142", "chance_of_snow_night"},
            {"d200", "partly_cloudy_day"},
            {"n200", "partly_cloudy_night"},
            {"d210", "light_rain"},
            {"n210", "light_rain"},
            {"d211", "snow_showers_day"},
            {"n211", "snow_showers_night"},
            {"d212", "light_snow"},
            {"n212", "light_snow"},
            {"d220", "showers_day"},
            {"n220", "showers_night"},
            {"d221", "rain_and_snow"},
            {"n221", "rain_and_snow"},
            {"d222", "snow_showers_day"},
            {"n222", "snow_showers_night"},
            {"d230", "scattered_showers_day"},
            {"n230", "scattered_showers_night"},
            {"d231", "sleet"},
            {"n231", "sleet"},
            {"d232", "snow_day"},
            {"n232", "snow_night"},
            {"d240", "chance_of_tstorm_day"},
            {"n240", "chance_of_tstorm_night"},
            {"d241", "freezing_drizzle"},
            {"n241", "freezing_drizzle"},
            {"d242", "chance_of_snow_day"},
            {"n242", "chance_of_snow_night"},
            {"d300", "cloudy_day"},
            {"n300", "cloudy_night"},
            {"d310", "light_rain"},
            {"n310", "light_rain"},
            {"d311", "rain_and_snow"},
            {"n311", "rain_and_snow"},
            {"d312", "light_snow"},
            {"n312", "light_snow"},
            {"d320", "showers_day"},
            {"n320", "showers_night"},
            {"d321", "rain_and_snow"},
            {"n321", "rain_and_snow"},
            {"d322", "snow_showers_day"},
            {"n322", "snow_showers_night"},
            {"d330", "rain"},
            {"n330", "rain"},
            {"d331", "sleet"},
            {"n331", "sleet"},
            {"d332", "snow_day"},
            {"n332", "snow_night"},
            {"d340", "thunderstorm"},
            {"n340", "thunderstorms"},
            {"d341", "snow_storm"},
            {"n341", "snow_storm"},
            {"d342", "snow_storm"},
            {"n342", "snow_storm"},
            {"d400", "overcast"},
            {"n400", "overcast"},
            {"d410", "light_rain"},
            {"n410", "light_rain"},
            {"d411", "rain_and_snow"},
            {"n411", "rain_and_snow"},
            {"d412", "light_snow"},
            {"n412", "light_snow"},
            {"d420", "rain_showers"},
            {"n420", "rain_showers"},
            {"d421", "rain_and_snow"},
            {"n421", "rain_and_snow"},
            {"d422", "snow_showers_day"},
            {"n422", "snow_showers_night"},
            {"d430", "rain"},
            {"n430", "rain"},
            {"d431", "sleet"},
            {"n431", "sleet"},
            {"d432", "snow"},
            {"n432", "snow"},
            {"d440", "thunderstorm"},
            {"n440", "thunderstorms"},
            {"d441", "snow_storm"},
            {"n441", "snow_storm"},
            {"d442", "snow_storm"},
            {"n442", "snow_storm"},
            {"d500", "fog"},
            {"n500", "fog"},
            {"d600", "fog"},
            {"n600", "fog"}
    };

    /**
     * Returns a drawable id from the theme package, falling back to the theme's "not available"
     * icon and then to the app's own package. If every lookup fails, the result is 0.
     */
    public static int getDrawableId(String themePackage, String iconName) {
        Resources res = WeatherApp.getContext().getResources();
        try {
            // If the theme package cannot be loaded, the exception is swallowed and res stays the
            // app's resources, but the lookups below still pass themePackage as the package name.
            res = WeatherApp.getContext().getPackageManager().getResourcesForApplication(themePackage);
        } catch (Exception e) {

        }

        // getIdentifier returns 0 when the package has no drawable with this name.
        int id = res.getIdentifier(iconName, "drawable", themePackage);

        // Overwriting iconName means the app-package step below searches for "weather_icon_na",
        // not for the original name. For example, if the theme lacks "weather_icon_45", this looks
        // for "weather_icon_na" in the theme and then, only if that is also missing, in the app.
        if (id == 0) {
            iconName = "weather_icon_na";
            id = res.getIdentifier(iconName, "drawable", themePackage);
        }

        if (id == 0) {
            // Last resort: the app's own resources and package name, so a theme missing both icons
            // still resolves as long as the app ships "weather_icon_na".
            themePackage = WeatherApp.getContext().getPackageName();
            Resources resources = WeatherApp.getContext().getResources();
            id = resources.getIdentifier(iconName, "drawable", themePackage);
        }

        return id;
    }

    private static Uri buildDrawableUri(String themePackage, String iconName) {
        return Uri.parse("android.resource://" + themePackage + "/" + getDrawableId(themePackage, iconName));
    }

    public static String stripDayNight(String condition) {
        // Removes every occurrence of either suffix, so "partly_cloudy_night" becomes
        // "partly_cloudy". A null condition throws NullPointerException.
        return condition.replace("_day", "").replace("_night", "");
    }

    public static String mapProviderCode(String code) {
        // The tables hold no whitespace, so trimming lets " 32 " match "32". A null code throws
        // here, before any provider is checked.
        code = code.trim();

        Preferences myPreferences = Preferences.getInstance();

        // The provider is the first flag that is true, checked in the order written. An unmatched
        // MSN code leaves its loop and reaches the final "overcast".
        if (myPreferences.isMSN()) {
            for (int i = 0; i < msnCodes.length; i++) {
                if (msnCodes[i][0].equalsIgnoreCase(code)) return msnCodes[i][1];
            }
        } else if ("".equals("owm")) {
            for (int i = 0; i < owmCodes.length; i++) {
                if (owmCodes[i][0].equalsIgnoreCase(code)) return owmCodes[i][1];
            }
            return "overcast";
        } else if (myPreferences.isWunder()) {
            // Wunder, like Foreca below, returns "overcast" right after its loop when no code
            // matches.
            for (int i = 0; i < wundergroundCodes.length; i++) {
                if (wundergroundCodes[i][0].equalsIgnoreCase(code)) return wundergroundCodes[i][1];
            }
            return "overcast";
        } else if (myPreferences.isForeca()) {
            for (int i = 0; i < forecaCodes.length; i++) {
                if (forecaCodes[i][0].equalsIgnoreCase(code)) return forecaCodes[i][1];
            }
            return "overcast";
        } else if (myPreferences.isAccuweather()) {
            for (int i = 0; i < accuweatherCodes.length; i++) {
                if (accuweatherCodes[i][0].equalsIgnoreCase(code)) return accuweatherCodes[i][1];
            }
        }

        // Also reached when none of the provider flags is set.
        return "overcast";
    }

    /**
     * Replaces an existing suffix but never adds one, so bare names are looked up unchanged. For
     * example, "mostly_cloudy_night" (MSN "27") on a CURRENT forecast in daytime becomes
     * "mostly_cloudy_day" and maps to "weather_icon_9". An HOURLY request keeps whichever suffix
     * the name already has.
     */
    public static String getWeatherIconName(String condition, DailyForecast city, ForecastType type, Date date) {
        String conditionName = condition;

        if (type == ForecastType.CURRENT) {
            // A new DateFormatter is built for each call, and day or night is judged for the city
            // at the current moment, not for the date argument.
            if ((new DateFormatter()).isDaytime(city)) {
                conditionName = conditionName.replace("_night", "_day");
            } else {
                conditionName = conditionName.replace("_day", "_night");
            }
        } else if (type == ForecastType.DAYLY) {
            // A DAYLY forecast always shows the day icon, so "clear_night" becomes "clear_day" ->
            // "weather_icon_32".
            conditionName = conditionName.replace("_night", "_day");
        }

        // Scans in order with case-insensitive matching and stops at the first match. A name
        // missing from the table, or a null one, gives "weather_icon_na".
        for (int i = 0; i < conditionIcons.length; i++) {
            if (conditionIcons[i][0].equalsIgnoreCase(conditionName)) return conditionIcons[i][1];
        }
        return "weather_icon_na";
    }

    /**
     * Adds a suffix only to bare names listed in dayNightConditions. All other names are
     * looked up unchanged. HOURLY decides day or night from the given date, CURRENT from the
     * city alone, and DAYLY always uses day. For example, "fair" for a night hour becomes
     * "fair_night" and maps to "weather_icon_33". A null or unmatched condition yields
     * "weather_icon_na".
     */
    public static String getIconNameForTime(String condition, DailyForecast city, ForecastType type, Date date) {
        boolean takesSuffix = false;

        // Only an exact bare match counts, so an already suffixed name such as "clear_day" leaves
        // takesSuffix false and is not suffixed again.
        for (int i = 0; i < dayNightConditions.length; i++) {
            if (dayNightConditions[i].equalsIgnoreCase(condition)) {
                takesSuffix = true;
                break;
            }
        }

        if (takesSuffix) {
            if (type == ForecastType.CURRENT) {
                if ((new DateFormatter()).isDaytime(city)) {
                    condition = condition + "_day";
                } else {
                    condition = condition + "_night";
                }
            } else if (type == ForecastType.DAYLY) {
                condition = condition + "_day";
            } else if (type == ForecastType.HOURLY) {
                // Unlike CURRENT, the hourly case passes the forecast date, so each hour gets its
                // own day or night icon.
                if ((new DateFormatter()).isDaytime(city, date)) {
                    condition = condition + "_day";
                } else {
                    condition = condition + "_night";
                }
            }
        }

        for (int i = 0; i < conditionIcons.length; i++) {
            if (conditionIcons[i][0].equalsIgnoreCase(condition)) return conditionIcons[i][1];
        }
        return "weather_icon_na";
    }

    /**
     * Condition names for Wunder and Accuweather arrive bare or with either suffix. Names in
     * dayNightConditions are rewritten to the "_day" form because conditionCategories only
     * has suffixed keys for them. For example, "partly_cloudy_night" becomes "partly_cloudy_day"
     * and maps to "cloudy". A null condition throws in stripDayNight.
     */
    public static String getConditionCategory(String condition) {
        Preferences myPreferences = Preferences.getInstance();

        boolean takesSuffix = false;

        for (int i = 0; i < dayNightConditions.length; i++) {
            // Stripping first means "clear_night" and "clear" both count as names that take a
            // suffix.
            if (dayNightConditions[i].equalsIgnoreCase(stripDayNight(condition))) {
                takesSuffix = true;
                break;
            }
        }

        // Only Wunder and Accuweather are normalised. For other providers a bare name such as
        // "clear" matches no key and returns "overcast", while names that already carry a suffix
        // match directly, e.g. Foreca "clear_day" -> "sunny".
        if ((myPreferences.isWunder() || myPreferences.isAccuweather()) && takesSuffix) {
            // Whatever suffix arrived, the result ends in "_day", so day and night forms get the
            // same category.
            condition = condition.replace("_day", "").replace("_night", "") + "_day";
        }

        for (int i = 0; i < conditionCategories.length; i++) {
            if (conditionCategories[i][0].equalsIgnoreCase(condition)) return conditionCategories[i][1];
        }

        // Default for names with no category entry, such as "tornado".
        return "overcast";
    }

    /**
     * Resolves a condition name to a drawable id in the given theme package. It always returns a
     * value: R.drawable.weather_icon_na for a blank or null condition or when anything inside
     * throws, otherwise whatever getDrawableId finds, which may be 0.
     */
    public int getIconResourceId(String themePackage, String condition, DailyForecast city,
                                 ForecastType type, Date date) {
        Preferences myPreferences = Preferences.getInstance();

        int iconResourceId = R.drawable.weather_icon_na;

        try {
            // Checked inside the try, so the early return hands back the default
            // R.drawable.weather_icon_na.
            if (condition == null || condition.trim().equals("")) return iconResourceId;

            String iconName = "weather_icon_na";

            // MSN names usually arrive already suffixed, and getWeatherIconName swaps the suffix.
            // The other providers mostly give bare names, to which getIconNameForTime adds one.
            // With no provider flag set, iconName stays "weather_icon_na" and is still resolved
            // through the theme.
            if (myPreferences.isMSN()) {
                iconName = getWeatherIconName(condition, city, type, date);
            } else if (myPreferences.isWunder()) {
                iconName = getIconNameForTime(condition, city, type, date);
            } else if (myPreferences.isForeca()) {
                iconName = getIconNameForTime(condition, city, type, date);
            } else if (myPreferences.isAccuweather()) {
                iconName = getIconNameForTime(condition, city, type, date);
            }

            // Any exception thrown by the helpers above is swallowed, so iconResourceId keeps its
            // default.
            iconResourceId = getDrawableId(themePackage, iconName);
        } catch (Exception e) {

        }
        return iconResourceId;
    }

    /**
     * Looks up the active theme package on every call, so a theme change applies from the next
     * request on, with no cached state.
     */
    public int getIconResourceIdForTheme(String condition, DailyForecast city, ForecastType type, Date date) {
        String themePackage = ThemeUtils.getActiveThemePackage(WeatherApp.getContext());
        return getIconResourceId(themePackage, condition, city, type, date);
    }

    /**
     * Selects the icon name the same way as getIconResourceId, but returns an android.resource URI
     * that names the theme package (the app's for the fallback) and carries a numeric id.
     */
    public Uri getIconUri(String condition, DailyForecast city, ForecastType type, Date date) {
        // Chooses the icon the same way as getIconResourceId, so the two must stay in step. Both
        // read the provider flags and the theme at call time.
        Preferences myPreferences = Preferences.getInstance();

        String themePackage = ThemeUtils.getActiveThemePackage(WeatherApp.getContext());

        // Returned unchanged when the condition is blank or a lookup throws: the app's own
        // "not available" drawable, whose id belongs to the app's package, not to the theme's.
        Uri iconUri = Uri.parse("android.resource://" + WeatherApp.getContext().getPackageName() + "/2130838101");

        try {
            // A null or whitespace-only condition returns the app-package default built above
            // without touching the theme.
            if (condition == null || condition.trim().equals("")) return iconUri;

            String iconName = "weather_icon_na";

            // Same dispatch as getIconResourceId: MSN uses the suffix-swapping lookup and the
            // other three providers use the suffix-adding one.
            if (myPreferences.isMSN()) {
                iconName = getWeatherIconName(condition, city, type, date);
            } else if (myPreferences.isWunder()) {
                iconName = getIconNameForTime(condition, city, type, date);
            } else if (myPreferences.isForeca()) {
                iconName = getIconNameForTime(condition, city, type, date);
            } else if (myPreferences.isAccuweather()) {
                iconName = getIconNameForTime(condition, city, type, date);
            }

            // Replaces the default only when building the URI completes without throwing.
            iconUri = buildDrawableUri(themePackage, iconName);
        } catch (Exception e) {

        }

        return iconUri;
    }

}
