/*
 * Builds request URLs for a location API by filling fixed message templates with a search query or
 * a location key, the class-wide API key and, for autocomplete only, the device's default
 * language.
 */
package pro.caltalio.weather.location;

import java.text.MessageFormat;
import java.util.Locale;

public class AccuWeatherUrls {
    private static String apiKey = "YOUR_ACCUWEATHER_API_KEY";
    
    // {0} - query, {1} - API key, {2} - language
    private static final String AUTOCOMPLETE =
            "http://api.accuweather.com/locations/v1/cities/autocomplete.json?q={0}&apikey={1}&language={2}";
    // {0} - location key, {1} - API key
    private static final String LOCATION = "http://api.accuweather.com/locations/v1/{0}.json?apikey={1}";
    
    public static String buildAutocompleteUrl(String query) {
        // Only the language part of the default locale is sent, e.g. "en" for an English (US)
        // locale; the country part is dropped.
        String lng = Locale.getDefault().getLanguage();
        return MessageFormat.format(AUTOCOMPLETE, query, apiKey, lng);
    }
    
    public static String buildLocationUrl(String locationKey) {
        return MessageFormat.format(LOCATION, locationKey, apiKey);
    }
}
