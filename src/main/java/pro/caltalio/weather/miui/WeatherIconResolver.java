/*
 * Picks a widget background drawable for a weather condition code.
 * WeatherIcons.getConditionCategory first turns the code into a category name, and that name is
 * matched against fixed groups. Both methods use the same grouping, one for the standard widget
 * drawables and one for the 4x1 ones. Only sunny depends on isDay. A null code, or a category
 * outside every group, keeps the overcast drawable.
 */
package pro.caltalio.weather.miui;

import pro.caltalio.weather.R;
import pro.caltalio.weather.helpers.WeatherIcons;

public class WeatherIconResolver {

    /**
     * Examples: category "haze" gets the fog drawable, while "sleet" and "hailstone" get the snow
     * drawable. Categories in no group, such as "overcast", "dust", "duststorm" or "blowing_sand",
     * keep the overcast default.
     */
    public static int getWidgetDrawable(String conditionCode, boolean isDay) {
        int resId = R.drawable.v5_widget_overcast;

        if (conditionCode != null) {
            String icon = WeatherIcons.getConditionCategory(conditionCode);
            if (icon.equals("sunny")) {
                // Sunny is the only category with a separate night drawable; every other category
                // ignores isDay.
                resId = isDay ? R.drawable.v5_widget_sunny : R.drawable.v5_widget_sunny_night;
            }
            else if (icon.equals("cloudy")) {
                resId = R.drawable.v5_widget_cloudy;
            }
            else if (icon.equals("fog")
                    || icon.equals("haze")) {
                resId = R.drawable.v5_widget_fog;
            }
            else if (icon.equals("strong_rainstorm")
                    || icon.equals("heavy_rainstorm")
                    || icon.equals("rainstorm")
                    || icon.equals("t_storms")
                    || icon.equals("rain_showers")
                    || icon.equals("heavy_rain")
                    || icon.equals("moderate_rain")
                    || icon.equals("light_rain")) {
                resId = R.drawable.v5_widget_rain;
            }
            else if (icon.equals("sleet")
                    || icon.equals("blizzard")
                    || icon.equals("snow_showers")
                    || icon.equals("heavy_snow")
                    || icon.equals("moderate_snow")
                    || icon.equals("light_snow")
                    || icon.equals("hailstone")) {
                resId = R.drawable.v5_widget_snow;
            }
        }

        return resId;
    }

    /**
     * Uses the same category grouping as getWidgetDrawable, only with the 4x1 drawables. Any
     * change to a group must be mirrored in both methods, or the two widget sizes will disagree.
     */
    public static int getWidget4x1Drawable(String conditionCode, boolean isDay) {
        int resId = R.drawable.v5_widget_4x1_overcast;

        if (conditionCode != null) {
            String icon = WeatherIcons.getConditionCategory(conditionCode);
            if (icon.equals("sunny")) {
                resId = isDay ? R.drawable.v5_widget_4x1_sunny: R.drawable.v5_widget_4x1_sunny_night;
            }
            else if (icon.equals("cloudy")) {
                resId = R.drawable.v5_widget_4x1_cloudy;
            }
            else if (icon.equals("fog")
                    || icon.equals("haze")) {
                resId = R.drawable.v5_widget_4x1_fog;
            }
            else if (icon.equals("strong_rainstorm")
                    || icon.equals("heavy_rainstorm")
                    || icon.equals("rainstorm")
                    || icon.equals("t_storms")
                    || icon.equals("rain_showers")
                    || icon.equals("heavy_rain")
                    || icon.equals("moderate_rain")
                    || icon.equals("light_rain")) {
                resId = R.drawable.v5_widget_4x1_rain;
            }
            else if (icon.equals("sleet")
                    || icon.equals("blizzard")
                    || icon.equals("snow_showers")
                    || icon.equals("heavy_snow")
                    || icon.equals("moderate_snow")
                    || icon.equals("light_snow")
                    || icon.equals("hailstone")) {
                resId = R.drawable.v5_widget_4x1_snow;
            }
        }

        return resId;
    }

}
