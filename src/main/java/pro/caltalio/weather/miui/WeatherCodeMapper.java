/*
 * Maps a condition name to a numeric code string through a fixed table, and returns "2" (the
 * overcast row) for any name not in it. The constructor also stores the given context in a static
 * field shared by all instances, and sets up the Preferences instance and three formatter helpers.
 */
package pro.caltalio.weather.miui;

import android.content.Context;

import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.preferences.Preferences;

public class WeatherCodeMapper {
    /**
     * Each row is {name, code}, and the codes run from 0 to 24 in row order. getCode scans the
     * rows from the top, so the first matching name wins.
     */
    public static final String[][] CODE_MAP = {
            {"sunny", "0"},
            {"cloudy", "1"},
            {"overcast", "2"},
            {"fog", "3"},
            {"strong_rainstorm", "4"},
            {"heavy_rainstorm", "5"},
            {"rainstorm", "6"},
            {"t_storms", "7"},
            {"rain_showers", "8"},
            {"heavy_rain", "9"},
            {"moderate_rain", "10"},
            {"light_rain", "11"},
            {"sleet", "12"},
            {"blizzard", "13"},
            {"snow_showers", "14"},
            {"heavy_snow", "15"},
            {"moderate_snow", "16"},
            {"light_snow", "17"},
            {"strong_duststorm", "18"},
            {"duststorm", "19"},
            {"dust", "20"},
            {"blowing_sand", "21"},
            {"hailstone", "22"},
            {"floating_dust", "23"},
            {"haze", "24"}
    };
    /**
     * Static, so each new mapper replaces the context stored by the previous one.
     */
    static Context context = null;
    private Preferences preferences;
    private TemperatureFormatter temperatureFormatter;
    private WindFormatter windFormatter;
    private DateFormatter dateFormatter;

    public WeatherCodeMapper(Context context) {
        WeatherCodeMapper.context = context;
        preferences = Preferences.getInstance();
        temperatureFormatter = new TemperatureFormatter();
        windFormatter = new WindFormatter();
        dateFormatter = new DateFormatter();
    }

    /**
     * Matching is exact and case-sensitive. For example, "fog" matches the fourth row and returns
     * "3". "Fog", and likewise null, match no row and fall through to "2".
     */
    public String getCode(String condition) {
        for (int i = 0; i < CODE_MAP.length; i++) {
            if (CODE_MAP[i][0].equals(condition)) return CODE_MAP[i][1];
        }
        return "2";
    }
}
