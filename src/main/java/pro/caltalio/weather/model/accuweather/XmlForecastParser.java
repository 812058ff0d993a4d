/*
 * Turns an AccuWeather XML DOM into model objects. parseWeather yields a list whose first entry is
 * the current conditions, followed by one entry per forecast day; parseHourly yields one entry per
 * hour. The constructor resolves a time-zone id from the location's coordinates once, and every
 * weather object parseWeather creates is stamped with it. The static helpers read the text or an
 * attribute of the first matching descendant, and the private converters reshape provider date and
 * time strings. Each parse call starts a fresh list, so a list returned earlier is not touched by
 * the next call; the currentWeather and currentHourly fields only hold the entry being filled.
 */
package pro.caltalio.weather.model.accuweather;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TimeZoneLookup;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.model.foreca.WindDirectionParser;

public class XmlForecastParser {
    private String timeZoneId;
    private CurrentWeather currentWeather = null;
    private DailyForecast currentHourly = null;
    private List<CurrentWeather> dailyForecasts = new ArrayList<CurrentWeather>();
    private List<DailyForecast> hourlyForecasts = new ArrayList<DailyForecast>();
    /**
     * Its name replaces the city name read from the XML.
     */
    private pro.caltalio.weather.forecast.DailyForecast location;
    private DateFormatter timeFormatter;

    public XmlForecastParser(pro.caltalio.weather.forecast.DailyForecast location) {
        this.location = location;
        this.timeFormatter = new DateFormatter();
        TimeZoneLookup timezoneLookup = new TimeZoneLookup(location.getLatitude(), location.getLongitude());
        this.timeZoneId = timezoneLookup.getTimeZoneId();
    }

    /**
     * Reshapes a month/day/year string into year-month-day. parse(null) also throws and lands in
     * the same catch, so an absent obsdate yields the placeholder too.
     */
    private String convertDate(String input) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        SimpleDateFormat sdfResult = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = null;
        try {
            date = sdfSource.parse(input);
        } catch (Exception ex) {
        }
        // A missing or unreadable date is kept as the placeholder.
        return date == null ? CurrentWeather.EMPTY_VALUE : sdfResult.format(date);
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, so this returns the
     * text of the first matching element anywhere below. It gives null when there is no such
     * element or the element has no child node.
     */
    public static String getTagText(Element element, String tagName) {
        return element.getElementsByTagName(tagName).item(0) == null || element.getElementsByTagName(tagName)
                .item(0).getChildNodes().item(0) == null ? null : element.getElementsByTagName(tagName).item(0)
                .getChildNodes().item(0).getNodeValue();
    }

    /**
     * Null when no element with that tag exists. When the element exists without the named
     * attribute, getNamedItem returns null and the chained getNodeValue throws, which
     * parseWeather's catch turns into an empty list.
     */
    public static String getTagAttribute(Element element, String tagName, String attributeName) {
        return element.getElementsByTagName(tagName).item(0) == null ? null : element.getElementsByTagName(tagName)
                .item(0).getAttributes().getNamedItem(attributeName).getNodeValue();
    }

    /**
     * Converts a 12-hour time such as 7:05 PM to 24-hour text, 19:05. Pattern k counts hours 1 to
     * 24, so 12:30 AM becomes 24:30.
     */
    private String convertTime(String input) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("h:mm a", Locale.US);
        SimpleDateFormat sdfResult = new SimpleDateFormat("k:mm", Locale.US);
        Date date = null;
        try {
            date = sdfSource.parse(input);
        } catch (Exception ex) {
        }
        // Null for a missing or unreadable time; the sunrise and sunset setters then keep their defaults.
        return date == null ? null : sdfResult.format(date);
    }

    /**
     * Only item(0) is checked. An element with no attributes gives null, while one that has
     * attributes but not the named one makes getNodeValue throw.
     */
    public static String getAttribute(Element element, String attributeName) {
        return element.getAttributes().item(0) == null ? null : element.getAttributes().getNamedItem(attributeName).getNodeValue();
    }

    /**
     * Converts an hour label such as 3 PM to 15:00. When parsing fails the date stays null and
     * format throws. A null input makes parse throw a NullPointerException, which the
     * ParseException catch does not hold. Either way, parseHourly's catch ends its loop.
     */
    private String convertHour(String input) {
        SimpleDateFormat sdfSource = new SimpleDateFormat("h a", Locale.US);
        SimpleDateFormat sdfResult = new SimpleDateFormat("k:mm", Locale.US);
        Date date = null;
        try {
            date = sdfSource.parse(input);
        } catch (ParseException ex) {
        }
        return sdfResult.format(date);
    }

    /**
     * Copies the live NodeList into an array in document order. The cast holds because
     * getElementsByTagName only returns elements.
     */
    private static Element[] getTags(Element element, String tagName) {
        NodeList list = element.getElementsByTagName(tagName);
        Element[] elements = new Element[list.getLength()];
        for (int i = 0; i < list.getLength(); i++) {
            elements[i] = (Element)list.item(i);
        }
        return elements;
    }

    /**
     * Entry 0 is the current conditions and entries 1 onward are the forecast days in document
     * order. Any exception clears the list, including the one thrown at the final step when there
     * are fewer than two entries. So the caller gets either the whole result or an empty list.
     */
    public List<CurrentWeather> parseWeather(Document document)  {
        this.dailyForecasts = new ArrayList<CurrentWeather>();
        this.currentWeather = new CurrentWeather();
        currentWeather.setTimeZone(this.timeZoneId);
        try {
            long now = System.currentTimeMillis();
            this.currentWeather.updateTimestamp = now;
            this.currentWeather.date = this.timeFormatter.formatTimestamp(now);
            // With several local elements, the last one's city and time win. The date set just
            // above stays only when there is no local element.
            Element[] local = getTags(document.getDocumentElement(), "local");
            for (int i = 0; i < local.length; i++) {
                if (this.location != null) {
                    this.currentWeather.location = this.location.getName();
                } else {
                    this.currentWeather.location = getTagText(local[i], "city");
                }
                this.currentWeather.date = this.timeFormatter.formatTodayTime(getTagText(local[i], "time"));
            }
            // Without a currentconditions element, entry 0 is still added, holding only the values
            // set above.
            Element[] current = getTags(document.getDocumentElement(), "currentconditions");
            for (int i = 0; i < current.length; i++) {
                this.currentWeather.temperatureCelsius = getTagText(current[i], "temperature");
                this.currentWeather.feelsLikeCelsius = getTagText(current[i], "realfeel");
                this.currentWeather.windSpeedKmh = getTagText(current[i], "windspeed");
                this.currentWeather.windDirection = WindDirectionParser.convertWindDirection(getTagText(current[i], "winddirection"));
                this.currentWeather.uvIndex = getTagAttribute(current[i], "uvindex", "index");
                this.currentWeather.conditionIcon = WeatherIcons.mapProviderCode(getTagText(current[i], "weathericon"));
                this.currentWeather.condition = WidgetUtils.getForecastString(WeatherIcons.stripDayNight(currentWeather.conditionIcon));
            }
            this.dailyForecasts.add(currentWeather);
            Element[] forecast = getTags(document.getDocumentElement(), "forecast");
            for (int i = 0; i < forecast.length; i++) {
                Element[] days = getTags(forecast[i], "day");
                for (int j = 0; j < days.length; j++) {
                    // A fresh object per day. Reusing the previous one would make every list entry
                    // the same instance.
                    this.currentWeather = new CurrentWeather();
                    currentWeather.setTimeZone(this.timeZoneId);
                    Element[] daytime = getTags(days[j], "daytime");
                    // Only the first daytime block is read. A day without one throws, and the
                    // whole list is cleared.
                    Element time = daytime[0];
                    this.currentWeather.date = convertDate(getTagText(days[j], "obsdate"));
                    this.currentWeather.setSunriseTime(convertTime(getTagText(days[j], "sunrise")));
                    this.currentWeather.setSunsetTime(convertTime(getTagText(days[j], "sunset")));
                    this.currentWeather.conditionIcon = WeatherIcons.mapProviderCode(getTagText(time, "weathericon"));

                    this.currentWeather.condition = WidgetUtils.getForecastString(WeatherIcons.stripDayNight(this.currentWeather.conditionIcon));
                    this.currentWeather.temperatureHighCelsius = getTagText(time, "hightemperature");
                    this.currentWeather.temperatureLowCelsius = getTagText(time, "lowtemperature");
                    this.currentWeather.uvIndex = getTagText(time, "maxuv");
                    // The day's high doubles as its temperature.
                    this.currentWeather.temperatureCelsius = this.currentWeather.temperatureHighCelsius;
                    this.currentWeather.feelsLikeCelsius = getTagText(time, "realfeelhigh");
                    // Day j is stamped j whole days after now; for example, j = 2 gives now +
                    // 172,800,000 ms. j restarts at 0 for each forecast element.
                    this.currentWeather.updateTimestamp = (now + j * 24 * 60 * 60 * 1000);
                    this.dailyForecasts.add(currentWeather);
                }
            }
            // Entry 0 takes sunrise, sunset, low and high from entry 1, the first forecast day.
            // With no forecast day, get(1) throws and the catch empties the list.
            this.dailyForecasts.get(0).setSunriseTime(this.dailyForecasts.get(1).formatSunriseTime());
            this.dailyForecasts.get(0).setSunsetTime(this.dailyForecasts.get(1).formatSunsetTime());
            this.dailyForecasts.get(0).setTemperatureLowCelsius(this.dailyForecasts.get(1).getTemperatureLowCelsius());
            this.dailyForecasts.get(0).setTemperatureHighCelsius(this.dailyForecasts.get(1).getTemperatureHighCelsius());
        } catch (Exception ignored) {
            // A reply that could not be read whole gives no days, not a shortened week.
            this.dailyForecasts.clear();
        }
        return this.dailyForecasts;
    }

    /**
     * Reads only the first local, forecast and hourly elements. Unlike parseWeather, a failure
     * keeps the hours already added, so the list can be shorter than the document's hour count.
     */
    public List<DailyForecast> parseHourly(Document document) {
        hourlyForecasts = new ArrayList<DailyForecast>();
        this.currentHourly = new DailyForecast();
        try {
            Element[] local = getTags(document.getDocumentElement(), "local");
            Element element = local[0];
            String locationName;
            // Looked up once and copied into every hour.
            if (this.location != null) {
                locationName = this.location.getName();
            } else {
                locationName = getTagText(element, "city");
            }

            Element[] forecast = getTags(document.getDocumentElement(), "forecast");
            Element forecastElement = forecast[0];
            Element[] hourly = getTags(forecastElement, "hourly");
            Element hourlyElement = hourly[0];
            Element[] hour = getTags(hourlyElement, "hour");
            for (int i = 0; i < hour.length; i++) {
                this.currentHourly = new DailyForecast();
                this.currentHourly.location = locationName;
                // The hour's time attribute, for example 3 PM, is turned into 15:00 before it
                // reaches formatTodayTime.
                this.currentHourly.date = this.timeFormatter.formatTodayTime(convertHour(getAttribute(hour[i], "time")));
                this.currentHourly.temperatureCelsius = getTagText(hour[i], "temperature");
                this.currentHourly.conditionIcon = WeatherIcons.mapProviderCode(getTagText(hour[i], "weathericon"));
                this.currentHourly.condition = WidgetUtils.getForecastString(WeatherIcons.stripDayNight(this.currentHourly.conditionIcon));
                this.currentHourly.windSpeedKmh = getTagText(hour[i], "windspeed");
                this.currentHourly.windDirection = getTagText(hour[i], "winddirection");
                this.hourlyForecasts.add(currentHourly);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return  this.hourlyForecasts;
    }
}
