/*
 * Builds the AccuWeather weather-data request URL for a coordinate, and picks the LangId query
 * value from the device locale. currentLanguageId reads the locale's three-letter language and
 * country codes and passes them to languageId, which looks them up in languageTable. buildUrl then
 * formats the coordinates and that id into the URL.
 */
package pro.caltalio.weather.model.accuweather;

import android.content.Context;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.MissingResourceException;

public class AccuWeatherUrls {
    /**
     * Each row is {three-letter language, three-letter country or null, id}. Several language
     * codes can share one id, and a language can appear more than once with different countries.
     */
    final static String[][] languageTable = {
            {"eng", null, "1"},
            {"spa", "esp", "2"},
            {"fra", null, "3"},
            {"fre", null, "3"},
            {"dan", null, "4"},
            {"por", null, "5"},
            {"dut", null, "6"},
            {"nld", null, "6"},
            {"nor", null, "7"},
            {"ita", null, "8"},
            {"ger", null, "9"},
            {"deu", null, "9"},
            {"swe", null, "10"},
            {"fin", null, "11"},
            {"chi", null, "12"},
            {"zho", null, "12"},
            {"cmn", null, "13"},
            {"zho", "twn", "14"},
            {"spa", "arg", "15"},
            {"spa", null, "16"},
            {"slk", null, "17"},
            {"slo", null, "17"},
            {"rum", null, "18"},
            {"ron", null, "18"},
            {"cze", null, "19"},
            {"ces", null, "19"},
            {"hun", null, "20"},
            {"pol", null, "21"},
            {"por", "bra", "23"},
            {"hin", null, "24"},
            {"rus", null, "25"},
            {"ara", null, "26"},
            {"gre", null, "27"},
            {"ell", null, "27"},
            {"eng", "gbr", "28"},
            {"jpn", null, "29"},
            {"kor", null, "30"},
            {"tur", null, "31"},
    };

    /**
     * Looks in two passes. The first pass wants a row whose language and country both match,
     * ignoring case. The second takes the first row whose language matches, whatever its country
     * column holds. For example, zho with TWN gives 14 from the first pass, while zho with CHN
     * falls through to the second pass and gives 12. spa with an unlisted country gets 2 from the
     * first spa row. A null language, or one not in the table, gives 1.
     */
    public static int languageId(String iso3Language, String iso3Country) {
        if (iso3Language != null) {
            if (iso3Country != null) {
                for (int i = 0; i < languageTable.length; ++i) {
                    if ((languageTable[i][1] != null) &&
                            (iso3Country.equalsIgnoreCase(languageTable[i][1])) &&
                            (iso3Language.equalsIgnoreCase(languageTable[i][0]))) {
                        return Integer.valueOf(languageTable[i][2]);
                    }
                }
            }
            for (int i = 0; i < languageTable.length; ++i) {
                if (iso3Language.equalsIgnoreCase(languageTable[i][0])) {
                    return Integer.valueOf(languageTable[i][2]);
                }
            }
        }
        return 1; // default is "English"
    }

    public static int currentLanguageId(Context context) {
        int langId = 1;
        try {
            // getISO3Language and getISO3Country throw MissingResourceException when the locale
            // has no three-letter code, and then the id stays 1.
            Locale locale = context.getResources().getConfiguration().locale;
            langId = languageId(locale.getISO3Language(), locale.getISO3Country());
        } catch (MissingResourceException e) {
        }

        return langId;
    }

    public static String buildUrl(Context context, double latitude, double longitude) {
        int langId = AccuWeatherUrls.currentLanguageId(context);
        context.getResources().getConfiguration().locale.toString().replace("_", "-");
        // US formatting keeps '.' as the decimal separator whatever the device locale. The default
        // instance keeps at most three fraction digits, so 13.404954 becomes 13.405.
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
        return MessageFormat.format("http://levelupv2.accu-weather.com/widget/levelupv2/weather-data.asp?metric=1&slat={0}&slon={1}&LangId={2}",
                numberFormat.format(latitude),
                numberFormat.format(longitude),
                langId
        );
    }

}
