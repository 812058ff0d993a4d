/*
 * Holds the content URIs of the four tables served under the pro.caltalio.weather authority:
 * cities, app widgets, current weather and hourly rows. Each nested class implements BaseColumns,
 * so it also carries the standard _id column name.
 */
package pro.caltalio.weather.contentprovider;

import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContracts {
    public static class CitiesContract implements BaseColumns {
		public static final Uri uri = Uri.parse("content://pro.caltalio.weather/cities");
    }
    
    public static class AppWidgetsContract implements BaseColumns {
		public static final Uri uri = Uri.parse("content://pro.caltalio.weather/appwidgets");
    }
    
    public static class WeatherContract implements BaseColumns {
		public static final Uri uri = Uri.parse("content://pro.caltalio.weather/weather");
    }

    public static class HourlyContract implements BaseColumns {
		public static final Uri uri = Uri.parse("content://pro.caltalio.weather/hourly");
    }
}
