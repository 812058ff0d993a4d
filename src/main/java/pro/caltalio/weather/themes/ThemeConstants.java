/*
 * Fixed paths on external storage: a weather theme directory and a hidden .cache directory inside
 * it.
 */
package pro.caltalio.weather.themes;

import android.os.Environment;

public class ThemeConstants {
    public static final String themeDir = Environment.getExternalStorageDirectory()
            + "/MIUI/weather/theme";
    public static final String cacheDir = themeDir + "/.cache";
}
