/*
 * Turns a device location into a city name, country name or country code by querying a
 * reverse-geocoding JSON service and reading the address components of its first result. Each
 * public getter calls requestGeocode, which formats the coordinates into the URL and fetches the
 * body through fetchJson. parseGeocodeResponse then maps every result through
 * parseAddressComponents and keeps the first. A failure at any stage becomes null, which the
 * getters answer with one repeated request and finally an empty string.
 */
package pro.caltalio.weather.location;

import android.content.Context;
import android.location.Location;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.model.HttpClient;

public class ReverseGeocoder {
    private static String geocodeUrl =
            "http://maps.google.com/maps/api/geocode/json?sensor=false&language={0}&latlng={1},{2}";
    private Context context;

    public ReverseGeocoder(Context context) {
        this.context = context;
    }

    private JSONObject requestGeocode(double latitude, double longitude) {
        // A US-locale formatter always writes a dot as the decimal separator, so a device locale
        // that uses commas cannot break the comma between latitude and longitude. It also rounds
        // to at most three fraction digits, e.g. 48.8566 becomes "48.857".
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        /* language={0}&latlng={1},{2} */
        Object[] urlArgs = {
                WidgetUtils.getLanguage(),
                numberFormat.format(latitude),
                numberFormat.format(longitude)
        };

        String url = MessageFormat.format(geocodeUrl, urlArgs);
        return fetchJson(url);
    }

    /**
     * @return the reverse geocoding information from <code>url</code>
     */
    private JSONObject fetchJson(String url) {
        JSONObject result = null;

        // Any failure, whether from the network call or from parsing a body that is not JSON, is
        // swallowed and leaves the result null, which parseGeocodeResponse treats as no answer.
        try {
            HttpClient client = new HttpClient();
            String content = client.get(url);
            result = new JSONObject(content);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Each component is classified by searching the JSON text of its types array for a quoted type
     * name. The quotes keep "locality" from matching "sublocality". Within the else-if chain the
     * first match wins, and a later component of the same type overwrites an earlier one.
     */
    private static AddressComponents parseAddressComponents(JSONArray addressComponents) {
        AddressComponents res = new AddressComponents();

        if ((addressComponents != null)
                && (addressComponents.length() > 0)) {
            for (int i = 0; i < addressComponents.length(); i++) {
                String shortName = "";
                String longName = "";
                String types = "";

                try {
                    // getString on the types array returns its JSON text, e.g.
                    // ["locality","political"], which is why the checks below use substring
                    // matching.
                    JSONObject component = (JSONObject) addressComponents.opt(i);
                    shortName = component.getString("short_name");
                    longName = component.getString("long_name");
                    types = component.getString("types");

                    if (types.contains("\"sublocality\"")) {
                        res.subLocalityCode = shortName;
                        res.subLocalityName = longName;
                    } else if (types.contains("\"locality\"")) {
                        res.cityCode = shortName;
                        res.cityName = longName;
                    } else if (types.contains("\"route\"")) {
                        res.streetCode = shortName;
                        res.streetName = longName;
                    } else if (types.contains("\"country\"")) {
                        res.countryCode = shortName;
                        res.countryName = longName;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The state check sits outside both the try and the else-if chain, so it also runs
                // for a component that matched another type. If reading failed before types was
                // set, types stays empty and nothing matches.
                if (types.contains("\"administrative_area_level_1\"")) {
                    res.stateCode = shortName;
                    res.stateName = longName;
                }
            }
        }

        return res;
    }


    /**
     * Every result is parsed but only the first is returned. A null response yields null. A
     * missing results key, or an empty results array making get(0) throw, is turned into null by
     * the catch.
     */
    private static AddressComponents parseGeocodeResponse(JSONObject response) {
        AddressComponents curr = null;

        if (response != null) {
            JSONObject result = null;
            JSONArray addressComponents = null;
            ArrayList<AddressComponents> resultList = new ArrayList<AddressComponents>();

            try {
                JSONArray results = response.getJSONArray("results");

                for (int i = 0; i < results.length(); i++) {
                    result = results.getJSONObject(i);
                    addressComponents = result.getJSONArray("address_components");
                    AddressComponents item = parseAddressComponents(addressComponents);

                    resultList.add(item);
                }

                curr = resultList.get(0);
            } catch (Exception e) {
                e.printStackTrace();
                curr = null;
            }
        }

        return curr;
    }

    public String getCityName(Location location) {
        String cityName = null;

        if (location == null) {
            return "";
        }

        JSONObject json = requestGeocode(location.getLatitude(), location.getLongitude());
        AddressComponents res = parseGeocodeResponse(json);

        if (res != null) {
            // An empty city code falls back to the state code, e.g. a result with no locality
            // whose administrative_area_level_1 short name is "CA" gives "CA".
            cityName = res.cityCode.isEmpty() ? res.stateCode : res.cityCode;
        }

        // Retry the lookup once when the first one gave no result
        if (cityName == null) {
            try {
                json = requestGeocode(location.getLatitude(), location.getLongitude());
                res = parseGeocodeResponse(json);

                if (res != null) {
                    cityName = res.cityCode.isEmpty() ? res.stateCode : res.cityCode;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        // The caller never receives null: no usable result after both attempts yields an empty
        // string.
        return cityName != null ? cityName : "";
    }

    /**
     * Follows the same two-attempt flow as getCityName, reading the country's long name.
     */
    public String getCountryName(Location location) {
        String countryName = null;

        if (location == null) {
            return "";
        }

        JSONObject json = requestGeocode(location.getLatitude(), location.getLongitude());
        AddressComponents res = parseGeocodeResponse(json);

        if (res != null) {
            countryName = res.countryName;
        }

        // Retry the lookup once when the first one gave no result
        if (countryName == null) {
            try {
                json = requestGeocode(location.getLatitude(), location.getLongitude());
                res = parseGeocodeResponse(json);

                // Unlike the first attempt, the retry accepts only a non-empty name. An empty name
                // from the second response leaves countryName null, and the method returns "".
                if (res != null && !res.countryName.isEmpty()) {
                    countryName = res.countryName;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        return countryName != null ? countryName : "";
    }

    /**
     * Follows the same two-attempt flow again, reading the country's short name, e.g. "DE".
     */
    public String getCountryCode(Location location) {
        String countryCode = null;

        if (location == null) {
            return "";
        }

        JSONObject json = requestGeocode(location.getLatitude(), location.getLongitude());
        AddressComponents res = parseGeocodeResponse(json);

        if (res != null) {
            countryCode = res.countryCode;
        }

        // Retry the lookup once when the first one gave no result
        if (countryCode == null) {
            try {
                json = requestGeocode(location.getLatitude(), location.getLongitude());
                res = parseGeocodeResponse(json);

                if (res != null && !res.countryCode.isEmpty()) {
                    countryCode = res.countryCode;
                }
            } catch (Exception e) {
                // Ignore
            }
        }

        return countryCode != null ? countryCode : "";
    }
}
