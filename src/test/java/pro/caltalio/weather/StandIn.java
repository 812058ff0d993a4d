package pro.caltalio.weather;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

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

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("caltalio_weather", Context.MODE_PRIVATE);
    }
}
