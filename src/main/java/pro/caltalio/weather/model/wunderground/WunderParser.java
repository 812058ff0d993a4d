/*
 * Turns one combined weather JSON response into lists of model objects. parseWeather builds the
 * current conditions followed by one entry per forecast day, and parseHourly builds one entry per
 * hourly item. Both reset their list field on each call, fill it inside a single try block and
 * return it as it stands when parsing ends or fails, so a malformed item truncates the result
 * instead of raising. The location given at construction supplies the place name and, through a
 * time-zone lookup on its coordinates, the zone id stamped on each current and daily entry.
 */
package pro.caltalio.weather.model.wunderground;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TimeZoneLookup;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;

/**
 * Parses the responses of the Wunderground weather client.
 */
public class WunderParser {

    /**
     * Working state for the two parse methods. Each call replaces these objects, so a list
     * returned by an earlier call is not changed by a later one.
     */
    private CurrentWeather currentWeather = null;
    private pro.caltalio.weather.model.DailyForecast currentHourly = null;
    private List<CurrentWeather> weatherList = new ArrayList<>();
    private List<pro.caltalio.weather.model.DailyForecast> hourlyList = new ArrayList<>();
    /**
     * The chosen place, whose name is copied into the entries. This DailyForecast type is not the
     * model DailyForecast used for hourly entries.
     */
    private DailyForecast location;
    private DateFormatter dateFormatter;
    private String timeZoneId;

    public WunderParser(DailyForecast location) {
        this.location = location;
        dateFormatter = new DateFormatter();
        // location must be non-null here, since its getters are called. The zone id is
        // computed once and stamped on every parsed entry.
        timeZoneId = new TimeZoneLookup(location.getLatitude(), location.getLongitude()).getTimeZoneId();
    }

    /**
     * Treats "N/A", "NA" and the empty string, in any letter case, as an absent reading.
     */
    private boolean isMissing(String val) {
        return val.equalsIgnoreCase("N/A") || val.equalsIgnoreCase("NA")
                || val.equalsIgnoreCase("");
    }

    public List<CurrentWeather> parseWeather(JSONObject mainCurrentObj) {
        weatherList = new ArrayList<>();
        currentWeather = new CurrentWeather();
        currentWeather.setTimeZone(timeZoneId);

        try {
            JSONObject currentObservation = mainCurrentObj
                    .getJSONObject("current_observation");
            JSONObject astronomy = mainCurrentObj.getJSONObject("moon_phase");
            JSONObject jsonSunrise = astronomy.getJSONObject("sunrise");

            long timestamp = System.currentTimeMillis();
            long rawDate;

            // Observation time in epoch seconds. It tries the observation time first, then the
            // station's local time, and finally the current clock divided by 1000, so all three
            // share one unit before the * 1000 below.
            try {
                rawDate = currentObservation.getLong("observation_epoch");
            } catch (Exception e) {
                try {
                    rawDate = currentObservation.getLong("local_epoch");
                } catch (Exception e2) {
                    rawDate = System.currentTimeMillis() / 1000;
                }
            }

            String date = dateFormatter.formatTimestamp(rawDate * 1000);

            currentWeather.date = date;
            // updateTimestamp records when parsing ran, in milliseconds, not when the observation
            // was made.
            currentWeather.updateTimestamp = timestamp;

            currentWeather.sunriseHour = jsonSunrise.getInt("hour");
            currentWeather.sunriseMinute = jsonSunrise.getInt("minute");

            JSONObject jsonSunset = astronomy.getJSONObject("sunset");

            currentWeather.sunsetHour = jsonSunset.getInt("hour");
            currentWeather.sunsetMinute = jsonSunset.getInt("minute");

            currentWeather.moonIllumination = astronomy.getInt("percentIlluminated");
            currentWeather.moonAge = astronomy.getInt("ageOfMoon");

            if (this.location != null) {
                currentWeather.location = this.location.getName();
            } else {
                JSONObject jsonLocation = mainCurrentObj
                        .getJSONObject("location");
                currentWeather.location = jsonLocation.getString("city");
            }

            currentWeather.conditionIcon = WeatherIcons.mapProviderCode(
                    currentObservation.getString("icon"));
            currentWeather.condition = WidgetUtils.getForecastString(WeatherIcons.stripDayNight(currentWeather.conditionIcon));
            // When the localized condition text, in Russian or English, reads overcast, the mapped
            // icon is replaced with the plain "overcast" name.
            if (currentWeather.condition.equalsIgnoreCase("Пасмурно") ||
                    currentWeather.condition.equalsIgnoreCase("overcast")) {
                currentWeather.conditionIcon = "overcast";

            }
            currentWeather.pressureHpa = currentObservation.getString("pressure_mb");
            // Humidity arrives as text such as "65%" and is stored as "65".
            currentWeather.humidity = currentObservation.getString("relative_humidity").replace("%","");
            currentWeather.windSpeedKmh = currentObservation.getString(
                    "wind_kph");

            currentWeather.windDirection = currentObservation.getString(
                    "wind_dir");
            currentWeather.feelsLikeCelsius = currentObservation.getString(
                    "feelslike_c");

            currentWeather.uvIndex = currentObservation.getString("UV");

            // The text is checked first so that an absent reading is skipped instead of making
            // getDouble throw and end the whole parse. A visibility of 10 km is stored as
            // "10000.0".
            if (!isMissing(currentObservation.getString("visibility_km"))) {
                currentWeather.visibilityMeters = String.valueOf(
                        currentObservation.getDouble("visibility_km")
                                * 1000.0);
            }

            // The temperature is rounded to whole degrees, e.g. 21.6 becomes "22".
            if (!isMissing(currentObservation.getString("temp_c"))) {
                currentWeather.temperatureCelsius = String.valueOf(
                        Math.round(currentObservation.getDouble("temp_c")));
            }

            // When present, index 0 holds the current conditions; forecast days follow from index
            // 1.
            weatherList.add(currentWeather);

            JSONObject forecast = mainCurrentObj.getJSONObject("forecast");
            JSONObject simpleForecast = forecast.getJSONObject("simpleforecast");
            JSONArray jsonDailyForecast = simpleForecast.getJSONArray("forecastday");

            for (int i = 0, length = jsonDailyForecast.length(); i < length; i++) {
                currentWeather = new CurrentWeather();
                currentWeather.setTimeZone(timeZoneId);

                JSONObject jsonDailyItem = jsonDailyForecast.getJSONObject(i);
                JSONObject dateObj = jsonDailyItem.getJSONObject("date");

                date = dateFormatter.formatTimestamp(dateObj.getLong("epoch") * 1000);
                currentWeather.setDate(date);
                currentWeather.setTemperatureLowCelsius(jsonDailyItem.getJSONObject("low").getString("celsius"));
                currentWeather.setTemperatureHighCelsius(jsonDailyItem.getJSONObject("high").getString("celsius"));

                currentWeather.setConditionIcon(WeatherIcons.mapProviderCode(
                        jsonDailyItem.getString("icon")));

                currentWeather.setWindSpeedKmh(jsonDailyItem.getJSONObject(
                        "avewind").getString("kph"));

                currentWeather.setWindDirection(jsonDailyItem.getJSONObject(
                        "avewind").getString("dir"));

                currentWeather.setHumidity(jsonDailyItem.getString(
                        "avehumidity"));

                // A daily entry has no single temperature, so the day's high fills that field.
                currentWeather.setTemperatureCelsius(currentWeather.getTemperatureHighCelsius());

                currentWeather.setCondition(WidgetUtils.getForecastString(WeatherIcons.stripDayNight(
                        currentWeather.getConditionIcon())));

                // Each day's timestamp is the parse time plus i days, e.g. i = 2 adds 172,800,000
                // ms. Day 0 therefore shares the current entry's timestamp.
                currentWeather.updateTimestamp = (timestamp + (i*1000*60*60*24));

                weatherList.add(currentWeather);
            }

            // Copies the first forecast day's low and high onto the current entry. With no
            // forecast day, get(1) throws, the catch ends parsing and the list holds only the
            // current entry.
            weatherList.get(0).setTemperatureLowCelsius(weatherList.get(1).getTemperatureLowCelsius());
            weatherList.get(0).setTemperatureHighCelsius(weatherList.get(1).getTemperatureHighCelsius());

        } catch (Exception e) {
        }

        return weatherList;
    }

    public List<pro.caltalio.weather.model.DailyForecast> parseHourly(JSONObject mainHourlyObj) {
        hourlyList = new ArrayList<>();
        currentHourly = new pro.caltalio.weather.model.DailyForecast();

        try {
            // Every hourly entry gets the same place name, read once before the loop.
            String location = "";

            if (this.location != null) {
                location = this.location.getName();
            } else {
                JSONObject jsonLocation = mainHourlyObj
                        .getJSONObject("location");
                location = jsonLocation.getString("city");
            }

            JSONArray jsonHourlyForecast = mainHourlyObj.getJSONArray("hourly_forecast");

            for (int i = 0, length = jsonHourlyForecast.length(); i < length; i++) {
                currentHourly = new pro.caltalio.weather.model.DailyForecast();
                currentHourly.location = location;

                JSONObject jsonHourlyItem = jsonHourlyForecast.getJSONObject(i);

                JSONObject timeObj = jsonHourlyItem.getJSONObject("FCTTIME");
                String hour = timeObj.getString("hour");
                // Hour, month and day are zero-padded to two digits, e.g. hour "7" becomes "07",
                // giving a "yyyy-MM-dd HH:mm:00" string. The minute is used as the service sends
                // it.
                if (hour.length() < 2) {
                    hour = "0" + hour;
                }
                String min = timeObj.getString("min");
                String year = timeObj.getString("year");
                String month = timeObj.getString("mon");
                if (month.length() < 2) {
                    month = "0" + month;
                }
                String day = timeObj.getString("mday");
                if (day.length() < 2) {
                    day = "0" + day;
                }

                currentHourly.date = year + "-" + month + "-" + day + " " + hour + ":" + min + ":00";

                String temp = jsonHourlyItem.getJSONObject("temp").getString("metric");

                String code = jsonHourlyItem.getString("icon");
                jsonHourlyItem.getString("condition");

                // The hourly temperature and wind speed keep the service's metric strings
                // unchanged.
                currentHourly.temperatureCelsius = temp;

                currentHourly.conditionIcon = WeatherIcons.mapProviderCode(code);
                currentHourly.condition = WidgetUtils.getForecastString(WeatherIcons.stripDayNight(currentHourly.conditionIcon));

                String speed = jsonHourlyItem.getJSONObject("wspd").getString("metric");
                String windDir = jsonHourlyItem.getJSONObject("wdir").getString("dir");

                currentHourly.windSpeedKmh = speed;
                currentHourly.windDirection = windDir;

                hourlyList.add(currentHourly);
            }

        } catch (Exception e) {
            // Logs the error and stops at the first bad item; the returned list keeps the items
            // parsed before it.
            Log.e("WunderParser", e.getMessage());
        }

        return hourlyList;
    }
}
