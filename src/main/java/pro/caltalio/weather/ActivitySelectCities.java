/*
 * Lets the user search for a city by name and pick one of the matches. A search runs on an
 * AsyncTask that fills two parallel lists: the adapter's display strings and locationKeys. Because
 * they run in parallel, a tapped row's position also indexes its key. A tap then runs a second
 * AsyncTask that fetches that location's details, builds a DailyForecast, stores it and hands it
 * back. Both tasks open the shared progressDialog in onPreExecute and dismiss it in onPostExecute,
 * and they report any failure with the same network-error toast.
 */
package pro.caltalio.weather;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.location.AccuWeatherUrls;
import pro.caltalio.weather.model.HttpClient;

/**
 * Adds a city. The name typed is looked up with the AccuWeather autocomplete service and the
 * matches are listed. A tap fetches that location's coordinates, stores the city after the stored
 * ones and returns it to ActivityListCities as the "city_selected" extra with RESULT_OK.
 */
public class ActivitySelectCities extends AppCompatActivity {

    /**
     * Read by the search button; the keyboard action reads the TextView it is handed instead.
     */
    private EditText searchText;
    /**
     * Display strings of the matches: row i shows the text for locationKeys entry i, so both are
     * always cleared and filled together.
     */
    private ArrayAdapter<String> resultsAdapter;
    // Location keys of the listed matches, indexed like the list rows.
    private final List<String> locationKeys = new ArrayList<String>();
    /**
     * Set by showProgress and dismissed in each task's onPostExecute.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_cities);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Leaving without setResult gives the caller RESULT_CANCELED and no extra.
                    finish();
                }
            });
        }

        searchText = (EditText) findViewById(R.id.edit_city_search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a lookup; returning false leaves every
                // other action to its default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH)
                    return false;
                searchCities(v.getText().toString());
                return true;
            }
        });
        findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCities(searchText.getText().toString());
            }
        });

        // Starts empty; rows appear only after a search completes.
        resultsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView resultsList = (ListView) findViewById(R.id.list_cities);
        resultsList.setAdapter(resultsAdapter);
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Row positions match locationKeys indexes because onPostExecute adds to both in
                // the same loop.
                selectCity(locationKeys.get(position));
            }
        });
    }

    private void showProgress() {
        // No title, and the last argument makes the dialog indeterminate, since neither task
        // reports progress.
        progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
    }

    /**
     * Each match is kept as { key, "name, region, country" }. Any failure gives null.
     */
    private void searchCities(final String query) {
        new AsyncTask<Void, Void, List<String[]>>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected List<String[]> doInBackground(Void... params) {
                try {
                    // The trimmed query is URL-encoded as UTF-8, so "São Paulo " is sent as
                    // "S%C3%A3o+Paulo".
                    String url = AccuWeatherUrls.buildAutocompleteUrl(URLEncoder.encode(query.trim(), "UTF-8"));
                    // The body must be a JSON array; any other body throws and the search ends as
                    // a failure.
                    JSONArray cities = new JSONArray(new HttpClient().get(url));
                    List<String[]> result = new ArrayList<String[]>();
                    for (int i = 0; i < cities.length(); i++) {
                        JSONObject city = cities.getJSONObject(i);
                        // A match without Key, AdministrativeArea or Country throws, so the whole
                        // search fails rather than skipping that row. Each kept entry looks like {
                        // key, "Lyon, Auvergne-Rhône-Alpes, France" }.
                        result.add(new String[] { city.getString("Key"), city.getString("LocalizedName") + ", "
                                + city.getJSONObject("AdministrativeArea").getString("LocalizedName") + ", "
                                + city.getJSONObject("Country").getString("LocalizedName") });
                    }
                    return result;
                } catch (Exception e) {
                    // Null marks a failure; an empty list instead just clears the rows without a
                    // toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String[]> cities) {
                progressDialog.dismiss();
                // Old matches are cleared even on failure, so a failed search leaves the list
                // empty.
                resultsAdapter.clear();
                locationKeys.clear();
                if (cities == null) {
                    Toast.makeText(ActivitySelectCities.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                for (String[] city : cities) {
                    locationKeys.add(city[0]);
                    resultsAdapter.add(city[1]);
                }
            }
        }.execute();
    }

    /**
     * The city is stored at position count + 1, as an ordinary city (code 0, not home);
     * ActivityListCities then makes the first stored city the home city.
     */
    private void selectCity(final String locationKey) {
        new AsyncTask<Void, Void, DailyForecast>() {
            @Override
            protected void onPreExecute() {
                showProgress();
            }

            @Override
            protected DailyForecast doInBackground(Void... params) {
                try {
                    // HTTP errors and malformed JSON both arrive as IOException from getJson and
                    // end in the catch below.
                    JSONObject location = new HttpClient().getJson(AccuWeatherUrls.buildLocationUrl(locationKey));
                    JSONObject position = location.getJSONObject("GeoPosition");
                    // Latitude and longitude are narrowed from double to float.
                    DailyForecast city = new DailyForecast(location.getString("LocalizedName"),
                            (float) position.getDouble("Latitude"), (float) position.getDouble("Longitude"),
                            location.getJSONObject("Country").getString("ID"),
                            location.getJSONObject("AdministrativeArea").getString("LocalizedName"), 0, 0);
                    WeatherStore store = new WeatherStore(ActivitySelectCities.this);
                    // Storing runs in the same background try block, so a store failure also ends
                    // in the network-error toast.
                    store.insertCity(city, store.getCitiesCount() + 1);
                    return city;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(DailyForecast city) {
                progressDialog.dismiss();
                if (city == null) {
                    Toast.makeText(ActivitySelectCities.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // DailyForecast travels as an intent extra, so it must be Parcelable or
                // Serializable for this putExtra overload to compile.
                setResult(RESULT_OK, new Intent().putExtra("city_selected", city));
                finish();
            }
        }.execute();
    }
}
