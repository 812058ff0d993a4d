/*
 * Shows every launcher activity on the device so the user can pick which app a widget click opens.
 * The action of the starting intent picks one of three click slots (clock, forecast, date). That
 * slot sets the toolbar title, decides which stored intent marks the current choice, and which
 * preference a tap writes. Choices are kept in Preferences as intent URI strings and parsed back
 * for comparison. A tap saves the choice, returns RESULT_OK and closes the screen; a missing or
 * unknown action still lists the apps but saves nothing.
 */
package pro.caltalio.weather.applicationlist;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;

import pro.caltalio.weather.R;
import pro.caltalio.weather.preferences.Preferences;

public class ActivityApplicationList extends ListActivity {
	Intent launchIntent = null;
	ArrayAdapter<ResolveInfo> adapter;
	PackageManager packageManager;
	ArrayList<ResolveInfo> resolveInfos;
	Context context;
	/**
	 * Stays null when no intent or no action arrived; getIntentForAction then returns null and
	 * saveIntentForAction does nothing.
	 */
	String action = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_apps_list);

		Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			mToolbar.setTitle(getTitle());
			mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		context = this;
		// Has to be set before setListAdapter, because each getView call reads the stored intent
		// through it.
		preferences = Preferences.getInstance();

		launchIntent = getIntent();
		if (launchIntent != null) {
			action = launchIntent.getAction();
		}

		if (mToolbar != null) {
			// Guards getTitleForAction, which calls equals on the action and would throw for null.
			if (action != null) {
				mToolbar.setTitle(getTitleForAction(action));
			}
		}

		packageManager = this.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Every activity that answers ACTION_MAIN with CATEGORY_LAUNCHER; getView and
		// onListItemClick both index this same list by position.
		resolveInfos = (ArrayList<ResolveInfo>) packageManager.queryIntentActivities(intent, 0);

		adapter = new ArrayAdapter<ResolveInfo>(this, R.layout.act_apps_list_item, resolveInfos) {

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.act_apps_list_item, parent, false);
				}
				// package name
				ActivityInfo activityInfo = resolveInfos.get(position).activityInfo;
				ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

				// Built like the intent onListItemClick saves, with the same action, category and
				// component, so intentsEqual can recognise the stored choice through filterEquals.
				Intent appIntent = new Intent(Intent.ACTION_MAIN);
				appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				appIntent.setComponent(name);

				String activityName = activityInfo.loadLabel(packageManager).toString();
				((TextView) convertView.findViewById(R.id.label)).setText(activityName);
				// Parses the stored URI again for each row; with no stored choice or an unknown
				// action the result is null and no row is marked.
				if (intentsEqual(getIntentForAction(action), appIntent)) {
					((TextView) convertView.findViewById(R.id.label)).setTypeface(null, Typeface.BOLD);
					((ImageView) convertView.findViewById(R.id.icon_app_selected)).setVisibility(View.VISIBLE);
					((ImageView) convertView.findViewById(R.id.icon_app_selected)).setTag("selected_item");
				} else {
					((ImageView) convertView.findViewById(R.id.icon_app_selected)).setVisibility(View.GONE);
				}
				// icon
				Drawable icon = resolveInfos.get(position).activityInfo.applicationInfo.loadIcon(packageManager);
				((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(icon);
				// package name
				((TextView) convertView.findViewById(R.id.package_name)).setText(resolveInfos.get(position).activityInfo.applicationInfo.packageName);
				return convertView;
			}

		};

		setListAdapter(adapter);

		getListView().setTextFilterEnabled(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// package name

		ActivityInfo activityInfo = resolveInfos.get(position).activityInfo;
		ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.setComponent(name);

		// Writes the tapped intent as a URI to the preference chosen by the action; an unknown
		// action writes nothing, but the screen still returns RESULT_OK.
		saveIntentForAction(intent, action);
		((TextView) v.findViewById(R.id.label)).setTypeface(null, Typeface.BOLD);

		// Finds the row that getView tagged as the previous choice, so its check icon can be
		// hidden before the new one is shown.
		ImageView selectedItem = (ImageView) l.findViewWithTag("selected_item");

		if (selectedItem != null) {
			selectedItem.setVisibility(View.GONE);
		}

		((ImageView) v.findViewById(R.id.icon_app_selected)).setVisibility(View.VISIBLE);

		// The caller gets RESULT_OK with an intent whose action is "data"; the chosen app itself
		// is passed only through Preferences.
		setResult(RESULT_OK, new Intent().setAction("data"));
		finish();

	}

	/**
	 * Returns null for any action other than the three click actions, a null action included.
	 */
	public Intent getIntentForAction(String action) {
		if ("pro.caltalio.weather.intent.action.CLICK_CLOCK".equals(action))
			return getClockIntent();
		else if ("pro.caltalio.weather.intent.action.CLICK_FORECAST".equals(action))
			return getForecastIntent();
		else if ("pro.caltalio.weather.intent.action.CLICK_DATE".equals(action))
			return getDateIntent();
		else
			return null;
	}

	/**
	 * Unlike getIntentForAction it calls equals on the argument, so action must not be null;
	 * unknown actions fall back to the activity title.
	 */
	public String getTitleForAction(String action) {
		if (action.equals("pro.caltalio.weather.intent.action.CLICK_CLOCK"))
			return getString(R.string.settings_widgets_click_clock_title);
		else if (action.equals("pro.caltalio.weather.intent.action.CLICK_FORECAST"))
			return getString(R.string.settings_widgets_click_weather_title);
		else if (action.equals("pro.caltalio.weather.intent.action.CLICK_DATE"))
			return getString(R.string.settings_widgets_click_date_title);
		else
			return getTitle().toString();
	}

	/**
	 * Unknown or null actions save nothing.
	 */
	public void saveIntentForAction(Intent intent, String action) {
		if ("pro.caltalio.weather.intent.action.CLICK_CLOCK".equals(action))
			setClockIntent(intent);
		else if ("pro.caltalio.weather.intent.action.CLICK_FORECAST".equals(action))
			setForecastIntent(intent);
		else if ("pro.caltalio.weather.intent.action.CLICK_DATE".equals(action))
			setDateIntent(intent);
	}

	private Preferences preferences;

	/**
	 * Reads the clock slot's URI back into an Intent; a URISyntaxException is swallowed and yields
	 * null, which intentsEqual treats as no match.
	 */
	public Intent getClockIntent() {
		String intentUri = preferences.getClickClockIntent();
		Intent intent = null;
		try {
			intent = Intent.parseUri(intentUri, 0);
		} catch (URISyntaxException e) {
		}
		return intent;
	}

	public void setClockIntent(Intent intent) {
		// Stores the intent as a toUri(0) string, the form getClockIntent reads back with
		// parseUri; the forecast and date pairs below work the same way.
		preferences.setClickClockIntent(intent.toUri(0));
	}

	public Intent getForecastIntent() {
		String intentUri = preferences.getClickForecastIntent();
		Intent intent = null;
		try {
			intent = Intent.parseUri(intentUri, 0);
		} catch (URISyntaxException e) {
		}
		return intent;
	}

	public void setForecastIntent(Intent intent) {
		preferences.setClickForecastIntent(intent.toUri(0));
	}

	public Intent getDateIntent() {
		String intentUri = preferences.getClickDateIntent();
		Intent intent = null;
		try {
			intent = Intent.parseUri(intentUri, 0);
		} catch (URISyntaxException e) {
		}
		return intent;
	}

	public void setDateIntent(Intent intent) {
		preferences.setClickDateIntent(intent.toUri(0));
	}

	/**
	 * filterEquals is checked first. The loops below can only reject, and a match still needs both
	 * intents to have no extras. A null one (no stored choice for the action) matches nothing.
	 */
	private boolean intentsEqual(Intent one, Intent two) {
		if (one != null && one.filterEquals(two)) {
			if (one.getExtras() != null && two.getExtras() != null) {
				if (one.getExtras().keySet().size() != two.getExtras().keySet().size())
					return false;
				for (String key : one.getExtras().keySet()) {
					if (!two.getExtras().containsKey(key))
						return false;

					if (!(one.getExtras().get(key).equals(two.getExtras().get(key))))
						return false;
				}
				for (String key : two.getExtras().keySet()) {
					if (!one.getExtras().containsKey(key))
						return false;

					if (!(two.getExtras().get(key).equals(one.getExtras().get(key))))
						return false;
				}
			}
			// only intents without any extras count as equal
			return one.getExtras() == null && two.getExtras() == null;
		}
		return false;
	}
}
