/*
 * Shows the saved cities in a sortable list and lets the user pick, reorder, delete, add and
 * auto-locate them. Every list rebuild reads the cities from WeatherStore and makes the first one
 * the home city. Dragging a row rewrites the stored positions. Checking rows opens an action mode
 * for select-all and delete. The add button and the location switch both end by starting
 * WeatherUpdateService with a FORCE_UPDATE action. A location fix flows from
 * SingleLocationListener to fetchCityForLocation, which reverse-geocodes it in the background and
 * stores a city with GPS flag 1. Tapping a row returns its index to the caller.
 */
package pro.caltalio.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.helpers.Logger;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.location.ReverseGeocoder;
import pro.caltalio.weather.miui.WeatherCodeMapper;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.CentralReceiver;
import pro.caltalio.weather.services.WeatherUpdateService;
import pro.caltalio.weather.views.SlideAnimations;
import pro.caltalio.weather.views.SlidingButton;
import pro.caltalio.weather.views.SortableListView;

public class ActivityListCities extends android.support.v7.app.AppCompatActivity {


    /**
     * Holds the list most recently read by reloadCityList or onActivityResult. onResume checks its
     * size to decide whether to start locating.
     */
    private List<DailyForecast> cities;

    /**
     * Identifies the add-city request, so onActivityResult ignores results that come back under
     * any other code.
     */
    private int requestCode = 888;
    /**
     * Holds a city name only while that city's three deletes run, and is null again after each
     * one.
     */
    private String pendingDeleteId;
    private SortableListView cityList;
    private Context context;
    private WeatherStore cityDatabase;
    private CityAdapter cityAdapter;
    private WeatherCodeMapper miuiHelper;
    private Preferences preferences;
    private LayoutInflater inflater;
    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Holds the listener while a single network update is registered and its fix has not yet
     * arrived. requestSingleUpdate refuses to register another while this is set, and onDestroy
     * withdraws it.
     */
    private SingleLocationListener pendingListener = null;

    Toolbar toolbar = null;

    private Button addCityButton;
    LinearLayout footerLayout;
    private SlidingButton gpsSwitch;

    private android.support.v7.view.ActionMode actionMode;
    private String tag = ActivityListCities.class.getName();
    /**
     * Set to 1 when a checkbox tap starts the action mode, and back to 0 on teardown.
     * onDestroyActionMode only clears the selection and restores the footer while it is nonzero.
     */
    private int actionModeState;

    /**
     * The footer is hidden while the mode is open and comes back when it closes. Closing happens
     * through the close item, a zero selection count, deletion or onPause.
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update when
            // invalidateActionMode triggers a prepare pass.
            return false;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            if (actionModeState != 0) {
                actionMode = null;
                cityAdapter.uncheckAll();
                actionModeState = 0;

                // The footer reappears 300 ms after teardown, through a Handler bound to the
                // looper of the thread running this callback.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        footerLayout.setVisibility(View.VISIBLE);
                    }
                }, 300);

            }
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            actionMode = mode;
            getMenuInflater().inflate(R.menu.list_options, menu);
            footerLayout.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            boolean result = true;
            // When no city is checked, every item is reported as handled but nothing is done.
            if (cityAdapter.getCheckedCount() != 0) {
                switch (item.getItemId()) {
                    // button1 closes the mode, which clears all checks through
                    // onDestroyActionMode. button2 checks every row and refreshes the count in the
                    // title.
                    case android.R.id.button1:
                        actionMode.finish();
                        break;
                    case android.R.id.button2:
                        cityAdapter.checkAll();
                        updateActionModeTitle();
                        break;
                    case R.id.menu_delete:
                        deleteSelectedCities();
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            return result;
        }
    };

    /**
     * checkedStates runs parallel to cities: entry i tells whether row i is checked. Its length is
     * fixed when the adapter is built. reloadCityList builds a new adapter, so every reload starts
     * with nothing checked.
     */
    private class CityAdapter extends ArrayAdapter<DailyForecast> {

        List<DailyForecast> cities;
        boolean[] checkedStates;

        /**
         * Shared across getView calls. It holds the holder of whichever row was bound last.
         */
        ViewHolder holder;

        public CityAdapter(Context context, int textViewResourceId, List<DailyForecast> objects) {
            super(context, textViewResourceId, objects);
            checkedStates = new boolean[objects.size()];
            cities = objects;
        }

        public List<DailyForecast> getCities() {
            return cities;
        }

        /**
         * Counts true entries by a full scan; for example, [true, false, true] gives 2.
         */
        public int getCheckedCount() {
            int result = 0;
            for (int i=0; i<checkedStates.length; i++) {
                if (checkedStates[i])
                    result++;
            }
            return result;
        }

        /**
         * The checked cities come back in list order, skipping unchecked rows.
         */
        public List<DailyForecast> getCheckedCities() {
            List<DailyForecast> result = new ArrayList<DailyForecast>();
            for (int i=0; i<checkedStates.length; i++)
                if (checkedStates[i])
                    result.add(cities.get(i));
            return result;
        }

        public void checkAll() {
            for (int i=0; i<checkedStates.length; i++)
                checkedStates[i] = true;
            notifyDataSetChanged();
        }

        public void uncheckAll() {
            for (int i=0; i<checkedStates.length; i++)
                checkedStates[i] = false;
            notifyDataSetChanged();
        }

        /**
         * Returns the last city whose GPS flag is 1, the value stored for a located city, or null when
         * there is none.
         */
        public DailyForecast getLocatedCity() {
            DailyForecast result = null;
            for (int i=0; i<cities.size(); i++) {
                result = (cities.get(i).getGpsFlag() == 1) ? cities.get(i) : result;
            }
            return result;
        }

        @Override
        public int getCount() {
            return cities.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // Inflating without a parent; recycled rows skip this and reuse the holder stored
                // in their tag.
                view = inflater.inflate(R.layout.act_city_list_item, null);

                holder = new ViewHolder();

                holder.dragHandle = (ImageView) view.findViewById(R.id.img_drag);
                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.idView = (TextView) view.findViewById(R.id.main_id);
                holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // A null region becomes the empty string, so the isEmpty test below can decide whether
            // to append it.
            String region = cities.get(position).getRegion();

            if (region == null)
                region = "";

            // Rows are recycled, so the box is reset from checkedStates on every bind rather than
            // kept from the previous city.
            holder.checkBox.setChecked(checkedStates[position]);
            // The listener is replaced on each bind so it captures this row's position. The first
            // tap opens the action mode. The title update then closes the mode again if the count
            // has dropped to zero.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (((CheckBox) view).isChecked()) {
                        checkedStates[position] = true;
                    } else {
                        checkedStates[position] = false;
                    }
                    if (actionMode == null) {
                        actionMode = startSupportActionMode(actionModeCallback);
                        actionModeState = 1;
                    }
                    invalidateActionMode();
                    updateActionModeTitle();
                }
            });

            // Checked state is recorded only by the click listener above; this change listener
            // does nothing.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            // Touching the drag handle hands the gesture to the list, which reports the move
            // through onOrderChanged.
            holder.dragHandle.setOnTouchListener(cityList.getListenerForStartingSort());

            holder.nameView.setText(cities.get(position).getName());
            // Shows the country, plus ", " and the region only when there is a region; a null
            // region shows just the country.
            holder.idView.setText(WidgetUtils.getCountryName(cities.get(position).getCountryCode()) + (region.isEmpty() ? "" : ", " + region));

            return view;
        }

        private class ViewHolder {
            public TextView nameView;
            public TextView idView;
            public ImageView dragHandle;
            public CheckBox checkBox;
        }

    }

    /**
     * The position is the row index, which matches the order returned by WeatherStore.getCities.
     * RESULT_OK with item_pos goes to the caller and the screen closes.
     */
    private void returnSelectedPosition(int position) {
        Intent returnIntent = new Intent(this, ActivityWeatherRoot.class);
        returnIntent.putExtra("item_pos", position);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * One-shot network listener. The constructor ignores its context argument.
     */
    private class SingleLocationListener implements android.location.LocationListener {

        private SingleLocationListener(Context context) {
        }

        /**
         * Registers only while the activity has no request pending, and only if the provider
         * exists. The callback is delivered on the main looper.
         */
        void requestSingleUpdate (final Context context, final String locationProvider) {
            // Locking on the class object serializes this check-and-set of pendingListener with
            // the reset in onLocationChanged across all instances.
            synchronized (SingleLocationListener.class) {
                if(pendingListener == null) {
                    Context applicationContext = context.getApplicationContext();
                    LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
                    
                    // The registered and stored listener is a fresh instance, not the one this
                    // method was called on.
                    pendingListener = new SingleLocationListener(applicationContext);
                    if (locationManager.getProvider(locationProvider) != null)
                        locationManager.requestSingleUpdate(locationProvider, pendingListener, applicationContext.getMainLooper());
                }
            }
        }
        
        @Override
        public void onLocationChanged(final Location location) {
            synchronized (SingleLocationListener.class) {
                // The lookup is posted to the activity's handler and runs there. pendingListener
                // is cleared at once so a later request can register again.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fetchCityForLocation(location);
                    }
                });
                pendingListener = null;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * The sequence is: onPreExecute swaps in a new progress dialog, doInBackground resolves city
     * and country and saves the record, and onPostExecute reloads the list. A location that yields
     * no city or country turns the location switch off.
     */
    private void fetchCityForLocation(final Location location) {
        Log.v("GetLocation", "Location provided: " + location);

        new AsyncTask<Void, String, Void>() {

            // Becomes true only when both the city name and the country are non-empty. Any other
            // outcome takes the failure branch in onPostExecute.
            boolean found;
            Location targetLocation;

            protected Void doInBackground(Void... params) {

                ReverseGeocoder reverseGeocoder = new ReverseGeocoder(context);

                if (targetLocation != null) {

                    String city = reverseGeocoder.getCityName(targetLocation);

                    // The country code is preferred. When it is empty the country name is used
                    // instead, so countryName may hold either form.
                    String countryName = reverseGeocoder.getCountryCode(targetLocation);
                    if (WidgetUtils.isEmpty(countryName))
                        countryName = reverseGeocoder.getCountryName(targetLocation);

                    if (!WidgetUtils.isEmpty(city) && !WidgetUtils.isEmpty(countryName)) {
                        // The trailing 1 is the GPS flag that getLocatedCity looks for.
                        DailyForecast cityItem = new DailyForecast(city, (float) targetLocation.getLatitude(), (float) targetLocation.getLongitude(), countryName, 1);

                        WidgetUtils.addRecord(city, (float) targetLocation.getLongitude(), (float) targetLocation.getLatitude(), countryName, 1);
                        
                        Intent intentUpdate = new Intent(context, WeatherUpdateService.class);
                        intentUpdate.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
                        intentUpdate.putExtra("city_info", cityItem);
                        context.startService(intentUpdate);
                        ((Activity) context).setResult(Activity.RESULT_CANCELED);
                        // Setting RESULT_CANCELED means the caller gets no item_pos from this
                        // path.
                        found = true;
                    }

                } else {
                    // A null location goes straight to the failure branch: the switch is
                    // unchecked, the preference is cleared and a toast is shown.
                    found = false;
                }

                return null;
            }

            protected void onPreExecute() {
                found = false;
                targetLocation = location;

                // Any dialog left by locateCurrentPosition is closed first, so the field refers
                // only to the lookup's own dialog.
                dismissProgress();

                progressDialog = new ProgressDialog(context);

                if (progressDialog != null) {
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage(getString(R.string.fetching_location));
                    // The dialog is not shown if the activity is already finishing.
                    if (!isFinishing())
                        progressDialog.show();
                }

            }

            protected void onPostExecute(Void aVoid) {
                // The list is reloaded on both outcomes, so a newly stored located city shows up,
                // and the dialog is dismissed.
                reloadCityList();
                dismissProgress();
                if (!found) {
                    gpsSwitch.setChecked(false);
                    preferences.setUseMyLocation(false);
                    Toast.makeText(context, context.getString(R.string.no_provider), Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

    private void animateButtons(Animation animation) {
        // Both onPause and onResume animate this button bar, sliding it out and in.
        LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.relative_buttons);
        buttonsLayout.startAnimation(animation);
    }

    // Asks for a fresh network fix and returns the last passive one in the meantime
    private Location getLastLocation() {

        // Because of the pendingListener guard, repeated calls register at most one network
        // request at a time.
        new SingleLocationListener(context).requestSingleUpdate(context, LocationManager.NETWORK_PROVIDER);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The passive provider only returns fixes already obtained for any app, so the result may
        // be null or old.
        Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        return location;
    }

    private void locateCurrentPosition() {

        // This dialog is shown before the cached location is checked. If a fix is cached, the
        // dialog is dismissed at once and fetchCityForLocation shows its own.
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.fetching_location));
        progressDialog.show();

        Location location = getLastLocation();
        if (location != null) {
            dismissProgress();
            fetchCityForLocation(location);
        }
        else {
            // While the request made inside getLastLocation is still pending, this call registers
            // nothing. The fix then arrives via onLocationChanged and fetchCityForLocation.
            new SingleLocationListener(context).requestSingleUpdate(context, LocationManager.NETWORK_PROVIDER);

            // Times out after 10000 ms. If the lookup has finished, dismissProgress has nulled the
            // field and this returns early. If a dialog is still showing, location counts as
            // unavailable and the switch is turned off.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null)
                        return;

                    if (progressDialog.isShowing()) {
                        Toast.makeText(context, context.getString(R.string.no_provider), Toast.LENGTH_SHORT).show();
                        gpsSwitch.setChecked(false);
                        preferences.setUseMyLocation(false);
                    }

                    progressDialog.cancel();
                }
            }, 10000);
        }
    }

    /**
     * Errors from dismiss are swallowed. In that case the null assignment is skipped and the field
     * keeps the dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Positions are 1-based in list order: [A, B, C] stores A=1, B=2, C=3, and A becomes home. The
     * reload at i == 0 swaps in a new adapter, but the loop keeps walking the list it read at the
     * start.
     */
    private void rewriteCityOrder() {
        List<DailyForecast> cities = cityAdapter.getCities();
        int c = cities.size();
        for (int i = 0; i < c; i++) {
            if (i == 0) {
                cityDatabase.setHomeCity(cities.get(0).getName());
                CentralReceiver.refreshNotification();
                reloadCityList();
            }

            cityDatabase.setCityPosition(this, cities.get(i).getName(), i + 1);
        }
    }

    private void reloadCityList() {
        // The store's first city is made home on every reload. The new adapter drops all checks,
        // and every list listener is attached again.
        cities = cityDatabase.getCities();

        if (cities.size() > 0)
            cityDatabase.setHomeCity(cities.get(0).getName());

        cityAdapter = new CityAdapter(this, R.layout.act_city_list_item, cities);

        cityList =  (SortableListView) findViewById(android.R.id.list);
        cityList.setAdapter(cityAdapter);

        cityList.setEmptyView(findViewById(android.R.id.empty));
        cityList.setClickable(true);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                returnSelectedPosition(position);
            }
        });
        // A cache color hint of 0 is transparent.
        cityList.setCacheColorHint(0);
        cityList.setDividerHeight(1);

        cityList.setOnOrderChangedListener(new SortableListView.OnOrderChangedListener() {
            @Override
            public void onOrderChanged(int from, int to) {
                // The dragged item is moved within the adapter, then the new order is persisted.
                // Example: moving from 0 to 2 in [A, B, C] gives [B, C, A], so B gets position 1
                // and becomes home.
                DailyForecast item = cityAdapter.getItem(from);
                cityAdapter.remove(item);
                cityAdapter.insert(item, to);
                rewriteCityOrder();
                reloadCityList();
            }
        });
    }

    private void updateActionModeTitle() {
        if (actionMode != null) {
            int selected = cityAdapter.getCheckedCount();
            // The title is formatted from the current checked count. A count of zero finishes the
            // mode, which runs onDestroyActionMode.
            actionMode.setTitle(getResources().getString(R.string.action_bar_selected_format, selected));
            if (selected == 0) {
                actionMode.finish();
            }
        }
    }

    private void invalidateActionMode() {
        // Triggers onPrepareActionMode; callers only reach it after a mode has been started.
        actionMode.invalidate();
    }

    /**
     * Deletion is keyed by city name alone. Each checked name loses its city, weather and hourly
     * records. The list is reloaded before the order is rewritten, so positions 1..n cover only
     * the cities that remain.
     */
    private void deleteSelectedCities() {
        if (cityAdapter.getCheckedCount() != 0) {

            List<String> cityNamesList = new ArrayList<String>();
            List<String> countryCodesList = new ArrayList<String>();

            for (int i = 0; i < cityAdapter.getCheckedCount(); i++) {
                cityNamesList.add(cityAdapter.getCheckedCities().get(i).getName());
                countryCodesList.add(cityAdapter.getCheckedCities().get(i).getCountryCode());
            }

            for (int i = 0; i < cityNamesList.size(); i++) {
                pendingDeleteId = cityNamesList.get(i);
                cityDatabase.deleteCity(pendingDeleteId);
                cityDatabase.deleteWeather(pendingDeleteId);
                cityDatabase.deleteHourly(pendingDeleteId);
                pendingDeleteId = null;
            }
            CentralReceiver.refreshNotification();
            reloadCityList();
            rewriteCityOrder();
            actionMode.finish();
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when no such resource
        // exists.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a RESULT_OK for the add-city request code gets past this check. Any other result,
        // or a missing city_selected extra, changes nothing.
        if (resultCode == RESULT_OK && requestCode == this.requestCode) {
            if (data.hasExtra("city_selected")) {
                Logger.log(tag, "Selected city :: " + data.getStringExtra("city_selected"));

                cities = cityDatabase.getCities();

                if (cities.size() > 0)
                    cityDatabase.setHomeCity(cities.get(0).getName());

                Intent intentUpdate = new Intent(this, WeatherUpdateService.class);
                intentUpdate.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
                // The serializable city_selected extra is forwarded unchanged as city_info. The
                // screen then closes with RESULT_CANCELED, so the caller gets no item_pos.
                intentUpdate.putExtra("city_info", data.getSerializableExtra("city_selected"));
                startService(intentUpdate);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Used as the Context for dialogs, toasts and the store. fetchCityForLocation casts it
        // back to Activity to set the result.
        context = this;
        super.onCreate(savedInstanceState);

        preferences = Preferences.getInstance();
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setContentView(R.layout.act_city_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // From KitKat on the status bar is translucent. The toolbar is padded by the bar's
            // height so its content sits below the bar.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
            }
        }

        footerLayout = (LinearLayout) findViewById(R.id.city_list_footer_layout);

        cityDatabase = new WeatherStore(context);
        miuiHelper = new WeatherCodeMapper(context);

        pendingDeleteId = null;

        addCityButton = (Button) findViewById(R.id.button_add_city);
        addCityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent addCityIntent = new Intent(ActivityListCities.this, ActivitySelectCities.class);
                startActivityForResult(addCityIntent, requestCode);
            }
        });

        gpsSwitch = (SlidingButton) findViewById(R.id.location_gps_ckeckbox);
        // The switch starts from the saved preference, and every change writes the new state back
        // before acting on it.
        gpsSwitch.setChecked(preferences.getUseMyLocation());
        gpsSwitch.setOnCheckedChangedListener(new SlidingButton.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                preferences.setUseMyLocation(gpsSwitch.isChecked());
                if (gpsSwitch.isChecked()) {
                    locateCurrentPosition();
                } else {
                    String oldName = "";
                    // With no located city, getLocatedCity returns null; the failure is ignored
                    // and the deletes below still run.
                    try {
                        oldName = cityAdapter.getLocatedCity().getName();
                    } catch (Exception e) {

                    }
                    // Switching off removes the GPS city and the weather and hourly data stored
                    // under the located name. That name stays empty when no city has GPS flag 1.
                    // Listeners and the notification are then told, and the order is rewritten.
                    cityDatabase.deleteGpsCity();
                    cityDatabase.deleteWeather(oldName);
                    cityDatabase.deleteHourly(oldName);
                    Intent intent = new Intent("pro.caltalio.weather.action.WEATHER_DATA_READY");
                    context.sendBroadcast(intent);
                    CentralReceiver.refreshNotification();

                    reloadCityList();
                    rewriteCityOrder();
                }
            }
        });

        reloadCityList();

        // Teardown of an action mode is skipped until a checkbox tap sets this to 1.
        actionModeState = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        // The options menu uses the same list_options resource as the action mode.
        inflater.inflate(R.menu.list_options, menu);
        return true;
    }

    @Override
    protected void onPause() {
        animateButtons(SlideAnimations.slideOutToBottom());
        // Finishing the mode clears all checks and restores the footer through
        // onDestroyActionMode.
        if (actionMode != null)
            actionMode.finish();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        animateButtons(SlideAnimations.slideInFromBottom());
        // The list is refreshed whenever the screen returns. With the switch on and no stored
        // cities, locating starts automatically.
        reloadCityList();
        if (gpsSwitch.isChecked() && cities.size() == 0)
            locateCurrentPosition();
    }

    @Override
    protected void onStart() {

        // Analytics tracking starts here and is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * A location request still waiting for its fix is withdrawn, so the location service lets go
     * of its listener and, through it, of this screen.
     */
    @Override
    protected void onDestroy() {
        if (pendingListener != null)
            ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(pendingListener);
        super.onDestroy();
    }
}
