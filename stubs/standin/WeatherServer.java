/*
 * Local HTTP stand-in for the outside web services the weather app calls: the weather services
 * (Foreca text, Wunderground JSON, AccuWeather XML), Google reverse geocoding and the AccuWeather
 * city lookup (autocomplete and location by key). The app reaches it as an HTTP proxy
 * (http.proxyHost/http.proxyPort), so requests carry absolute URIs; dispatch is on host + path.
 * Replies are computed from the request: weather by Sky (coordinates + clock), places from
 * cities.txt. HTTPS (CONNECT) is refused, so the HTTPS time-zone lookup fails and the app falls
 * back to the device zone. All times are device-local (the JVM default zone).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * Answers every request with data computed from the request and the clock. start() builds one
 * instance, which keeps the city list, and routes every path to handle(); handle() picks the
 * service by host and path in route(), and each service builder gets its weather from Sky.
 */
public final class WeatherServer {
    private static final long HOUR = Sky.HOUR;
    /**
     * Sixteen compass points in 22.5-degree steps, clockwise from north; compass() indexes into
     * this array.
     */
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    /** One line of cities.txt: name|lat|lon|country code|country|region id|region. Key = 1-based index. */
    static final class City {
        final String key, name, cc, country, regionId, region;
        final double lat, lon;

        /**
         * Fields are taken by position, so a line with fewer than seven '|' fields throws while
         * the list loads. That exception leaves loadCities(), so start() fails. The key is the
         * city's place in the list, counted from 1, so the first city that is kept gets "1".
         */
        City(int key, String[] f) {
            this.key = String.valueOf(key);
            lat = Double.parseDouble(f[1]);
            lon = Double.parseDouble(f[2]);
            name = f[0]; cc = f[3]; country = f[4]; regionId = f[5]; region = f[6];
        }
    }

    /**
     * Content type without the charset, which handle() adds when it sends the reply.
     */
    private static final class Reply {
        final int code;
        final String type, body;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body; }
    }

    /**
     * Read once in start() and never changed; nearest(), geocode(), autocomplete() and the
     * location lookup all read this list.
     */
    private final List<City> cities;

    private WeatherServer(List<City> cities) { this.cities = cities; }

    public static void main(String[] args) throws IOException {
        // With no argument it listens on 8089. The printed port is read back from the socket, so
        // with port 0 it shows the port the system picked.
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("weather stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback interface; port 0 picks a free port. Stop with stop(0). */
    public static HttpServer start(int port) throws IOException {
        final WeatherServer ws = new WeatherServer(loadCities());
        // Binds to loopback only, so only clients on the same machine reach it. A backlog of 0
        // leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // The single "/" context catches every path; no executor is set, so the server handles
        // requests one at a time on its own dispatcher thread.
        server.createContext("/", ws::handle);
        server.start();
        return server;
    }

    static List<City> loadCities() throws IOException {
        // Looks for the list as a class-path resource beside this class first. If that is missing,
        // it reads the file by a path relative to the working directory, which throws
        // FileNotFoundException when it is absent.
        InputStream in = WeatherServer.class.getResourceAsStream("cities.txt");
        if (in == null) in = new FileInputStream("stubs/standin/cities.txt");
        List<City> list = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                // Blank lines and lines beginning with '#' are skipped and don't use up a key, so
                // keys stay consecutive.
                if (!line.trim().isEmpty() && !line.startsWith("#")) list.add(new City(list.size() + 1, line.split("\\|")));
            }
        }
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            // A proxied request carries an absolute URI, so the host comes from the URI. A plain
            // request has only a path, so the Host header is used instead.
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            // Drops a ":port" suffix and lower-cases the host so the exact string compares in
            // route() match. With no host at all the empty string matches no route and gives 404.
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.US);
            if ("CONNECT".equalsIgnoreCase(ex.getRequestMethod())) {
                reply = new Reply(405, "text/plain", "HTTPS is not served by the stand-in\n");
            } else {
                // A missing path becomes "" so route() compares no null strings.
                reply = route(host, uri.getPath() == null ? "" : uri.getPath(), query(uri.getRawQuery()));
                // route() returns null for every host or path it doesn't serve, for a Foreca type
                // other than 1, 2 or 3, and for a location key that no city has.
                if (reply == null) reply = new Reply(404, "text/plain", "no stand-in for " + host + uri.getPath() + "\n");
            }
        } catch (IllegalArgumentException e) { // also NumberFormatException: missing or bad coordinates
            reply = new Reply(400, "text/plain", "bad request: " + e.getMessage() + "\n");
        } catch (RuntimeException e) {
            reply = new Reply(500, "text/plain", "stand-in failed: " + e + "\n");
        }
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
        // The exact byte length is sent first, so the body must be encoded before the headers go
        // out.
        ex.sendResponseHeaders(reply.code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(String host, String path, Map<String, String> q) {
        if (host.equals("pw.foreca.com") && path.equals("/gp/data-tz-combined.php")) {
            return foreca(q);
        }
        if (host.equals("api.wunderground.com") && path.startsWith("/api/") && path.contains("/q/") && path.endsWith(".json")) {
            // The text between the last "/q/" and ".json" holds the coordinates. For example,
            // "/api/x/q/52.5,13.4.json" gives "52.5" and "13.4".
            String[] ll = path.substring(path.lastIndexOf("/q/") + 3, path.length() - 5).split(",");
            if (ll.length != 2) throw new IllegalArgumentException("q/{lat},{lon}.json expected");
            return new Reply(200, "application/json", wunderground(num(ll[0]), num(ll[1])));
        }
        if (host.equals("levelupv2.accu-weather.com") && path.equals("/widget/levelupv2/weather-data.asp")) {
            return new Reply(200, "text/xml", accuWeather(num(q.get("slat")), num(q.get("slon"))));
        }
        if (host.equals("maps.google.com") && path.equals("/maps/api/geocode/json")) {
            // A missing latlng turns into the text "null", which splits into one part and so gets
            // the 400 below.
            String[] ll = String.valueOf(q.get("latlng")).split(",");
            if (ll.length != 2) throw new IllegalArgumentException("latlng=lat,lon expected");
            return new Reply(200, "application/json", geocode(num(ll[0]), num(ll[1])));
        }
        if (host.equals("api.accuweather.com") && path.startsWith("/locations/v1/") && path.endsWith(".json")) {
            // Takes the id between the prefix and ".json". "/locations/v1/3.json" gives "3", which
            // is matched against the city keys; "cities/autocomplete" goes to autocomplete()
            // instead.
            String id = path.substring("/locations/v1/".length(), path.length() - 5);
            if (id.equals("cities/autocomplete")) return new Reply(200, "application/json", autocomplete(q.get("q")));
            for (City c : cities) {
                if (c.key.equals(id)) return new Reply(200, "application/json", cityJson(c, true) + "\n");
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- Foreca (text, '#' fields)

    private Reply foreca(Map<String, String> q) {
        // Coordinates are parsed before the type is checked. A request without lat or lon gets 400
        // even when its type is unknown.
        double lat = num(q.get("lat")), lon = num(q.get("lon"));
        Sky sky = new Sky(lat, lon);
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        // The start of the current hour. It is the first field of every row, and the hourly rows
        // count from it.
        long issued = now.truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
        StringBuilder sb = new StringBuilder();
        // A missing type turns into the text "null", which matches no branch and gives 404.
        String type = String.valueOf(q.get("type"));
        if (type.equals("1")) { // hourly rows, stored as the app's hourly forecast
            sb.append("time#temp#feels#rh#pressure#winddir#windms#precip#symbol\n");
            for (int i = 0; i < 24; i++) {
                long t = issued + i * HOUR;
                Sky.Sample s = sky.at(t);
                // Each row starts with the issue time and the row's own time, joined by ':' and
                // both in yyyyMMddHHmmss.
                sb.append(fields(ts(issued, zone) + ":" + ts(t, zone), s.temp, s.feels, s.humidity, s.pressure,
                        s.windDeg, f1(s.windMs), f1(s.precipMm), forecaSymbol(s.cloud, s.precip, s.ptype, s.day)));
            }
        } else if (type.equals("2")) { // one row per day, starting today
            sb.append("time#tmin#tmax#windms#winddir#precip#precipprob#symbol#rh#sunrise#sunset\n");
            // Ten days, starting with today in the device zone. Each row is stamped with local
            // noon of its date.
            for (int i = 0; i < 10; i++) {
                LocalDate date = now.toLocalDate().plusDays(i);
                Sky.Day d = sky.day(date, zone);
                long noon = date.atTime(12, 0).atZone(zone).toInstant().toEpochMilli();
                sb.append(fields(ts(issued, zone) + ":" + ts(noon, zone), d.min, d.max, f1(d.windMs), d.windDeg,
                        f1(d.precipMm), d.precipChance, forecaSymbol(d.cloud, d.precip, d.ptype, true), d.humidity,
                        ts(d.sunrise, zone), ts(d.sunset, zone)));
            }
        } else if (type.equals("3")) { // current conditions: one row
            sb.append("time#place#temp#feels#dewpoint#rh#precip#visibility#pressure#windms#winddir#symbol#sunrise#sunset\n");
            // Current conditions are sampled at the current minute. Sunrise and sunset come from
            // today's Sky.Day.
            long t = now.truncatedTo(ChronoUnit.MINUTES).toInstant().toEpochMilli();
            Sky.Sample s = sky.at(t);
            Sky.Day d = sky.day(now.toLocalDate(), zone);
            sb.append(fields(ts(issued, zone) + ":" + ts(t, zone), nearest(lat, lon).name, s.temp, s.feels, s.dewPoint,
                    s.humidity, f1(s.precipMm), s.visibility, s.pressure, f1(s.windMs), s.windDeg,
                    forecaSymbol(s.cloud, s.precip, s.ptype, s.day), ts(d.sunrise, zone), ts(d.sunset, zone)));
        } else {
            return null;
        }
        return new Reply(200, "text/plain", sb.toString());
    }

    private static String fields(Object... f) {
        StringBuilder sb = new StringBuilder();
        // Joins the values with '#' and ends the row with a newline. Each value is written with
        // its toString(), so numbers appear as Java prints them.
        for (Object o : f) sb.append(sb.length() > 0 ? "#" : "").append(o);
        return sb.append('\n').toString();
    }

    /** Foreca symbol: d/n + cloudiness 0-4 + precipitation 0-4 + type 0 rain / 1 sleet / 2 snow ("d000", "n220", ...). */
    static String forecaSymbol(int cloud, int precip, int ptype, boolean day) {
        // Two extra digits follow the cloud digit. When there is no cloud or no precipitation they
        // are "00", so cloud 3 with no precipitation gives "d300". Cloud 2 with moderate rain at
        // night gives "n220".
        return (day ? "d" : "n") + cloud + (cloud == 0 || precip == 0 ? "00" : "" + precip + ptype);
    }

    // ---------------------------------------------------------------- Wunderground (JSON)

    private String wunderground(double lat, double lon) {
        Sky sky = new Sky(lat, lon);
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        // The current observation is sampled at the current minute, and its epoch is sent in
        // seconds.
        long obs = now.truncatedTo(ChronoUnit.MINUTES).toInstant().toEpochMilli();
        Sky.Sample s = sky.at(obs);
        Sky.Day today = sky.day(now.toLocalDate(), zone);
        ZonedDateTime rise = Instant.ofEpochMilli(today.sunrise).atZone(zone), set = Instant.ofEpochMilli(today.sunset).atZone(zone);
        // Most numbers go in through str(), so they come out as JSON strings. Wind is turned from
        // m/s to km/h and rounded, so 5.0 m/s gives "18".
        Json current = obj("observation_epoch", str(obs / 1000), "icon", wuCode(s.cloud, s.precip, s.ptype),
                "temp_c", str(s.temp), "feelslike_c", str(s.feels), "relative_humidity", s.humidity + "%",
                "pressure_mb", str(s.pressure), "wind_kph", str(Math.round(s.windMs * 3.6)), "wind_dir", compass(s.windDeg),
                "UV", str(s.uv), "visibility_km", f1(s.visibility / 1000.0));
        // The moon age is cut to whole days. Sunrise and sunset minutes are zero-padded, so 6:05
        // gives hour "6" and minute "05".
        Json moon = obj("percentIlluminated", str(Sky.moonIllumination(obs)), "ageOfMoon", str((int) Sky.moonAge(obs)),
                "sunrise", obj("hour", str(rise.getHour()), "minute", String.format("%02d", rise.getMinute())),
                "sunset", obj("hour", str(set.getHour()), "minute", String.format("%02d", set.getMinute())));
        List<Json> days = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            LocalDate date = now.toLocalDate().plusDays(i);
            Sky.Day d = sky.day(date, zone);
            // The day's epoch is local noon of that date, in seconds. Wind speed and humidity stay
            // numbers, because obj() writes Number values unquoted.
            days.add(obj("date", obj("epoch", str(date.atTime(12, 0).atZone(zone).toEpochSecond())),
                    "high", obj("celsius", str(d.max)), "low", obj("celsius", str(d.min)), "icon", wuCode(d.cloud, d.precip, d.ptype),
                    "avewind", obj("kph", Math.round(d.windMs * 3.6), "dir", compass(d.windDeg)), "avehumidity", d.humidity));
        }
        List<Json> hours = new ArrayList<>();
        // Twenty-four hourly entries, starting at the top of the current hour.
        long first = now.truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
        for (int i = 0; i < 24; i++) {
            ZonedDateTime t = Instant.ofEpochMilli(first + i * HOUR).atZone(zone);
            Sky.Sample h = sky.at(first + i * HOUR);
            String code = wuCode(h.cloud, h.precip, h.ptype);
            hours.add(obj("FCTTIME", obj("hour", str(t.getHour()), "min", "00", "year", str(t.getYear()),
                            "mon", str(t.getMonthValue()), "mday", str(t.getDayOfMonth())),
                    "temp", obj("metric", str(h.temp)), "icon", code, "condition", code,
                    "wspd", obj("metric", str(Math.round(h.windMs * 3.6))), "wdir", obj("dir", compass(h.windDeg))));
        }
        return obj("location", obj("city", nearest(lat, lon).name), "current_observation", current, "moon_phase", moon,
                "forecast", obj("simpleforecast", obj("forecastday", arr(days))), "hourly_forecast", arr(hours)) + "\n";
    }

    /** Wunderground icon word: clear .. cloudy, chance* for light precipitation, rain/sleet/snow, tstorms. */
    static String wuCode(int cloud, int precip, int ptype) {
        // Without precipitation the word is picked by cloud level 0..4 from the array.
        if (precip == 0) return new String[]{"clear", "mostlysunny", "partlycloudy", "mostlycloudy", "cloudy"}[cloud];
        // Thunder is reported only for rain: precip 4 with sleet or snow falls through to the
        // plain type word. With thunder, cloud under 3 gives "chancetstorms".
        if (precip == 4 && ptype == 0) return cloud < 3 ? "chancetstorms" : "tstorms";
        // Only light precipitation gets the "chance" prefix, so precip 1 with snow gives
        // "chancesnow" and precip 2 with rain gives "rain".
        return (precip == 1 ? "chance" : "") + new String[]{"rain", "sleet", "snow"}[ptype];
    }

    // ---------------------------------------------------------------- AccuWeather (XML)

    private String accuWeather(double lat, double lon) {
        Sky sky = new Sky(lat, lon);
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime now = ZonedDateTime.now(zone);
        // The current sample uses the exact current instant, not a time rounded to the minute or
        // hour.
        Sky.Sample s = sky.at(now.toInstant().toEpochMilli());
        DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        // The local time uses the JVM default locale, but the 12-hour times below are fixed to
        // Locale.US so their AM/PM markers don't change.
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>\n <local>")
                .append(tag("city", nearest(lat, lon).name)).append(tag("time", now.format(DateTimeFormatter.ofPattern("H:mm"))))
                .append("</local>\n <currentconditions>").append(tag("temperature", s.temp)).append(tag("realfeel", s.feels))
                .append(tag("windspeed", Math.round(s.windMs * 3.6))).append(tag("winddirection", compass(s.windDeg)))
                .append("<uvindex index=\"").append(s.uv).append("\"/>").append(tag("weathericon", accuIcon(s.cloud, s.precip, s.ptype, s.day)))
                .append("</currentconditions>\n <forecast>\n");
        // Seven forecast days and then twelve hourly entries from the top of the current hour.
        for (int i = 0; i < 7; i++) {
            LocalDate date = now.toLocalDate().plusDays(i);
            Sky.Day d = sky.day(date, zone);
            x.append("  <day>").append(tag("obsdate", date.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))))
                    .append(tag("sunrise", Instant.ofEpochMilli(d.sunrise).atZone(zone).format(clock)))
                    .append(tag("sunset", Instant.ofEpochMilli(d.sunset).atZone(zone).format(clock)))
                    .append("<daytime>").append(tag("weathericon", accuIcon(d.cloud, d.precip, d.ptype, true)))
                    .append(tag("hightemperature", d.max)).append(tag("lowtemperature", d.min))
                    .append(tag("realfeelhigh", d.feelsMax)).append(tag("maxuv", d.uvMax)).append("</daytime></day>\n");
        }
        x.append("  <hourly>\n");
        long first = now.truncatedTo(ChronoUnit.HOURS).toInstant().toEpochMilli();
        for (int i = 0; i < 12; i++) {
            Sky.Sample h = sky.at(first + i * HOUR);
            x.append("   <hour time=\"").append(Instant.ofEpochMilli(first + i * HOUR).atZone(zone).format(DateTimeFormatter.ofPattern("h a", Locale.US)))
                    .append("\">").append(tag("weathericon", accuIcon(h.cloud, h.precip, h.ptype, h.day))).append(tag("temperature", h.temp))
                    .append(tag("windspeed", Math.round(h.windMs * 3.6))).append(tag("winddirection", compass(h.windDeg))).append("</hour>\n");
        }
        return x.append("  </hourly>\n </forecast>\n</weatherdata>\n").toString();
    }

    private static String tag(String name, Object value) {
        // Only '&' and '<' are escaped. That is enough for element text, but not for attribute
        // values.
        return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    /** AccuWeather two-digit icon: 01-08 day sky, 33-38 night sky, 11-29 / 39-44 precipitation. */
    static String accuIcon(int cloud, int precip, int ptype, boolean day) {
        // At night, cloud level 4 gives the same "07" as by day. The other cloud levels each have
        // their own night code.
        if (precip == 0) return (day ? new String[]{"01", "02", "04", "06", "07"} : new String[]{"33", "34", "35", "38", "07"})[cloud];
        if (ptype == 1) return precip == 1 ? "29" : "25";
        // Traced: snow of precip 3 or more gives "22" day or night. By day, precip 2 gives "23",
        // and precip 1 gives "21" under cloud 3 and "20" otherwise. Any lighter snow at night
        // gives "43".
        if (ptype == 2) return precip >= 3 ? "22" : day ? (precip == 2 ? "23" : cloud < 3 ? "21" : "20") : "43";
        switch (precip) {
            // Rain with precip 1 by day and cloud 2 gives "14". The default branch covers precip
            // 4, the thunder level.
            case 1: return day ? (cloud < 3 ? "14" : "13") : "39";
            case 2: return day ? "12" : "40";
            case 3: return "18";
            default: return day ? (cloud < 3 ? "16" : "15") : "42";
        }
    }

    // ---------------------------------------------------------------- places

    private City nearest(double lat, double lon) {
        City best = null;
        double bestDist = Double.MAX_VALUE;
        for (City c : cities) {
            // Flat-earth approximation of the distance. The longitude gap is wrapped into
            // [-180,180): city 179 and query -179 give (358+540)%360-180 = -2. The gap is then
            // shrunk by the cosine of the mean latitude.
            double dLat = c.lat - lat, dLon = ((c.lon - lon + 540) % 360 - 180) * Math.cos(Math.toRadians((c.lat + lat) / 2));
            double dist = dLat * dLat + dLon * dLon;
            // A strict comparison, so on a tie the earlier city in the file wins. An empty list
            // returns null, and the callers' .name then fails with 500.
            if (dist < bestDist) { bestDist = dist; best = c; }
        }
        return best;
    }

    private String geocode(double lat, double lon) {
        City c = nearest(lat, lon);
        // A single result with three components, listed from the city up to the country, as that
        // geocoding format does.
        Json components = arr(Arrays.asList(
                obj("long_name", c.name, "short_name", c.name, "types", arr(Arrays.asList("locality", "political"))),
                obj("long_name", c.region, "short_name", c.regionId, "types", arr(Arrays.asList("administrative_area_level_1", "political"))),
                obj("long_name", c.country, "short_name", c.cc, "types", arr(Arrays.asList("country", "political")))));
        return obj("results", arr(Collections.singletonList(obj("address_components", components))), "status", "OK") + "\n";
    }

    private String autocomplete(String query) {
        // Case-insensitive prefix match. A missing or blank query matches nothing and gives "[]";
        // hits keep the file order.
        String prefix = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Json> hits = new ArrayList<>();
        for (City c : cities) {
            if (!prefix.isEmpty() && c.name.toLowerCase(Locale.ROOT).startsWith(prefix)) hits.add(cityJson(c, false));
        }
        return arr(hits) + "\n";
    }

    /** A city as the location API describes it; the location lookup adds GeoPosition, autocomplete does not. */
    private static Json cityJson(City c, boolean withPosition) {
        Object[] kv = {"Key", c.key, "LocalizedName", c.name, "Country", obj("ID", c.cc, "LocalizedName", c.country),
                "AdministrativeArea", obj("ID", c.regionId, "LocalizedName", c.region),
                "GeoPosition", obj("Latitude", c.lat, "Longitude", c.lon)};
        // GeoPosition is the last key/value pair, so dropping the final two entries removes
        // exactly it.
        return obj(withPosition ? kv : Arrays.copyOf(kv, kv.length - 2));
    }

    // ---------------------------------------------------------------- helpers

    /** Raw JSON text, as built by obj/arr; embedded as is. */
    static final class Json {
        /**
         * Holds finished JSON text, so value() can tell it apart from a plain string and embed it
         * without quoting it again.
         */
        final String text;
        Json(String text) { this.text = text; }
        @Override public String toString() { return text; }
    }

    /** JSON object from key/value pairs: Json and Number values go in as is, anything else as a JSON string. */
    static Json obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            // Keys sit at even positions and must be Strings. An odd number of arguments throws
            // when the last key has no value.
            sb.append(i > 0 ? "," : "").append(quote((String) kv[i])).append(':').append(value(kv[i + 1]));
        }
        return new Json(sb.append('}').toString());
    }

    static Json arr(List<?> items) {
        StringBuilder sb = new StringBuilder("[");
        // The buffer already holds "[", so a length above 1 means an item has been written and a
        // comma is due.
        for (Object item : items) sb.append(sb.length() > 1 ? "," : "").append(value(item));
        return new Json(sb.append(']').toString());
    }

    private static String value(Object v) {
        // Numbers pass through unquoted, so a Double latitude comes out as 52.5 and a Long as 18.
        // Everything else goes in quoted.
        return v instanceof Json || v instanceof Number ? v.toString() : quote(String.valueOf(v));
    }

    /** Numbers that the real service sends as JSON strings ("12", "1013"). */
    private static String str(long v) { return String.valueOf(v); }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static String ts(long millis, ZoneId zone) {
        // Fourteen digits, local to the given zone: 2:05:09 PM on 3 March of a year comes out as
        // that year followed by "0303140509".
        return Instant.ofEpochMilli(millis).atZone(zone).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    /**
     * Locale.US makes the decimal mark '.' whatever the default locale is; 5.04 gives "5.0".
     */
    private static String f1(double v) { return String.format(Locale.US, "%.1f", v); }

    /**
     * First brings the angle into [0,360). 100 degrees gives 4.44, which rounds to 4, "E". The
     * final %16 sends 359, which rounds to 16, back to "N".
     */
    static String compass(int degrees) { return COMPASS[(int) Math.round(((degrees % 360) + 360) % 360 / 22.5) % 16]; }

    private static double num(String s) {
        if (s == null) throw new IllegalArgumentException("coordinate missing");
        // A text that is not a number makes parseDouble throw NumberFormatException, which
        // handle() answers with 400.
        return Double.parseDouble(s.trim());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                // A pair without '=' maps its name to "". A repeated name keeps its last value.
                // URLDecoder also turns '+' into a space.
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every JVM must support, so this branch is not reached in
                // practice.
                throw new IllegalStateException(e);
            }
        }
        return q;
    }
}
