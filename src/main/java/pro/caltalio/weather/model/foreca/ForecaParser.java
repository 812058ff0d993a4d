/*
 * Parses Foreca's plain-text replies into the app's weather models. Each line is a record of
 * '#'-separated fields, and the first line is skipped as a header. parseDailyForecasts and
 * parseHourlyForecasts read every remaining line through parseDailyLine and parseHourlyLine, while
 * parseCurrent reads only the first line after the header. parseDailyWithCurrent combines a
 * current reply and a daily reply into one list with the current conditions first, and fills them
 * in from the first day when they are incomplete. parseDate, parseDailyTime and parseNightTime
 * decode the yyyyMMddHHmmss timestamps in the fields, and the time-zone id resolved in the
 * constructor is set on each CurrentWeather that parseCurrent and parseDailyLine build.
 */
package pro.caltalio.weather.model.foreca;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.TimeZoneLookup;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;

public class ForecaParser {
    private String timeZoneId;
    private pro.caltalio.weather.forecast.DailyForecast location;

    public ForecaParser(pro.caltalio.weather.forecast.DailyForecast location) {
        this.location = location;
        TimeZoneLookup timezoneLookup = new TimeZoneLookup(location.getLatitude(), location.getLongitude());
        this.timeZoneId = timezoneLookup.getTimeZoneId();
    }


    /**
     * Returns null for an empty string, but an empty list for a reply that holds only the header.
     * Lines are parsed in order. A line that parses only partly is still added, because
     * parseDailyLine returns whatever it has filled so far.
     */
    public List<CurrentWeather> parseDailyForecasts(String data) {
        List<CurrentWeather> result = new ArrayList<CurrentWeather>();
        CurrentWeather currentWeather = new CurrentWeather();
        String line;
        if (data.isEmpty()) {
            return null;
        } else {
            BufferedReader reader = new BufferedReader(new StringReader(data));
            boolean skippedFirst = false;
            try {
                // In a do-while, continue jumps to the loop condition. So the header line is read
                // and skipped, and reading goes on while lines remain.
                do {
                    line = reader.readLine();
                    if (!skippedFirst) {
                        skippedFirst = true;
                        continue;
                    }
                    if (line != null) {
                        CurrentWeather weather = parseDailyLine(line);
                        if (weather == null) {
                            Logger.log("DailyParser", "Could not parse daily forecast line: '" + line + "'");
                            continue;
                        }
                        result.add(weather);
                    }
                } while (line != null);
            } catch (Exception ignored) {
                try {
                    reader.close();
                } catch (Exception ignored2) {
                }
            }
            // Closed here as well as in the catch; closing a reader that is already closed has no
            // further effect.
            try {
                reader.close();
            } catch (Exception ignored2) {
            }
            return result;
        }
    }

    /**
     * Returns null when weekResults is empty. Otherwise the result holds the current conditions at
     * index 0, followed by the days from weekResults. Index 0 takes its low and high from the
     * first day.
     */
    public List<CurrentWeather> parseDailyWithCurrent(String weekResults, String current) {
        List<CurrentWeather> forecasts = new ArrayList<>();
        CurrentWeather currently = new CurrentWeather();

        currently = parseCurrent(current);
        List<CurrentWeather> forecast = parseDailyForecasts(weekResults);
        if (forecast == null) {
            return null;
        }
        // Missing means the temperature or the date holds the placeholder. The current entry is
        // then rebuilt from the first forecast day, so get(0) needs weekResults to hold at least
        // one data line.
        if (hasMissingCurrent(currently)) {
            // A second copy of the first day, so the day itself keeps its own values.
            currently = parseDailyForecasts(weekResults).get(0);
            try {
                // The temperature becomes the rounded midpoint of the day's low and high: 3 and 8
                // give 5.5, rounded to 6. Math.round rounds halves up, so -3 and -2 give -2. A
                // value that is not an integer string falls back to the low.
                int lowTemperature = Integer.parseInt(forecast.get(0).temperatureLowCelsius);
                int highTemperature = Integer.parseInt(forecast.get(0).temperatureHighCelsius);
                currently.temperatureCelsius = String.valueOf((int) Math.round((lowTemperature + highTemperature) / 2.0));
            } catch (Exception ignored) {
                currently.temperatureCelsius = forecast.get(0).temperatureLowCelsius;
            }
            currently.windSpeedKmh = forecast.get(0).windSpeedKmh;
            currently.windDirection = forecast.get(0).windDirection;
            currently.condition = forecast.get(0).condition;
            currently.conditionIcon = forecast.get(0).conditionIcon;
        }
        forecasts.add(currently);
        // Inserting at index 0 shifts the days to index 1 onward.
        forecast.addAll(0, forecasts);
        try {
            // Index 1 is now the first forecast day. With no day at all, get(1) throws and the
            // current entry keeps its own low and high.
            forecast.get(0).setTemperatureLowCelsius(forecast.get(1).getTemperatureLowCelsius());
            forecast.get(0).setTemperatureHighCelsius(forecast.get(1).getTemperatureHighCelsius());
        } catch (Exception ignored) {

        }
        return forecast;
    }

    /**
     * True when the temperature or the date holds the placeholder value.
     */
    public boolean hasMissingCurrent(CurrentWeather weather) {
        return weather.temperatureCelsius.equals(CurrentWeather.EMPTY_VALUE) ||
                weather.date.equals(CurrentWeather.EMPTY_VALUE) ||
                weather.date.equals(CurrentWeather.EMPTY_VALUE) ||
                weather.date.equals(CurrentWeather.EMPTY_VALUE);
    }

    /**
     * Field layout: 0 timestamps, 1 low, 2 high, 3 wind speed in m/s, 4 wind direction, 7 provider
     * icon code, 8 humidity, 9 sunrise, 10 sunset. Never returns null. A short or malformed line
     * is logged, and the fields set before the failure are kept. Later fields, including the date,
     * location and timestamp, stay at their defaults.
     */
    public CurrentWeather parseDailyLine(String line) {
        CurrentWeather weather = new CurrentWeather();
        weather.setTimeZone(this.timeZoneId);
        String lowTemperatureString = "";
        String highTemperatureString = "";
        String humidityString = "";

        String[] parts = line.split("#");
        // A short line is only logged here. The index that runs past the end throws inside the try
        // below.
        if (parts.length < 11) {
            Logger.log("DailyParser", "parseDailyString: only " + parts.length
                    + " elements");
        }

        // The first field holds two yyyyMMddHHmmss timestamps separated by ':'
        String[] dateSplit = {"", ""};
        if (parts != null) {
            dateSplit = parts[0].split(":");
            if (dateSplit.length < 2) {
                Logger.log("DailyParser", "parseDailyString: only " + dateSplit.length
                        + " dates");
            }
        }

        // Parsed before the try. parseDate returns null rather than throwing on a short or
        // non-numeric value.
        final Date validDate = parseDate(dateSplit[0]);
        final Date forecastDate = dateSplit.length > 1 ? parseDate(dateSplit[1]) : null;

        try {
            String lowTemperature = parts[1];
            if (lowTemperature.length() > 0) {
                lowTemperatureString = lowTemperature;
                weather.temperatureLowCelsius = lowTemperatureString;
            }

            String highTemperature = parts[2];
            if (highTemperature.length() > 0) {
                highTemperatureString = highTemperature;
                weather.temperatureHighCelsius = highTemperatureString;
                // The high also serves as the day's temperature.
                weather.temperatureCelsius = highTemperatureString;
            }

            String windSpeed = parts[3];
            if (windSpeed.length() > 0) {
                // The feed gives m/s, and multiplying by 3.6 gives km/h, so 5 becomes the string
                // 18.0. A non-numeric value throws and ends the parse of this line.
                double kmh = Double.parseDouble(windSpeed) * 3.6d;
                weather.windSpeedKmh = String.valueOf(kmh);
            }

            String windDirection = parts[4];
            if (windDirection.length() > 0) {
                weather.windDirection = WindDirectionParser
                        .convertWindDirection(windDirection);
            }

            String humidity = parts[8];
            if (humidity.length() > 0) {
                humidityString = humidity;
                weather.humidity = humidityString;
            }

            // Sunrise and sunset are the HH:mm parts of their timestamps. They fall back to 7:00
            // and 19:00 when the field is shorter than 14 characters.
            String sunRiseTime = parseDailyTime(parts[9]);
            String sunSetTime = parseNightTime(parts[10]);

            weather.setSunriseTime(sunRiseTime);
            weather.setSunsetTime(sunSetTime);

            weather.condition = parts.length == 12 ? parts[11] : "";

            // The condition is derived from the icon, so conditionIcon has to be set first.
            weather.conditionIcon = WeatherIcons
                    .mapProviderCode(parts[7]);

            weather.condition = WidgetUtils.getForecastString(
                    WeatherIcons.stripDayNight(weather.conditionIcon));

            SimpleDateFormat dtFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd k:mm:ss", Locale.getDefault());
            // The second timestamp is preferred, then the first, then the current time. Pattern k
            // writes hour 0 as 24, so a midnight timestamp formats with 24:00:00.
            if (forecastDate != null) {
                weather.date = dtFormatter.format(forecastDate);
            } else {
                if (validDate != null) {
                    weather.date = dtFormatter.format(validDate);
                } else {
                    weather.date = dtFormatter.format(new Date());
                }
            }

            long now = System.currentTimeMillis();
            weather.updateTimestamp = now;
            if (this.location != null) weather.location = this.location.getName();

        } catch (Exception e) {
            Logger.log("DailyParser", "parseDailyString: could not parse: "
                    + e.getMessage());
        }
        return weather;
    }

    /**
     * Reads a yyyyMMddHHmmss prefix as local time in the default time zone. The deprecated
     * constructor takes the year minus 1900 and a zero-based month. A value shorter than 14
     * characters, or non-numeric, gives null; characters past the 14th are ignored.
     */
    public Date parseDate(String dateString) {
        Date result = null;
        if (dateString.length() >= 14) {
            try {
                result = new Date(
                        Integer.parseInt(dateString.substring(0, 4)) - 1900,
                        Integer.parseInt(dateString.substring(4, 6)) - 1,
                        Integer.parseInt(dateString.substring(6, 8)),
                        Integer.parseInt(dateString.substring(8, 10)),
                        Integer.parseInt(dateString.substring(10, 12)),
                        Integer.parseInt(dateString.substring(12, 14)));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Takes characters 8 to 11, the hour and minute, as HH:mm, so an hour of 06 and a minute of 12
     * give 06:12. Anything shorter than 14 characters gives 7:00.
     */
    public String parseDailyTime(String dateTime) {
        String result = "7:00";
        if (dateTime.length() >= 14) {
            try {
                result = dateTime.substring(8, 10) + ":" + dateTime.substring(10, 12);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Same extraction as parseDailyTime, with 19:00 as the fallback.
     */
    public String parseNightTime(String dateTime) {
        String result = "19:00";
        if (dateTime.length() >= 14) {
            try {

                result = dateTime.substring(8, 10) + ":" + dateTime.substring(10, 12);
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Field layout: 0 timestamps, 1 location name, 2 temperature, 3 feels-like, 5 humidity, 7
     * visibility, 8 pressure, 9 wind speed in m/s, 10 wind direction, 11 icon code, 12 sunrise, 13
     * sunset. An empty string or a header-only reply returns an object with nothing set beyond the
     * time zone.
     */
    public CurrentWeather parseCurrent(String data) {
        CurrentWeather weather = new CurrentWeather();
        weather.setTimeZone(this.timeZoneId);
        String temperatureString = "";
        String feelsLikeString = "";
        String humidityString = "";
        String visibilityString = "";
        String pressureString = "";

        String line;
        if (!data.isEmpty()) {
            BufferedReader reader = new BufferedReader(new StringReader(data));
            boolean skippedFirst = false;
            try {
                // At most two reads. The first is skipped as the header, and the second breaks out
                // with the line to parse.
                do {
                    line = reader.readLine();
                    if (!skippedFirst) {
                        skippedFirst = true;
                        continue;
                    }
                    if (line != null) {
                        break;
                    }
                } while (line != null);
                if (line != null) {
                    String[] parts = line.split("#");

                    // Only NumberFormatException is handled here. A line with too few fields
                    // throws an index error that the outer catch takes. The fields set before it
                    // are kept, the date among them, since the date comes first.
                    try {
                        String[] dateSplit = {"", ""};
                        if (parts != null) {
                            dateSplit = parts[0].split(":");
                            if (dateSplit.length < 2) {
                                Logger.log("DailyParser", "parseDailyString: only " + dateSplit.length + " dates");
                            }
                        }

                        final Date validDate = parseDate(dateSplit[0]);
                        final Date forecastDate = dateSplit.length > 1 ? parseDate(dateSplit[1]) : null;
                        SimpleDateFormat dtFormatter = new SimpleDateFormat(
                                "yyyy-MM-dd k:mm:ss", Locale.getDefault());
                        if (forecastDate != null) {
                            weather.date = dtFormatter.format(forecastDate);
                        } else {
                            if (validDate != null) {
                                weather.date = dtFormatter.format(validDate);
                            } else {
                                weather.date = dtFormatter.format(new Date());
                            }
                        }

                        long now = System.currentTimeMillis();
                        weather.updateTimestamp = now;
                        String locationString = parts[1];
                        // The location object's name takes precedence over the name in the reply.
                        if (this.location != null) {
                            weather.location = this.location.getName();
                        } else {
                            weather.location = locationString;
                        }

                        String temperature = parts[2];
                        if (temperature.length() > 0) {
                            temperatureString = temperature;
                            weather.temperatureCelsius = temperatureString;
                        }

                        String feelsLike = parts[3];
                        if (feelsLike.length() > 0) {
                            feelsLikeString = feelsLike;
                            weather.feelsLikeCelsius = feelsLikeString;
                        }

                        String humidity = parts[5];
                        if (humidity.length() > 0) {
                            humidityString = humidity;
                            weather.humidity = humidityString;
                        }

                        String visibility = parts[7];
                        if (visibility.length() > 0) {
                            visibilityString = visibility;
                            weather.visibilityMeters = visibilityString;
                        }

                        String pressure = parts[8];
                        if (pressure.length() > 0) {
                            pressureString = pressure;
                            weather.pressureHpa = pressureString;
                        }

                        String windSpeed = parts[9];
                        if (windSpeed.length() > 0) {
                            double kmh = Double.parseDouble(windSpeed) * 3.6d;
                            weather.windSpeedKmh = String.valueOf(kmh);
                        }

                        String windDirection = parts[10];
                        if (windDirection.length() > 0) {
                            weather.windDirection = WindDirectionParser
                                    .convertWindDirection(windDirection);
                        }

                        weather.conditionIcon = WeatherIcons
                                .mapProviderCode(parts[11]);

                        weather.condition = WidgetUtils.getForecastString(
                                WeatherIcons.stripDayNight(weather.conditionIcon));
                        String sunRiseTime = parseDailyTime(parts[12]);
                        String sunSetTime = parseNightTime(parts[13]);

                        weather.setSunriseTime(sunRiseTime);
                        weather.setSunsetTime(sunSetTime);
                    } catch (NumberFormatException e) {
                        Logger.log("CurrentParser", "parseCurrent: could not parse: " + e.getMessage());
                    }
                }
                reader.close();
            } catch (Exception e) {
                try {
                    reader.close();
                } catch (Exception ignore2) {

                }
            }
        }
        return weather;
    }

    /**
     * Same reading scheme as parseDailyForecasts: null for an empty string, one entry per line
     * after the header, and an entry is kept even when its line parses only partly.
     */
    public List<DailyForecast> parseHourlyForecasts(String data) {
        List<DailyForecast> result = new ArrayList<DailyForecast>();
        DailyForecast hourlyForecast = new DailyForecast();
        String line;
        if (data.isEmpty()) {
            return null;
        } else {
            BufferedReader reader = new BufferedReader(new StringReader(data));
            boolean skippedFirst = false;
            try {
                do {
                    line = reader.readLine();
                    if (!skippedFirst) {
                        skippedFirst = true;
                        continue;
                    }
                    if (line != null) {
                        hourlyForecast = parseHourlyLine(line);
                        if (hourlyForecast == null) {
                            Logger.log("HourlyParser", "Could not parse hourly forecast line: '" + line + "'");
                            continue;
                        }
                        result.add(hourlyForecast);
                    }
                } while (line != null);
            } catch (Exception e) {
                Logger.log("HourlyParser", "Could not parse hourly forecast: " + e.getMessage());
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            try {
                reader.close();
            } catch (Exception ignored) {
            }
            return result;
        }
    }

    /**
     * Field layout: 0 timestamps, 1 temperature, 5 wind direction, 6 wind speed in m/s, 8 icon
     * code. The date is set before the other fields, so even a short line yields a dated entry.
     * Parsing stops at the first missing or malformed field.
     */
    public DailyForecast parseHourlyLine(String line) {
        DailyForecast hourlyForecast = new DailyForecast();
        String temperatureString = "";
        String windDirectionString = "";
        String codeString = "";
        String[] parts = line.split("#");
        if (parts.length < 9) {
            Logger.log("HourlyParser", "parseHourlyString: only " + parts.length
                    + " elements");
        }

        // The first field holds two yyyyMMddHHmmss timestamps separated by ':'
        String[] dateSplit = {"", ""};
        if (parts != null) {
            dateSplit = parts[0].split(":");
            if (dateSplit.length < 2) {
                Logger.log("HourlyParser", "parseHourlyString: only " + dateSplit.length + " dates");
            }
        }

        final Date validDate = parseDate(dateSplit[0]);
        final Date forecastDate = dateSplit.length > 1 ? parseDate(dateSplit[1]) : null;

        try {
            if (this.location != null) {
                hourlyForecast.location = this.location.getName();
            }

            SimpleDateFormat dtFormatter = new SimpleDateFormat(
                    "yyyy-MM-dd k:mm:ss", Locale.getDefault());
            if (forecastDate != null) {
                hourlyForecast.date = dtFormatter.format(forecastDate);
            } else {
                if (validDate != null) {
                    hourlyForecast.date = dtFormatter.format(validDate);
                } else {
                    hourlyForecast.date = dtFormatter.format(new Date());
                }
            }

            String temperature = parts[1];
            if (temperature.length() > 0) {
                temperatureString = temperature;
                hourlyForecast.temperatureCelsius = temperatureString;
            }

            String windDirection = parts[5];
            if (windDirection.length() > 0) {
                windDirectionString = windDirection;
                hourlyForecast.windDirection = WindDirectionParser
                        .convertWindDirection(windDirectionString);
            }

            String windSpeed = parts[6];
            if (windSpeed.length() > 0) {
                // Converts m/s to km/h, as in parseDailyLine.
                double kmh = Double.parseDouble(windSpeed) * 3.6d;
                hourlyForecast.windSpeedKmh = String.valueOf(kmh);
            }

            // Icon before condition, since the condition is derived from it.
            codeString = parts[8];
            hourlyForecast.conditionIcon = WeatherIcons.mapProviderCode(codeString);

            hourlyForecast.condition = WidgetUtils.getForecastString(
                    WeatherIcons.stripDayNight(hourlyForecast.conditionIcon));

        } catch (Exception e) {
            Logger.log("HourlyParser", "parseHourlyString: could not parse: " + e.getMessage());
        }
        return hourlyForecast;
    }

}
