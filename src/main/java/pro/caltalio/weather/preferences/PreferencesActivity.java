/*
 * Hosts the app's settings as a header-based preference screen whose headers open six nested
 * fragments, each inflating its own XML and showing the chosen entry of its list preferences as
 * their summaries. The activity's onCreate stores the Preferences singleton and the
 * "caltalio_weather" SharedPreferences in static fields, which the fragments then read, so the
 * activity must be created before any fragment uses them. The activity and its fragments register
 * as change listeners on that store in onResume and unregister in onPause. On a change they
 * refresh summaries and pass the new setting on: a widget update broadcast, a NotificationService
 * restart, CentralReceiver rescheduling or forced updates, or MIUI cleanup and install steps.
 * After creation a Toolbar is added above the list, and start and stop are reported to
 * EasyTracker.
 */
package pro.caltalio.weather.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Date;
import java.util.List;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.helpers.AssetInstaller;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.miui.ClearMiuiDataTask;
import pro.caltalio.weather.preferences.colorpicker.ColorPickerPreference;
import pro.caltalio.weather.services.AppUpdateChecker;
import pro.caltalio.weather.services.CentralReceiver;
import pro.caltalio.weather.services.NotificationService;

public class PreferencesActivity extends AppCompatPreferenceActivity implements OnSharedPreferenceChangeListener, OnPreferenceClickListener {

  /**
   * Static so the static nested fragments can reach it without an activity reference; it is null
   * until the activity's onCreate has run once.
   */
  private static Preferences mPrefs;
  /**
   * The single store every listener here registers on; because listeners watch the whole file,
   * they also hear changes to keys that belong to other screens.
   */
  private static SharedPreferences mPreferences;

  static final String ACTION_PREFS_WIDGETS = "pro.caltalio.weather.PREFS_WIDGETS";
  static final String ACTION_PREFS_NOTIFICATION = "pro.caltalio.weather.PREFS_NOTIFICATION";
  static final String ACTION_PREFS_APPEARANCE = "pro.caltalio.weather.PREFS_APPEARANCE";
  static final String ACTION_PREFS_ANIMATION = "pro.caltalio.weather.PREFS_ANIMATION";
  static final String ACTION_PREFS_MIUI = "pro.caltalio.weather.PREFS_MIUI";
  static final String ACTION_PREFS_UPDATE = "pro.caltalio.weather.PREFS_UPDATE";

  /**
   * Keys are matched ignoring case. "version" starts an AppUpdateChecker with true and
   * "clear_miui_data" starts a ClearMiuiDataTask with false; every other key does nothing.
   * Returning true in all cases marks the click as handled.
   */
  @Override
  public boolean onPreferenceClick(Preference preference) {
    String key = preference.getKey();
    if (key.equalsIgnoreCase("version")) new AppUpdateChecker(WeatherApp.getAppContext(), true, null);
    else if (key.equalsIgnoreCase("clear_miui_data")) new ClearMiuiDataTask(WeatherApp.getAppContext(), false);
    return true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public SharedPreferences getSharedPreferences(String name, int mode) {
    // Whatever name and mode are passed, every caller that asks this activity for preferences gets
    // the private "caltalio_weather" file. This keeps the preference screens and mPreferences on
    // the same store.
    return super.getSharedPreferences("caltalio_weather", MODE_PRIVATE);
  }

  /**
   * Looks up the platform's "status_bar_height" dimension by name. getIdentifier returns 0 when no
   * such resource exists, so the result falls back to 0 pixels instead of throwing.
   */
  public int getStatusBarHeight() {
    int result = 0;
    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
    if (resourceId > 0) {
      result = getResources().getDimensionPixelSize(resourceId);
    }
    return result;
  }

  /**
   * Static and sent through the application context, so it works without an activity instance.
   */
  private static void sendBroadcast(boolean showBubble, String action, String textExtra, String componentExtra) {
    Intent intent = new Intent(action);
    // textExtra carries "1" to show the message and an empty string to hide it. componentExtra
    // names the target as "<package>/<fully qualified ActivityWeatherRoot class name>".
    intent.putExtra(textExtra, showBubble ? String.valueOf(1) : "");
    intent.putExtra(componentExtra, WeatherApp.getAppContext().getPackageName() + "/" + ActivityWeatherRoot.class.getName());
    WeatherApp.getAppContext().sendBroadcast(intent);
  }

  /**
   * Sends the application-message broadcast. With show false the text extra is empty, which clears
   * the message; with true it carries "1".
   */
  private static void showBubble(boolean show) {
    sendBroadcast(show, "android.intent.action.APPLICATION_MESSAGE_UPDATE", "android.intent.extra.update_application_message_text", "android.intent.extra.update_application_component_name");
  }

  @SuppressWarnings("deprecation")
  @Override
  protected boolean isValidFragment(String fragmentName) {
    // Only these six nested classes may be loaded from a header. Any other name returns false and
    // the platform will not instantiate it, so a new fragment must be added here as well as to the
    // headers XML.
    return AnimationFragment.class.getName().equals(fragmentName)
        || MIUIFragment.class.getName().equals(fragmentName)
        || NotificationFragment.class.getName().equals(fragmentName)
        || ShowInfoFragment.class.getName().equals(fragmentName)
        || UpdateFragment.class.getName().equals(fragmentName)
        || WidgetsFragment.class.getName().equals(fragmentName);
  }

  @Override
  public void onBuildHeaders(List<Header> target) {
    // Each header in R.xml.pref_headers names one of the fragments accepted by isValidFragment.
    loadHeadersFromResource(R.xml.pref_headers, target);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Both statics are assigned before super.onCreate, because super.onCreate can restore and
    // create fragments whose onCreate reads mPreferences and mPrefs. This call also goes through
    // the overridden getSharedPreferences, so the arguments only repeat what the override forces.
    mPrefs = Preferences.getInstance();
    mPreferences = getSharedPreferences("caltalio_weather", 0);
    super.onCreate(savedInstanceState);
    // From KitKat on, content is drawn under a translucent status bar; onPostCreate pads the
    // toolbar by the bar's height to compensate.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      // The Up button in the action bar returns to ActivityWeatherRoot through
      // startActivityAfterCleanup, while the toolbar's own navigation icon below only finishes
      // this activity.
      startActivityAfterCleanup(ActivityWeatherRoot.class);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Paired with the registration in onResume so no change callbacks arrive while the screen is
    // not in the foreground.
    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Insert a toolbar above the preference list
    LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
    // Inflated with attachToRoot false so that it can then be inserted at index 0, ahead of the
    // list.
    Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
    root.addView(bar, 0); // insert at top
    bar.setTitle(getTitle());
    bar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    bar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Leave room for the translucent status bar
      getWindow().getDecorView().findViewById(android.R.id.content);
      // Top padding equals the status bar height, for example 0 when the dimension is not found,
      // so the toolbar's content sits below the translucent bar.
      bar.setPadding(0, getStatusBarHeight(), 0, 0);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registers only while resumed; every handler below relies on the views it updates being
    // present.
    mPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // findPreference returns null for keys that are not on this screen, so the instanceof checks
    // below fail for them and no summary is set.
    Preference p = findPreference(key);
    if (key.equals("time_format_12h") ||
        key.equals("pressure_units") ||
        key.equals("wind_speed_units") ||
        key.equals("visibility_units") ||
        key.equals("temperature_units") ||
        key.equals("date_format") ||
        key.equals("weather_provider") ||
        key.equals("citydb_provider") ||
        key.equals("moon_phases")) {
      // A ListPreference's summary is set to the label of its selected entry, not to the stored
      // value.
      if (p instanceof ListPreference) {
        ListPreference preference = (ListPreference) p;
        p.setSummary(preference.getEntry());
        // For example, choosing the value "accuweather" sets 5 forecast days; any other provider
        // value sets 7, and a forced update then refetches with the new provider.
        if (key.equals("weather_provider")) {
          // Set the correct forecast days to retrieve for the new provider
          if (preference.getValue().equals("accuweather"))
            SharedState.forecastDays = 5;
          else SharedState.forecastDays = 7;
          // Update the weather information, using the new provider
          CentralReceiver.forceUpdate();
        }
      }
      // These two steps run for every key in this group, even when p is not a ListPreference, so
      // widgets and the notification redraw with the new format or units.
      Intent intent = new Intent("pro.caltalio.weather.action.APPWIDGET_UPDATE");
      WeatherApp.getAppContext().sendBroadcast(intent); // Notify widget
      Intent serviceIntent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
      WeatherApp.getAppContext().startService(serviceIntent);
    } else if (key.equals("weather_notification")
        || key.equals("expanded_weather_notification")
        || key.equals("notification_type")
        || key.equals("notification_text_color")
        || key.equals("notification_text_color_default")
        || key.equals("notification_temp_color")
        || key.equals("notification_hourly_view")) {
      if (p instanceof ListPreference) {
        ListPreference preference = (ListPreference) p;
        p.setSummary(preference.getEntry());
        // Resetting the last notification to 0 before restarting the service happens only for list
        // changes; checkbox and color changes just restart the service.
        mPrefs.setLastNotification(0);
        Intent intent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
        startService(intent);
      } else if (p instanceof CheckBoxPreference ||
          p instanceof ColorPickerPreference) {
        Intent intent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
        startService(intent);
      }
    } else if (key.equals("update_interval")) {
      if (p instanceof ListPreference) {
        ListPreference preference = (ListPreference) p;
        p.setSummary(preference.getEntry());
        // A new interval takes effect only once CentralReceiver reschedules the updates.
        CentralReceiver.rescheduleUpdates();
      } else if (p instanceof CheckBoxPreference) {
        CheckBoxPreference preference = (CheckBoxPreference) p;
        boolean autoUpdate = key.equals("update_autoupdate");
        boolean checkAppUpdates = key.equals("check_app_updates");
        if (autoUpdate) {
          if (preference.isChecked()) CentralReceiver.rescheduleUpdates();
          else CentralReceiver.cancelAutoUpdates();
        }
      }
    } else if (key.equals("check_app_updates")) {
      if (p instanceof CheckBoxPreference) {
        CheckBoxPreference preference = (CheckBoxPreference) p;
        // Turning the app update check off clears any shown update message; turning it on sends
        // nothing.
        if (!preference.isChecked()) showBubble(false);
      }
    } else if (key.equals("miui_support")) {
      if (p instanceof CheckBoxPreference) {
        CheckBoxPreference preference = (CheckBoxPreference) p;
        if (!preference.isChecked()) {
          // Unchecking runs ClearMiuiDataTask with true, while the click handlers use false.
          new ClearMiuiDataTask(WeatherApp.getAppContext(), true);
        } else {
          AssetInstaller installer = new AssetInstaller(WeatherApp.getAppContext());
          // Each missing package clears the checkbox again; when the weather app is absent its
          // assets are extracted first. The refresh broadcast below is still sent whether or not
          // the box ends up checked.
          if (!installer.isPackageInstalled("com.miui.weather2")) {
            installer.extractAssets();
            preference.setChecked(false);
          }
          if (!installer.isPackageInstalled("com.miui.providers.weather")) {
            Toast.makeText(WeatherApp.getAppContext(), getString(R.string.no_weather_provider), Toast.LENGTH_SHORT).show();
            preference.setChecked(false);
          }
          // Ask the MIUI integration to refresh
          Intent intent = new Intent("pro.caltalio.weather.miui.UPDATE_MIUI");
          WeatherApp.getAppContext().sendBroadcast(intent);
        }
      }
    }
  }

  @Override
  protected void onStart() {
    // The tracker is told of the start before super.onStart and of the stop after super.onStop.
    EasyTracker.getInstance(this).activityStart(this);
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance(this).activityStop(this);
  }

  private void startActivityAfterCleanup(Class<?> cls) {
    Intent intent = new Intent(getApplicationContext(), cls);
    // With CLEAR_TOP, if the target activity is already in the task, the activities above it, this
    // one included, are finished and the existing one is brought forward.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  /**
   * Only inflates its XML; it has no listener, so its changes are handled by whichever other
   * listener is registered at the time.
   */
  public static class AnimationFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_animation);
    }
  }

  /**
   * Listens for the MIUI checkbox and handles the clear-data click itself.
   */
  public static class MIUIFragment extends PreferenceFragment
      implements OnSharedPreferenceChangeListener, OnPreferenceClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_miui);
      // The XML must contain "clear_miui_data", otherwise the listener call throws a
      // NullPointerException.
      Preference clearMiuiData = findPreference("clear_miui_data");
      clearMiuiData.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
      super.onPause();
      mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
      // Uses the preference's context, unlike the activity handler, which uses the application
      // context.
      new ClearMiuiDataTask(preference.getContext(), false);
      return true;
    }

    @Override
    public void onResume() {
      super.onResume();
      mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Only a checkbox with the key "miui_support" is handled; any other key, or a key not on
      // this screen, is ignored.
      Preference p = findPreference(key);
      if (p instanceof CheckBoxPreference) {
        if (key.equals("miui_support")) {
          CheckBoxPreference preference = (CheckBoxPreference) p;
          if (!preference.isChecked()) {
            new ClearMiuiDataTask(WeatherApp.getAppContext(), true);
          } else {
            AssetInstaller installer = new AssetInstaller(WeatherApp.getAppContext());
            // Same checks as in the activity: each missing package clears the checkbox, and the
            // refresh broadcast is sent afterwards in every case.
            if (!installer.isPackageInstalled("com.miui.weather2")) {
              installer.extractAssets();
              preference.setChecked(false);
            }
            if (!installer.isPackageInstalled("com.miui.providers.weather")) {
              Toast.makeText(WeatherApp.getAppContext(), getString(R.string.no_weather_provider), Toast.LENGTH_SHORT).show();
              preference.setChecked(false);
            }
            // Ask the MIUI integration to refresh
            Intent intent = new Intent("pro.caltalio.weather.miui.UPDATE_MIUI");
            WeatherApp.getAppContext().sendBroadcast(intent);
          }
        }
      }
    }
  }

  /**
   * Notification settings; any list change resets the last notification before the service
   * restarts.
   */
  public static class NotificationFragment extends PreferenceFragment
      implements OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_notification);
      // Summary shown at creation; later changes are handled in onSharedPreferenceChanged. The
      // cast requires "notification_type" to be a ListPreference in the XML.
      ListPreference lp = (ListPreference) findPreference("notification_type");
      lp.setSummary(lp.getEntry());
    }

    @Override
    public void onPause() {
      super.onPause();
      mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
      super.onResume();
      mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Keys from other screens give null here and fall through both branches, so no service is
      // started for them.
      Preference p = findPreference(key);
      if (p instanceof ListPreference) {
        ListPreference preference = (ListPreference) p;
        p.setSummary(preference.getEntry());
        mPrefs.setLastNotification(0);
        Intent intent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
        WeatherApp.getAppContext().startService(intent);
      } else if (p instanceof CheckBoxPreference ||
          p instanceof ColorPickerPreference) {
        Intent intent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
        WeatherApp.getAppContext().startService(intent);
      }
    }
  }

  /**
   * Units, formats and providers; the summaries are filled at creation, and each change broadcasts
   * a widget update and restarts NotificationService.
   */
  public static class ShowInfoFragment extends PreferenceFragment
      implements OnSharedPreferenceChangeListener {
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_show_info);
      // Each cast requires the XML item with that key to be a ListPreference; any other type
      // throws ClassCastException when the screen is created.
      ListPreference pressureUnitsPref = (ListPreference) findPreference("pressure_units");
      pressureUnitsPref.setSummary(pressureUnitsPref.getEntry());
      ListPreference windSpeedUnitsPref = (ListPreference) findPreference("wind_speed_units");
      windSpeedUnitsPref.setSummary(windSpeedUnitsPref.getEntry());
      ListPreference visibilityUnitsPref = (ListPreference) findPreference("visibility_units");
      visibilityUnitsPref.setSummary(visibilityUnitsPref.getEntry());
      ListPreference temperatureUnitsPref = (ListPreference) findPreference("temperature_units");
      temperatureUnitsPref.setSummary(temperatureUnitsPref.getEntry());
      ListPreference providerPref = (ListPreference) findPreference("weather_provider");
      providerPref.setSummary(providerPref.getEntry());
      ListPreference cityDbProviderPref = (ListPreference) findPreference("citydb_provider");
      cityDbProviderPref.setSummary(cityDbProviderPref.getEntry());
      ListPreference moonPhasesPref = (ListPreference) findPreference("moon_phases");
      moonPhasesPref.setSummary(moonPhasesPref.getEntry());
      ListPreference dateFormatPref = (ListPreference) findPreference("date_format");
      // The entries resource holds format patterns. Each one is replaced by the current date
      // formatted with it, so the list shows samples, and the summary shows the chosen sample.
      // The stored values are not touched.
      String[] sampleDateFormats = getResources().getStringArray(R.array.date_format_entries);
      for (int i = 0; i < sampleDateFormats.length; i++)
        sampleDateFormats[i] = (String) DateFormat.format(sampleDateFormats[i], new Date());
      dateFormatPref.setEntries(sampleDateFormats);
      dateFormatPref.setSummary(dateFormatPref.getEntry());
    }

    @Override
    public void onPause() {
      super.onPause();
      mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
      super.onResume();
      mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Preference p = findPreference(key);
      if (key.equals("time_format_12h") ||
          key.equals("pressure_units") ||
          key.equals("wind_speed_units") ||
          key.equals("visibility_units") ||
          key.equals("temperature_units") ||
          key.equals("date_format") ||
          key.equals("weather_provider") ||
          key.equals("citydb_provider") ||
          key.equals("moon_phases")) {
        // Same handling as the matching group in the activity: summary refresh, provider-driven
        // forecast days and forced update, then the broadcast and service start.
        if (p instanceof ListPreference) {
          ListPreference preference = (ListPreference) p;
          p.setSummary(preference.getEntry());
          if (key.equals("weather_provider")) {
            // Set the correct forecast days to retrieve for the new provider
            if (preference.getValue().equals("accuweather"))
              SharedState.forecastDays = 5;
            else SharedState.forecastDays = 7;
            // Update the weather information, using the new provider
            CentralReceiver.forceUpdate();
          }
        }
        // Sent for each listed key even when p is null or not a list, for example a change made
        // from another screen.
        Intent intent = new Intent("pro.caltalio.weather.action.APPWIDGET_UPDATE");
        WeatherApp.getAppContext().sendBroadcast(intent); // Notify widget
        Intent serviceIntent = new Intent(WeatherApp.getAppContext(), NotificationService.class);
        WeatherApp.getAppContext().startService(serviceIntent);
      }
    }
  }

  /**
   * Update interval, auto-update, app update checks and quiet hours.
   */
  public static class UpdateFragment extends PreferenceFragment
      implements OnSharedPreferenceChangeListener {
    /**
     * Kept as a field so its range can be set from the stored integers at creation.
     */
    private TimeRangePreference mQuietHoursTimeRange;
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_update);
      ListPreference lp = (ListPreference) findPreference("update_interval");
      lp.setSummary(lp.getEntry());
      mQuietHoursTimeRange = (TimeRangePreference) findPreference("quiet_hours_timerange");
      // Both ends default to 0 when "quiet_hours_start" or "quiet_hours_end" was never stored.
      mQuietHoursTimeRange.setStartTime(mPreferences.getInt("quiet_hours_start", 0));
      mQuietHoursTimeRange.setEndTime(mPreferences.getInt("quiet_hours_end", 0));
      // Hands "version" clicks to the host activity's onPreferenceClick; the cast requires the
      // host to implement OnPreferenceClickListener, otherwise it throws ClassCastException.
      findPreference("version").setOnPreferenceClickListener((OnPreferenceClickListener) getActivity());
    }

    @Override
    public void onPause() {
      super.onPause();
      mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
      super.onResume();
      mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Preference p = findPreference(key);
      // Any list on this screen, such as the interval, triggers a reschedule after its summary is
      // refreshed.
      if (p instanceof ListPreference) {
        ListPreference preference = (ListPreference) p;
        p.setSummary(preference.getEntry());
        CentralReceiver.rescheduleUpdates();
      } else if (p instanceof CheckBoxPreference) {
        CheckBoxPreference preference = (CheckBoxPreference) p;
        // Only two checkbox keys have effects: auto-update on reschedules and off cancels, and the
        // app update check off clears the message. Other checkboxes are ignored.
        boolean autoUpdate = key.equals("update_autoupdate");
        boolean checkAppUpdates = key.equals("check_app_updates");
        if (autoUpdate) {
          if (preference.isChecked()) CentralReceiver.rescheduleUpdates();
          else CentralReceiver.cancelAutoUpdates();
        } else if (checkAppUpdates) {
          if (!preference.isChecked()) showBubble(false);
        }
      }
    }
  }

  /**
   * Widget fonts and tap targets; every change broadcasts a widget update.
   */
  public static class WidgetsFragment extends PreferenceFragment
      implements OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_widgets);
      FontPreference fp = (FontPreference) findPreference("widget_4x2_font");
      // A FontPreference's summary is its getName result, not the stored value.
      fp.setSummary(fp.getName());
      FontPreference fp2 = (FontPreference) findPreference("widget_4x3_font");
      fp2.setSummary(fp2.getName());
      setClickSummary();
    }

    /**
     * For each of the clock, date and forecast taps, the stored intent URI is parsed and matched
     * to activities. The summary is set once per match, so with several matches the last label
     * returned wins, and with none it stays unchanged.
     */
    @SuppressWarnings("deprecation")
    private void setClickSummary() {
      String uriClock = mPrefs.getClickClockIntent();
      try {
        Intent intent = Intent.parseUri(uriClock, 0);
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resInfo : list) {
          findPreference("click_clock_ps").setSummary(resInfo.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
        }
      } catch (Exception e) {
      }
      String uriDate = mPrefs.getClickDateIntent();
      try {
        Intent intent2 = Intent.parseUri(uriDate, 0);
        List<ResolveInfo> list2 = getActivity().getPackageManager().queryIntentActivities(intent2, 0);
        for (ResolveInfo resInfo : list2) {
          findPreference("click_date_ps").setSummary(resInfo.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
        }
      } catch (Exception e) {
      }
      String uriForecast = mPrefs.getClickForecastIntent();
      try {
        Intent intent3 = Intent.parseUri(uriForecast, 0);
        List<ResolveInfo> list3 = getActivity().getPackageManager().queryIntentActivities(intent3, 0);
        for (ResolveInfo resInfo : list3) {
          findPreference("click_forecast_ps").setSummary(resInfo.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
        }
      } catch (Exception e) {
      }
    }

    @Override
    public void onPause() {
      super.onPause();
      mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
      super.onResume();
      mPreferences.registerOnSharedPreferenceChangeListener(this);
      // Summaries are rebuilt on every resume, so an app chosen while this screen was in the
      // background is shown on return.
      setClickSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Any font change refreshes both font summaries, because the changed key is not tracked.
      if (findPreference(key) instanceof FontPreference) {
        FontPreference fp = (FontPreference) findPreference("widget_4x2_font");
        fp.setSummary(fp.getName());
        FontPreference fp2 = (FontPreference) findPreference("widget_4x3_font");
        fp2.setSummary(fp2.getName());
      }
      // Sent for every key change in the store, including keys that belong to other screens.
      Intent intent = new Intent("pro.caltalio.weather.action.APPWIDGET_UPDATE");
      WeatherApp.getAppContext().sendBroadcast(intent);
    }
  }
}
