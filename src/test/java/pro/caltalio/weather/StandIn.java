package pro.caltalio.weather;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import pro.caltalio.weather.services.WeatherUpdateService;
import standin.WeatherServer;

/**
 * Starts the stand-in web services once per test JVM and points the app's HTTP requests at it
 * through the JVM's proxy settings, as the start command does.
 */
public class StandIn {
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = WeatherServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
    }

    public static void setProvider(String provider) {
        prefs().edit().putString("weather_provider", provider).commit();
    }

    /** The update the app's refresh starts: every stored city, now. */
    public static Intent forceUpdate() {
        return new Intent(RuntimeEnvironment.getApplication(), WeatherUpdateService.class)
                .setAction("pro.caltalio.weather.action.FORCE_UPDATE");
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("caltalio_weather", Context.MODE_PRIVATE);
    }
}
