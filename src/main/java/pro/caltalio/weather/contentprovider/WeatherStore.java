/*
 * Reads and writes cities, app-widget settings, weather and hourly rows through the
 * ContentResolver of a Context kept in a static field. The constructor must run before any other
 * method, because it stores that Context, and every method except setCityPosition queries through
 * it. The constructor also pushes the current city count into Preferences. The replace methods
 * delete a key's rows and then insert the new ones. Each stored weather row gets a numeric
 * condition ID, which is its category's position in weatherTypes.
 */
package pro.caltalio.weather.contentprovider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastDetails;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;

public class WeatherStore {
    /**
     * These four URIs repeat the strings in ProviderContracts rather than referencing them, so
     * changing an authority or path means editing both places.
     */
    static Uri weatherUri = Uri.parse("content://pro.caltalio.weather/weather");
    static Uri appWidgetsUri = Uri.parse("content://pro.caltalio.weather/appwidgets");
    static Uri citiesUri = Uri.parse("content://pro.caltalio.weather/cities");
    static Uri hourlyUri = Uri.parse("content://pro.caltalio.weather/hourly");
    /**
     * One Context is shared by all instances, and each construction overwrites it, so every store
     * uses the Context of the store built last.
     */
    static Context context = null;
    /**
     * Projection for getWeather, whose lookups by name need these spellings, including "sunrize".
     * getWeather reads only some of these columns.
     */
    static String[] weatherColumns = {
    		"validStart", 
    		"station", 
    		"surname", 
    		"timezone", 
    		"date", 
    		"temp", 
    		"tempHigh",
    		"tempLow",
    		"tempFeel",
    		"weatherType", 
    		"weatherIcon", 
    		"weatherID", 
    		"windDir", 
    		"windDirLocalized", 
    		"windSpeed", 
    		"windSpeedMeters", 
    		"pressure", 
            "humidity",
            "visibility", 
            "sunrize", 
            "sunrizeHour", 
            "sunrizeMinute", 
            "sunset", 
            "sunsetHour", 
            "sunsetMinute", 
            "isDayTime",
            "rainProb",
            "uv", 
            "url"};
    /**
     * Projection for getCities, which sorts the rows by "position".
     */
    static String[] citiesColumns = {
        "position",
        "location", 
        "surname", 
        "lat", 
        "lon",
        "countryCode", 
        "region", 
        "isGPS",
        "isHome"};
    static String[] widgetColumns = {
        "widget_id", 
        "widget_type", 
        "widget_theme", 
        "widget_style", 
        "widget_city_id", 
        "widget_city_name"};
    /**
     * Projection for getHourly. The wind columns here are "winddir" and "windspd", unlike
     * "windDir" and "windSpeed" in the weather table.
     */
    static String[] hourlyColumns = {
        "station", 
        "date", 
        "temp", 
        "winddir", 
        "windspd", 
        "weatherIcon", 
        "weatherType"};
    
    /**
     * The static context is set first because getCitiesCount queries through it.
     */
    public WeatherStore(Context context) {
    	WeatherStore.context = context;
    	Preferences.getInstance().setLocationsCount(getCitiesCount());
    }
    
    /**
     * Updates every city row whose location equals cityName. The flag goes in as a string, "0" or
     * "1".
     */
    private void setLocationHome(String cityName, int value) {
        ContentValues values = new ContentValues();
        values.put("isHome", String.valueOf(value));
        context.getContentResolver().update(citiesUri, values, "location=?",
                new String[] { cityName });
    }
    
    /**
     * Linear search that returns the match's index as a string. For example, "fog" gives "3". An
     * unknown type, or null, matches nothing and falls back to "2", which is the index of
     * "overcast".
     */
    public String getWeatherTypeIndex(String weatherType) {
    	Integer i = 0;
    	while(i < weatherTypes.length) {
    		if(weatherTypes[i].equals(weatherType)) {
    			return i.toString();
    		}
    		i++;
    	}
    	return "2"; //return overcast as default
    }
    
    /**
     * Builds the city list in position order. A null cursor or an empty table yields an empty
     * list: on an empty cursor isAfterLast is already true after moveToFirst, so the loop never
     * runs.
     */
    public  List<DailyForecast> getCities() {
    	List<DailyForecast> cities = new ArrayList<DailyForecast>();
    	Cursor cursor = context.getContentResolver().query(citiesUri, citiesColumns, null, null, "position"); 
    	if (cursor!= null)
    	{
    		cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String location = cursor.getString(cursor
						.getColumnIndex("location"));
				float lat = cursor.getFloat(cursor.getColumnIndex("lat"));
				float lon = cursor.getFloat(cursor.getColumnIndex("lon"));
				String countryCode = cursor.getString(cursor
						.getColumnIndex("countryCode"));
				String region = "";
				// Both an exception while reading region and a null value leave region as "", so
				// callers never get a null region.
				try {
					region = cursor.getString(cursor.getColumnIndex("region"));
				} catch (Exception e) {
				}
				if (region == null) {
					region = "";
				}
				int isGPS = cursor.getInt(cursor.getColumnIndex("isGPS"));
				int isHome = cursor.getInt(cursor.getColumnIndex("isHome"));

				DailyForecast city = new DailyForecast(location, lat, lon,
						countryCode, region, isGPS, isHome);
				cities.add(city);
				cursor.moveToNext();
			}
		}
		if (cursor != null && !cursor.isClosed()){
    		cursor.close();
    	}
    	
    	return cities;
    }
    
    /**
     * Returns null when no row has this widget_id. If several rows share the ID, a single object
     * is overwritten on each pass, so the values of the last row in _id order win.
     */
    public ForecastDetails getAppWidget(int appWidgetID) {
    	ForecastDetails widgetSettings = null;
    	Cursor cursor = context.getContentResolver().query(appWidgetsUri, widgetColumns, "widget_id = ?", new String[]{String.valueOf(appWidgetID)}, "_id");
    	if (cursor!= null && cursor.moveToFirst())
    	{
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {
    			if(widgetSettings == null) {
    				widgetSettings = new ForecastDetails();
    			}
    			widgetSettings.setWidgetId(cursor.getInt(cursor.getColumnIndex("widget_id")));
    			widgetSettings.setType(cursor.getInt(cursor.getColumnIndex("widget_type")));
    			widgetSettings.setTheme(cursor.getInt(cursor.getColumnIndex("widget_theme")));
    			widgetSettings.setStyle(cursor.getInt(cursor.getColumnIndex("widget_style")));
    			widgetSettings.setCityIndex(cursor.getInt(cursor.getColumnIndex("widget_city_id")));
    			widgetSettings.setCityName(cursor.getString(cursor.getColumnIndex("widget_city_name")));
    				
    			cursor.moveToNext();
    		}
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return widgetSettings;
    }
    
    /**
     * Uses the Context passed in, not the static one. Every row whose location matches gets the
     * new position.
     */
    public void setCityPosition(Context c, String cityName, int position) {
        ContentValues values = new ContentValues();
        values.put("position", position);
        c.getContentResolver().update(citiesUri, values, "location=?", new String[]{ cityName });
    }
    
    /**
     * Inserts one weather row per list entry, all tagged with station. Existing rows for the
     * station are not removed here; replaceWeather deletes them first. An empty list inserts
     * nothing.
     */
    public void insertWeather(String station, List<CurrentWeather> weatherlist) {
		for(int i =0; i < weatherlist.size();i++){
    
        	WindFormatter wFormatter = new WindFormatter();
            ContentValues values = new ContentValues();
              
        	values.put("station", station);
        	values.put("timezone", weatherlist.get(i).getTimeZone());
            values.put("date", weatherlist.get(i).getDate());
            values.put("temp", weatherlist.get(i).getTemperatureCelsius());
            values.put("tempHigh", weatherlist.get(i).getTemperatureHighCelsius());
            values.put("tempLow", weatherlist.get(i).getTemperatureLowCelsius());
            values.put("tempFeel", weatherlist.get(i).getFeelsLikeCelsius());
            values.put("weatherType", weatherlist.get(i).getCondition());
            values.put("weatherIcon", weatherlist.get(i).getConditionIcon());
            // The ID is derived in two steps: the condition icon is mapped to a category by
            // WeatherIcons.getConditionCategory, then that category's position in weatherTypes is
            // stored. For example, a category of "sunny" stores "0", and an unknown category
            // stores "2".
            values.put("weatherID", getWeatherTypeIndex(WeatherIcons.getConditionCategory(weatherlist.get(i).getConditionIcon())));
            values.put("windDir", weatherlist.get(i).getWindDirection());
            values.put("windDirLocalized", wFormatter.translateWindDirection(weatherlist.get(i).getWindDirection()));
            values.put("windSpeed", weatherlist.get(i).getWindSpeed());
            values.put("windSpeedMeters", weatherlist.get(i).getWindSpeedMps());
            values.put("pressure", weatherlist.get(i).getPressure());
            values.put("humidity", weatherlist.get(i).getHumidity());
            values.put("visibility", weatherlist.get(i).getVisibilityMeters());
            values.put("sunrize", weatherlist.get(i).formatSunriseTime());
            values.put("sunset", weatherlist.get(i).formatSunsetTime());
            values.put("sunrizeHour", weatherlist.get(i).sunriseHour);
            values.put("sunsetHour", weatherlist.get(i).sunsetHour);
            values.put("sunrizeMinute", weatherlist.get(i).sunriseMinute);
            values.put("sunsetMinute", weatherlist.get(i).sunsetMinute);
            // The boolean is stored as 1 or 0, and getWeather reads it back with getString.
            values.put("isDayTime", weatherlist.get(i).isDayTime()?1:0);
            values.put("uv", weatherlist.get(i).getUvIndex());
            values.put("validStart", weatherlist.get(i).getUpdateTimestamp());
            
            context.getContentResolver().insert(weatherUri, values);
		}
    }
    
    /**
     * Rewrites every row flagged isGPS=1, matched by that flag rather than by name, with this
     * city's name, coordinates, country, region and GPS flag. position and isHome are left as they
     * were. If the city's flag is 0, the rewritten rows stop matching later GPS queries.
     */
    public void updateCity(DailyForecast city) {
    	String cityName = city.getName();
        float lat = city.getLatitude();
        float lon = city.getLongitude();
        String countryCode = city.getCountryCode();
        String region = city.getRegion();
        int isGPS = city.getGpsFlag();
    	
        ContentValues values = new ContentValues();
        values.put("location", cityName);
        values.put("lat", lat);
        values.put("lon", lon);
        values.put("countryCode", countryCode);
        values.put("region", region);
        values.put("isGPS", isGPS);
        context.getContentResolver().update(citiesUri, values, "isGPS=?",
                new String[] { "1" });
    }
    
    /**
     * Plain insert with no duplicate check. replaceCity removes same-named rows first. surname is
     * always written as "", and position is whatever the caller passes.
     */
    public  void insertCity(DailyForecast city, int position) {
    	
    	String cityName = city.getName();
        float lat = city.getLatitude();
        float lon = city.getLongitude();
        String countryCode = city.getCountryCode();
        String region = city.getRegion();
        int isGPS = city.getGpsFlag();
        int isHome = city.getHomeFlag();
	
	    ContentValues values = new ContentValues();
	    values.put("location", cityName);
	    values.put("lat", lat);
	    values.put("lon", lon);
	    values.put("position", position);
	    values.put("countryCode", countryCode);
	    values.put("region", region);
	    values.put("isGPS", isGPS);
	    values.put("isHome", isHome);
	    values.put("surname", "");
	    context.getContentResolver().insert(citiesUri, values);
	}
	
    /**
     * Adds a new settings row. updateAppWidget later edits it by widget_id.
     */
    public  void insertAppWidget(ForecastDetails widgetSettings) {
 	    ContentValues values = new ContentValues();
 	    values.put("widget_id", widgetSettings.getWidgetId());
 	    values.put("widget_type", widgetSettings.getType());
 	    values.put("widget_theme", widgetSettings.getTheme());
 	    values.put("widget_style", widgetSettings.getStyle());
		values.put("widget_city_id", widgetSettings.getCityIndex());
		values.put("widget_city_name", widgetSettings.getCityName());
 		
	    context.getContentResolver().insert(appWidgetsUri, values);
	}
	
	/**
	 * Removes every GPS-flagged city and returns how many rows were deleted.
	 */
	public int deleteGpsCity() {
		return context.getContentResolver().delete(citiesUri, "isGPS = ?", new String[] { "1" });
	}
	
	/**
	 * Any exception from the provider is printed and swallowed, so the caller cannot tell whether
	 * the delete happened.
	 */
	public void deleteAppWidget(int appWidgetId) {
	    try {
	    	context.getContentResolver().delete(appWidgetsUri, "widget_id = ?", new String[] {String.valueOf(appWidgetId)});
	    }
	    catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears isHome on each stored city by name, then sets it on cityName. That costs one update
	 * per city plus one. If cityName is not stored, no city ends up as home. Every row sharing
	 * that name gets the flag.
	 */
	public  void setHomeCity(String cityName) {
	    List<DailyForecast> cities = getCities();
	    for (int i = 0; i < cities.size(); i++) {
	    	setLocationHome(cities.get(i).getName(), 0);
	    }
	    setLocationHome(cityName, 1);
	}
	
    /**
     * Uses the model DailyForecast type, not the forecast DailyForecast used for cities. Rows are
     * appended; replaceHourly clears the station first.
     */
    public  void insertHourly(String station, List<pro.caltalio.weather.model.DailyForecast> weatherlist) {
    	for(int i =0; i < weatherlist.size();i++){
        	
            ContentValues values = new ContentValues();
              
            values.put("station", station);
            values.put("date", weatherlist.get(i).getDate());
            values.put("temp", weatherlist.get(i).getTemperatureCelsius());
            values.put("winddir", weatherlist.get(i).getWindDirection());
            values.put("windspd", weatherlist.get(i).getWindSpeed());
            values.put("weatherIcon", weatherlist.get(i).getConditionIcon());
            values.put("weatherType", weatherlist.get(i).getCondition());
            
            context.getContentResolver().insert(hourlyUri, values);
    	}
    }
    
    /**
     * The delete must come before the insert. In the reverse order, deleting by name would also
     * remove the row just inserted.
     */
    public  void replaceCity(DailyForecast city, int position) {
    	deleteCity(city.getName());
    	insertCity(city, position);
	}
    
    /**
     * Matches by widget_id only. If no row has that ID, nothing changes, so a widget's first save
     * must go through insertAppWidget.
     */
    public void updateAppWidget(ForecastDetails widgetSettings) {
	    ContentValues values = new ContentValues();
	    values.put("widget_id", widgetSettings.getWidgetId());
	    values.put("widget_type", widgetSettings.getType());
	    values.put("widget_theme", widgetSettings.getTheme());
	    values.put("widget_style", widgetSettings.getStyle());
	    values.put("widget_city_id", widgetSettings.getCityIndex());
		values.put("widget_city_name", widgetSettings.getCityName());
		context.getContentResolver().update(appWidgetsUri, values, "widget_id=?",
                new String[] { String.valueOf(widgetSettings.getWidgetId())});
    }
	
	/**
	 * Asks the provider for a single count(*) column. Returns 0 when the cursor is null or has no
	 * row.
	 */
	public  int getCitiesCount() {
	    int citiesCount = 0;
        Cursor cursor = context.getContentResolver().query(citiesUri, new String[] {"count(*) AS count"}, null, null, null); 
        if (cursor != null && cursor.moveToFirst())
        {
            citiesCount = cursor.getInt(0);
        }
        if (cursor != null && !cursor.isClosed()){
        	cursor.close();
        }
	         
	    return citiesCount;
	}

	/**
	 * Returns the station's rows in _id order, which is insertion order, or an empty list if there
	 * are none. Numeric columns such as windSpeed and pressure are read back as strings into the
	 * km/h and hPa setters.
	 */
	public List<CurrentWeather> getWeather(String station) {
    	List<CurrentWeather> weather = new ArrayList<CurrentWeather>();
    	Cursor cursor = context.getContentResolver().query(weatherUri, weatherColumns, "station = ?", new String[]{station}, "_id");
    	if (cursor != null && cursor.moveToFirst())
    	{
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {    			
	    		CurrentWeather currentWeather= new CurrentWeather();
    			currentWeather.setLocation(cursor.getString(cursor.getColumnIndex("station")));
    			currentWeather.setTimeZone(cursor.getString(cursor.getColumnIndex("timezone")));
    			currentWeather.setDate(cursor.getString(cursor.getColumnIndex("date")));
    			currentWeather.setTemperatureCelsius(cursor.getString(cursor.getColumnIndex("temp")));
    			currentWeather.setFeelsLikeCelsius(cursor.getString(cursor.getColumnIndex("tempFeel")));
    			currentWeather.setCondition(cursor.getString(cursor.getColumnIndex("weatherType")));
    			currentWeather.setConditionIcon(cursor.getString(cursor.getColumnIndex("weatherIcon")));
    			currentWeather.setWindDirection(cursor.getString(cursor.getColumnIndex("windDir")));
    			currentWeather.setWindSpeedKmh(cursor.getString(cursor.getColumnIndex("windSpeed")));
    			currentWeather.setPressureHpa(cursor.getString(cursor.getColumnIndex("pressure")));
    			currentWeather.setHumidity(cursor.getString(cursor.getColumnIndex("humidity")));
    			currentWeather.setVisibilityMeters(cursor.getString(cursor.getColumnIndex("visibility")));
    			currentWeather.setSunriseTime(cursor.getString(cursor.getColumnIndex("sunrize")));
    			currentWeather.setSunsetTime(cursor.getString(cursor.getColumnIndex("sunset")));
    			currentWeather.setDayTime(cursor.getString(cursor.getColumnIndex("isDayTime")));
    			currentWeather.setUvIndex(cursor.getString(cursor.getColumnIndex("uv")));
    			currentWeather.setUpdateTimestamp(cursor.getString(cursor.getColumnIndex("validStart")));
    			currentWeather.setTemperatureLowCelsius(cursor.getString(cursor.getColumnIndex("tempLow")));
    			currentWeather.setTemperatureHighCelsius(cursor.getString(cursor.getColumnIndex("tempHigh")));
    			
    			if(currentWeather != null) {
    				weather.add(currentWeather);
    			}
    			
    			cursor.moveToNext();
    		}
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return weather;
	}	

	/**
	 * Deleting first makes the stored rows for station exactly match weatherlist. The two steps
	 * are separate resolver calls, so a reader in between can see no rows for the station.
	 */
	public void replaceWeather(String station, List<CurrentWeather> weatherlist) {
		deleteWeather(station);
      	insertWeather(station, weatherlist);

	}
	
	/**
	 * Same cursor walk as getWeather, over the hourly table, filling only the seven hourly
	 * columns.
	 */
	public List<pro.caltalio.weather.model.DailyForecast> getHourly(String station) {
		
    	List<pro.caltalio.weather.model.DailyForecast> hourly = new ArrayList<pro.caltalio.weather.model.DailyForecast>();
    	Cursor cursor = context.getContentResolver().query(hourlyUri, hourlyColumns, "station = ?", new String[]{station}, "_id");
    	if (cursor != null && cursor.moveToFirst())
    	{
    		cursor.moveToFirst();
    		while(!cursor.isAfterLast()) {    	
    			pro.caltalio.weather.model.DailyForecast hourlyEntry= new pro.caltalio.weather.model.DailyForecast();
    			
    			hourlyEntry.setLocation(cursor.getString(cursor.getColumnIndex("station")));
    			hourlyEntry.setDate(cursor.getString(cursor.getColumnIndex("date")));
    			hourlyEntry.setTemperatureCelsius(cursor.getString(cursor.getColumnIndex("temp")));
    			hourlyEntry.setWindDirection(cursor.getString(cursor.getColumnIndex("winddir")));
    			hourlyEntry.setWindSpeedKmh(cursor.getString(cursor.getColumnIndex("windspd")));
    			hourlyEntry.setConditionIcon(cursor.getString(cursor.getColumnIndex("weatherIcon")));
    			hourlyEntry.setCondition(cursor.getString(cursor.getColumnIndex("weatherType")));
    							
    			if(hourlyEntry != null) {
    				hourly.add(hourlyEntry);
    			}
    			
    			cursor.moveToNext();
    		}
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	return hourly;
	}
	
	/**
	 * Same delete-then-insert order as replaceWeather, applied to hourly rows.
	 */
	public void replaceHourly(String station, List<pro.caltalio.weather.model.DailyForecast> weatherlist) {
		deleteHourly(station);
      	insertHourly(station, weatherlist);
	}

	/**
	 * Removes every city row with this exact location and returns the number deleted.
	 */
	public int deleteCity(String cityName) {
		return context.getContentResolver().delete(citiesUri, "location = ?", new String[] { cityName });
	}
	
	/**
	 * Removes all weather rows of the station. It is called by replaceWeather before inserting.
	 */
	public  void deleteWeather(String station) {
		context.getContentResolver().delete(weatherUri, "station = ?", new String[] { station });
	}
		
	/**
	 * Removes all hourly rows of the station. It is called by replaceHourly before inserting.
	 */
	public  void deleteHourly(String station) {
		context.getContentResolver().delete(hourlyUri, "station = ?", new String[] { station });
	}
	
	/**
	 * The position of each entry is the weatherID stored with weather rows. Reordering or
	 * inserting entries changes what existing stored IDs mean. Index 2, "overcast", is the
	 * fallback in getWeatherTypeIndex.
	 */
	public final static String[] weatherTypes = new String[]{
		"sunny",
		"cloudy",
		"overcast",
		"fog",
		"strong_rainstorm",
		"heavy_rainstorm",
		"rainstorm",
		"t_storms",
		"rain_showers",
		"heavy_rain",
		"moderate_rain",
 		"light_rain",
 		"sleet",
 		"blizzard",
 		"snow_showers",
 		"heavy_snow",
 		"moderate_snow",
 		"light_snow",
 		"strong_duststorm",
 		"duststorm",
 		"dust",
 		"blowing_sand",
 		"hailstone",
 		"floating_dust",
 		"haze"};

}
