/*
 * On each broadcast, it builds one forecast bundle for every stored city that has weather records.
 * If no city has any, it starts WeatherUpdateService with the FORCE_UPDATE action instead.
 * Otherwise it walks the bundles, keeps each bundle's weather list in the weather field, and
 * passes each city name through RadixDecoder, logging the absolute result. The store and mapper
 * are rebuilt from the broadcast's context on every call.
 */
package pro.caltalio.weather.miui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.RadixDecoder;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.services.WeatherUpdateService;

public class MIUIUpdateReceiver extends BroadcastReceiver {
    private WeatherStore provider;
    private Context context;
    private List<CurrentWeather> weather = new ArrayList<>();
    private WeatherCodeMapper codeMapper;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        provider = new WeatherStore(this.context);
        codeMapper = new WeatherCodeMapper(this.context);

        List<ForecastBundle> widgetData = collectWidgetData(context);

        // null is collectWidgetData's signal that no city has any weather record; it never returns
        // an empty list.
        if (widgetData == null) {
            Intent i = new Intent(this.context, WeatherUpdateService.class);
            i.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
            // startService returns null when the service cannot be found, and that case is only
            // logged.
            ComponentName cn = this.context.startService(i);
            if(cn == null) {
                Logger.log("MIUIUpdateReceiver", "WeatherUpdateService start failed!");
            }
        }
        else {
            for (int i = 0; i < widgetData.size(); i++) {
                // Overwritten on each pass, so after the loop it holds the last bundle's weather
                // list.
                weather = widgetData.get(i).getWeather();
                try {
                    // A failure to decode one city's name is caught below and logged, and the loop
                    // moves on to the next bundle.
                    long posID = Math.abs(RadixDecoder.decode(widgetData.get(i).getCity().getName()));
                    String posIdEnc = String.valueOf(posID);
                    Log.e("posID", posID+ "");
                    Log.e("posID enc", posIdEnc);

                } catch (Exception e) {
                    Log.d("MiuiWidgetUpdater", "MIUI Weather provider not found");
                    e.getMessage();
                }
            }

        }
    }

    /**
     * Builds one bundle for each city with at least one weather record, and passes null as the
     * third argument. For example, three cities where the second has no records give two bundles,
     * for the first and third cities, in that order.
     */
    private List<ForecastBundle> collectWidgetData(Context context) {
        provider = new WeatherStore(context);

        List<DailyForecast> cities = provider.getCities();
        int cnt = cities.size();
        List<ForecastBundle> bundle = new ArrayList<ForecastBundle>();
        if (cnt > 0) {
            for (int i = 0; i < cnt; i++) {
                DailyForecast city = cities.get(i);
                List<CurrentWeather> weather = provider.getWeather(cities.get(i).getName());
                if (!weather.isEmpty()) {
                    bundle.add(new ForecastBundle(city, weather, null));
                }
            }
        }
        // Returns null rather than an empty list, which onReceive uses to decide on a forced
        // update.
        return bundle.isEmpty() ? null : bundle;
    }
}
