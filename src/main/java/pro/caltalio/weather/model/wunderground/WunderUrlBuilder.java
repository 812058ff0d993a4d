/*
 * Builds the single request URL that asks for current conditions, hourly and ten-day forecasts and
 * astronomy in one call. The URL is filled from a process-wide API key, a language code and
 * coordinates.
 */
package pro.caltalio.weather.model.wunderground;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Urls needed to communicate with the wunderground weather client.
 */
public final class WunderUrlBuilder {
    /**
     * Shared by every call. setApiKey must run before buildUrl, since until then MessageFormat
     * fills the key slot with the text "null".
     */
    private static String apiKey = null;
    
    // {0} - API key, {1} - language, {2} - latitude, {3} - longitude
    private static final String WEATHER_URL =
            "http://api.wunderground.com/api/{0}/conditions/hourly/forecast10day/astronomy/lang:{1}/q/{2},{3}.json";
    
    public static void setApiKey(String apiKey) {
        WunderUrlBuilder.apiKey = apiKey;
    }

    public static String buildUrl(double latitude, double longitude, String language) {
        String wundergroundLanguage = toWundergroundLanguage(language);

        // The US locale always gives a dot as the decimal separator. The formatter also rounds to
        // at most three fraction digits, e.g. 52.52008 becomes "52.52".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        return MessageFormat.format(WEATHER_URL,
                apiKey,
                wundergroundLanguage,
                numberFormat.format(latitude),
                numberFormat.format(longitude));
    }

    /**
     * Wunderground language code.
     * @return the wunderground language code for <code>language</code>
     */
    private static String toWundergroundLanguage(String language) {
        if (language.equalsIgnoreCase("de")) {
            return "DL";
        } else if (language.equalsIgnoreCase("da")) {
            return "DK";
        } else if (language.equalsIgnoreCase("es")) {
            return "SP";
        } else if (language.equalsIgnoreCase("ja")) {
            return "JP";
        } else if (language.equalsIgnoreCase("zh")) {
            return "CN";
        } else if (language.equalsIgnoreCase("cs")) {
            return "CZ";
        }

        // Codes without a special case are upper-cased in a fixed locale, e.g. "fr" becomes "FR",
        // so the device locale cannot change the letters.
        return language.toUpperCase(Locale.US);
    }
}
