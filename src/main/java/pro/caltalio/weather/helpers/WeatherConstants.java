package pro.caltalio.weather.helpers;

public class WeatherConstants {
    /**
     * Day slots of the daily trend panel (ViewTrend); rows beyond it are not drawn.
     */
    public static final int MAX_COUNT = 7;
}
