/*
 * Robolectric tests for the three weather providers' parsers: Foreca's line-based text,
 * Wunderground's JSON and AccuWeather's XML. Each test fetches the provider's reply through
 * HttpClient from the StandIn, using the provider's URL builder. Two shared checkers hold the
 * rules every parsed day and hour must meet. Other tests edit the reply first, with a missing
 * current block, a trimmed timestamp, a fractional temperature or removed XML elements, and assert
 * how the parser copes.
 */
package pro.caltalio.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pro.caltalio.weather.StandIn;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.accuweather.AccuWeatherUrls;
import pro.caltalio.weather.model.accuweather.XmlForecastParser;
import pro.caltalio.weather.model.foreca.ForecaParser;
import pro.caltalio.weather.model.foreca.ForecaUrls;
import pro.caltalio.weather.model.wunderground.WunderParser;
import pro.caltalio.weather.model.wunderground.WunderUrlBuilder;

/** Each service's reply, fetched from the stand-in as WeatherUpdateService fetches it. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * One fixed city supplies the name and coordinates to every parser. Its location string is
     * what parsed days report.
     */
    private final pro.caltalio.weather.forecast.DailyForecast oslo =
            new pro.caltalio.weather.forecast.DailyForecast("Oslo", 59.91f, 10.75f, "NO", 0);
    /**
     * A single client shared by every test; each test picks the StandIn provider before fetching.
     */
    private final HttpClient client = new HttpClient();

    /**
     * Runs before each test so every fetch has a StandIn to answer it.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /**
     * Integer.parseInt and Float.parseFloat are used as assertions: a non-numeric value throws and
     * fails the test. Only the first entry must carry a current temperature, so later days may
     * omit it.
     */
    private static void assertWeather(List<CurrentWeather> days, int atLeast) {
        assertTrue(days.size() >= atLeast);
        for (CurrentWeather day : days) {
            // The date must begin with a four-digit year, month and day. Anything after that is
            // allowed, so dates carrying a time also pass.
            assertTrue(day.getDate(), day.getDate().matches("\\d{4}-\\d\\d-\\d\\d.*"));
            assertFalse(day.getConditionIcon().isEmpty());
            assertNotEquals(RuntimeEnvironment.getApplication().getString(pro.caltalio.weather.R.string.weather_no_data), day.getCondition());
            Integer.parseInt(day.getTemperatureHighCelsius());
            Integer.parseInt(day.getTemperatureLowCelsius());
            // Every day carries the JVM default zone id.
            assertEquals(TimeZone.getDefault().getID(), day.getTimeZone());
        }
        Float.parseFloat(days.get(0).getTemperatureCelsius());
    }

    private static void assertHourly(List<DailyForecast> hours, int atLeast) {
        assertTrue(hours.size() >= atLeast);
        for (DailyForecast hour : hours) {
            // The hour may have one or two digits, and seconds are required.
            assertTrue(hour.getDate(), hour.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d{1,2}:\\d\\d:\\d\\d"));
            Float.parseFloat(hour.getTemperatureCelsius());
            assertFalse(hour.getConditionIcon().equals(DailyForecast.EMPTY_VALUE));
        }
    }

    @Test
    public void forecaRepliesGiveCurrentDaysAndHours() {
        StandIn.setProvider("foreca");
        ForecaParser parser = new ForecaParser(oslo);
        String lang = WidgetUtils.getLanguage();
        // The Foreca builders take longitude before latitude, unlike the Wunderground builder
        // below.
        String current = client.getString(ForecaUrls.buildCurrentUrl(10.75f, 59.91f, lang));
        String daily = client.getString(ForecaUrls.buildDailyUrl(10.75f, 59.91f, lang));
        String hourly = client.getString(ForecaUrls.buildHourlyUrl(10.75f, 59.91f, lang));

        // Each service is checked for at least 24 hours and 7 days.
        assertHourly(parser.parseHourlyForecasts(hourly), 24);
        List<CurrentWeather> days = parser.parseDailyWithCurrent(daily, current);
        assertWeather(days, 7);
        assertEquals("Oslo", days.get(0).getLocation());
        Integer.parseInt(days.get(0).getHumidity());
    }

    @Test
    public void forecaWithoutCurrentLineTakesTheFirstDay() {
        StandIn.setProvider("foreca");
        ForecaParser parser = new ForecaParser(oslo);
        String daily = client.getString(ForecaUrls.buildDailyUrl(10.75f, 59.91f, "en"));
        // An empty current part means the first day also stands for now. Entry 0 is therefore a
        // copy of entry 1's icon and date.
        List<CurrentWeather> days = parser.parseDailyWithCurrent(daily, "");
        assertEquals(days.get(1).getConditionIcon(), days.get(0).getConditionIcon());
        assertEquals(days.get(1).getDate(), days.get(0).getDate());
    }

    @Test
    public void wundergroundReplyGivesCurrentDaysAndHours() throws Exception {
        StandIn.setProvider("wunderground");
        WunderParser parser = new WunderParser(oslo);
        // The builder refuses to build without a key; any non-empty value works against the
        // StandIn.
        WunderUrlBuilder.setApiKey("YOUR_WUNDERGROUND_API_KEY");
        JSONObject json = client.getJson(WunderUrlBuilder.buildUrl(59.91f, 10.75f, "en"));
        // One JSON reply feeds both the hourly and the daily parse.
        assertHourly(parser.parseHourly(json), 24);
        List<CurrentWeather> days = parser.parseWeather(json);
        assertWeather(days, 7);
        // The current entry takes its high from the first forecast day.
        assertEquals(days.get(1).getTemperatureHighCelsius(), days.get(0).getTemperatureHighCelsius());
    }

    @Test
    public void accuWeatherReplyGivesCurrentDaysAndHours() throws Exception {
        StandIn.setProvider("accuweather");
        XmlForecastParser parser = new XmlForecastParser(oslo);
        Document doc = client.getDocument(AccuWeatherUrls.buildUrl(RuntimeEnvironment.getApplication(), 59.91f, 10.75f));
        // AccuWeather's reply is shorter, so fewer entries are required than for the other
        // services: 7 hours and 4 days.
        assertHourly(parser.parseHourly(doc), 7);
        assertWeather(parser.parseWeather(doc), 4);
    }

    @Test
    public void forecaRepliesWithMissingParts() {
        StandIn.setProvider("foreca");
        ForecaParser parser = new ForecaParser(oslo);
        String week = client.getString(ForecaUrls.buildDailyUrl(10.75f, 59.91f, "en"));
        String current = client.getString(ForecaUrls.buildCurrentUrl(10.75f, 59.91f, "en"));
        String hours = client.getString(ForecaUrls.buildHourlyUrl(10.75f, 59.91f, "en"));
        // With no daily part there is no list at all, even though the current part is valid.
        assertNull(parser.parseDailyWithCurrent("", current));

        // Without current conditions the first day is shown as now, and stays as it was.
        String firstDay = parser.parseDailyForecasts(week).get(0).getTemperatureCelsius();
        // Index 1 is the first forecast day once the current entry is put in front. It must keep
        // its own temperature and not be overwritten by the copy at index 0.
        assertEquals(firstDay, parser.parseDailyWithCurrent(week, "").get(1).getTemperatureCelsius());

        // Lines whose first field holds only the issue time.
        String oneStamp = "(?m)^(\\d{14}):\\d{14}#";
        // The trimmed line must still parse, so the counts match the unedited reply.
        assertEquals(parser.parseDailyForecasts(week).size(), parser.parseDailyForecasts(week.replaceFirst(oneStamp, "$1#")).size());
        assertEquals(24, parser.parseHourlyForecasts(hours.replaceFirst(oneStamp, "$1#")).size());
        assertEquals(parser.parseCurrent(current).getFeelsLikeCelsius(),
                parser.parseDailyWithCurrent(week, current.replaceFirst(oneStamp, "$1#")).get(0).getFeelsLikeCelsius());
    }

    @Test
    public void wundergroundRoundsAFractionalTemperature() throws Exception {
        StandIn.setProvider("wunderground");
        WunderUrlBuilder.setApiKey("YOUR_WUNDERGROUND_API_KEY");
        JSONObject json = client.getJson(WunderUrlBuilder.buildUrl(59.91f, 10.75f, "en"));
        // The field is replaced with a string, so the parser meets a fractional value given as
        // text.
        json.getJSONObject("current_observation").put("temp_c", "12.7");
        // 12.7 rounds to 13; it is not truncated to 12.
        assertEquals("13", new WunderParser(oslo).parseWeather(json).get(0).getTemperatureCelsius());
    }

    @Test
    public void accuWeatherDaysWithMissingParts() throws Exception {
        StandIn.setProvider("accuweather");
        XmlForecastParser parser = new XmlForecastParser(oslo);
        Document doc = client.getDocument(AccuWeatherUrls.buildUrl(RuntimeEnvironment.getApplication(), 59.91f, 10.75f));
        // The size of the unedited parse, to compare against after the edits.
        int all = parser.parseWeather(doc).size();
        // item(1) is the second day element; its parsed entry is days.get(2) because the current
        // entry comes first.
        Element second = (Element) doc.getElementsByTagName("day").item(1);
        second.getElementsByTagName("obsdate").item(0).setTextContent("");
        second.removeChild(second.getElementsByTagName("sunrise").item(0));
        second.removeChild(second.getElementsByTagName("sunset").item(0));
        // Gives the third day element a date in a different form. Both this and the blanked date
        // come out as EMPTY_VALUE, and neither drops its day.
        doc.getElementsByTagName("obsdate").item(2).setTextContent("2026-12-18");

        List<CurrentWeather> days = parser.parseWeather(doc);
        assertEquals(all, days.size());
        assertEquals(CurrentWeather.EMPTY_VALUE, days.get(2).getDate());
        assertEquals(CurrentWeather.EMPTY_VALUE, days.get(3).getDate());
        // Missing sunrise and sunset fall back to 7:00 and 19:00.
        assertEquals("7:00", days.get(2).formatSunriseTime());
        assertEquals("19:00", days.get(2).formatSunsetTime());

        // A day without its daytime block fails the reply instead of cutting the week short.
        Element last = (Element) doc.getElementsByTagName("day").item(all - 2);
        last.removeChild(last.getElementsByTagName("daytime").item(0));
        assertTrue(parser.parseWeather(doc).isEmpty());
    }
}
