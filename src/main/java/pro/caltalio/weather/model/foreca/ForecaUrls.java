/*
 * Builds Foreca data URLs for a coordinate. The three builders differ only in the type value in
 * the query. They share the language mapping, the coordinate formatting and the aid value from
 * WidgetUtils.getAndroidId.
 */
package pro.caltalio.weather.model.foreca;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import pro.caltalio.weather.helpers.WidgetUtils;

public final class ForecaUrls {

    /**
     * Takes longitude before latitude, the same order as the lon and lat parameters. Locale.US
     * keeps '.' as the decimal separator, with at most three fraction digits.
     */
    public static String buildCurrentUrl(double longitude, double latitude, String language) {
        String translatedLanguage = toForecaLanguage(language);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String androidId = WidgetUtils.getAndroidId();
        return MessageFormat.format("http://pw.foreca.com/gp/data-tz-combined.php?type=3&lon={0}&lat={1}&lang={2}&measure=metric&aid={3}",
                numberFormat.format(longitude), numberFormat.format(latitude), translatedLanguage, androidId);
    }

    /**
     * uk is sent as ru; any other code passes through unchanged, and a null language throws.
     */
    private static String toForecaLanguage(String language) {
        if (language.equalsIgnoreCase("uk")) {
            return "ru";
        } else {
            return language;
        }
    }

    public static String buildHourlyUrl(double longitude, double latitude, String language) {
        String translatedLanguage = toForecaLanguage(language);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String androidId = WidgetUtils.getAndroidId();
        return MessageFormat.format("http://pw.foreca.com/gp/data-tz-combined.php?type=1&lon={0}&lat={1}&lang={2}&measure=metric&aid={3}",
                numberFormat.format(longitude), numberFormat.format(latitude), translatedLanguage, androidId);
    }

    public static String buildDailyUrl(double longitude, double latitude, String language) {
        String translatedLanguage = toForecaLanguage(language);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        String androidId = WidgetUtils.getAndroidId();
        return MessageFormat.format("http://pw.foreca.com/gp/data-tz-combined.php?type=2&lon={0}&lat={1}&lang={2}&measure=metric&aid={3}",
                numberFormat.format(longitude), numberFormat.format(latitude), translatedLanguage, androidId);
    }
}
