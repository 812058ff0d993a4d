/*
 * Configuration screen for one widget. It reads the widget id from the launching extras, works out
 * the widget's size from its provider's component name, and loads the theme and style stored for
 * that id. It then shows a ViewPager with one grid of layout choices per page. The result starts
 * as RESULT_CANCELED for that id; the OK control in WidgetLayoutAdapter replaces it with RESULT_OK
 * and finishes the activity.
 */
package pro.caltalio.weather.widgets.config;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import pro.caltalio.weather.R;
import pro.caltalio.weather.preferences.Preferences;

public class WidgetConfigActivity  extends FragmentActivity {
	private Context context;
	int widgetId;
	private ArrayList<WidgetLayoutAdapter> adapters = new ArrayList();
	private Preferences preferences;
	private ViewPager viewPager;
	private WidgetPagerAdapter pagerAdapter;
	private WidgetLayoutAdapter firstAdapter;
	private WidgetLayoutAdapter secondAdapter;

	int widgetSize = -1;
	int widgetStyle = -1;
	int widgetTheme = -1;

	int sizeLarge = 1;
	int sizeMedium = 2;
	int sizeSmall = 3;

	/**
	 * Only the provider's component name is checked. The first of "Large", "Medium" and "Small" it
	 * contains wins, and a name containing none of them counts as large.
	 */
	private int detectWidgetSize(int appWidgetId){
		// 1 means large;
		// 2 means medium;
		// 3 means small;
		
		int size = sizeLarge; 
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
		String provider = info.provider.toString();

		if(provider.contains("Large")){
			size = sizeLarge;
		}else if(provider.contains("Medium")){
			size= sizeMedium;
		}else if(provider.contains("Small")){
			size = sizeSmall;
		}
		
		return size;
	}

	private int[] firstPageLayoutIds() {
		return new int[]{
				0, 0, 0
		};
	}

	private String[] getPageTitles() {
		String[] titles = {
				"Weather and Clock",
				"Forecast"
			};
		String[] untitled = {
				""
			};

		// Only the large size gets two titles. WidgetPagerAdapter counts pages by titles, so other
		// sizes show just the first page.
		if(widgetSize != sizeLarge){
			return untitled;
		}else{
			return titles;
		}
	}

	private int[] secondPageLayoutIds() {
		return new int[]{
				0, 0, 0
		};
	}

	private void setupPager() {
		// The stored theme is passed as each adapter's selected layout. The last argument tells
		// the adapter which style its page stands for.
		firstAdapter = new WidgetLayoutAdapter(this.context, firstPageLayoutIds(), widgetTheme, widgetId, 0);
		secondAdapter = new WidgetLayoutAdapter(this.context, secondPageLayoutIds(), widgetTheme, widgetId, 1);
		this.adapters.add(firstAdapter);
		this.adapters.add(secondAdapter);
		pagerAdapter = new WidgetPagerAdapter(getSupportFragmentManager(), getPageTitles(), this.adapters);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
	}

	protected void onCreate(Bundle saveInstance){
		super.onCreate(saveInstance);
		setContentView(R.layout.widget_config);
		this.context = this;
		preferences = Preferences.getInstance();

		viewPager = ((ViewPager)findViewById(R.id.widget_config_pager));

		final Bundle localBundle = getIntent().getExtras();
		if (localBundle != null)
		{
			// 0 is used when the extra is absent.
			this.widgetId = localBundle.getInt("appWidgetId", 0);

			this.widgetSize = detectWidgetSize(widgetId);
			this.widgetTheme = preferences.getWidgetThemeById(widgetId);
			this.widgetStyle = preferences.getWidgetStyleById(widgetId);

			Intent resultValue = new Intent();
			resultValue.putExtra("appWidgetId", widgetId);
			// Set before any choice is made, so leaving by back or cancel reports the placement as
			// cancelled.
			setResult(RESULT_CANCELED, resultValue);
		}
		else {
			finish();
		}

		setupPager();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
