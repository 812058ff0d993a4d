/*
 * Builds one ViewPager page for each ForecastBundle in a shared list: instantiateItem inflates a
 * layout, picks a provider logo and link, and fills a "now" block from the first entry of the
 * bundle's current-weather list. It also fills seven forecast columns with icons from the bundle's
 * hourly list, then adds the page to the pager. Units, date and time patterns, text colour and
 * which detail rows show are read from the Preferences singleton each time a page is built.
 * Tapping a page toggles a bottom bar and four buttons when the hide-bottom-bar preference is on,
 * telling an optional listener on hide. setWeatherData swaps the list and makes every page
 * rebuild.
 */
package pro.caltalio.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.WeatherUpdateService;
import pro.caltalio.weather.views.SlideAnimations;

public class WeatherPagerAdapter extends PagerAdapter {

	/**
	 * One bundle per page; instantiateItem reads weatherData.get(position), so page index and list
	 * index must match.
	 */
	private List<ForecastBundle> weatherData;

	private Context context;

	/**
	 * Both fields are overwritten by every instantiateItem call, so they hold the data of
	 * whichever page was built last, not the page on screen.
	 */
	private List<CurrentWeather> currentConditions = null;
	private List<DailyForecast> hourlyForecasts = null;
	
	/** Preference Objects **/
	private Preferences preferences;

	/** Temperature Formats **/
	private TemperatureFormatter temperatureConverter;

	/** Wind Format **/
	private WindFormatter windFormatter;

	/** Date Formatter **/
	private DateFormatter dateFormatter;

	/**
	 * May be null; it is checked before each call.
	 */
	private BottomBarListener bottomBarListener = null;

	/**
	 * Reassigned from the container's context on every instantiateItem call.
	 */
	private LayoutInflater inflater;

	private int updateState = 0;// 0 - Ожидает обновления, 1 - получение данных

	/**
	 * Called from toggleBottomBar only after the bar has been set GONE; nothing is reported when
	 * the bar is shown again.
	 */
	public static interface BottomBarListener {
		public void onBottomBarHidden();
	}

	/**
	 * The list is kept by reference, so later edits to it are seen by getCount and
	 * instantiateItem. The formatters are created per adapter, while Preferences comes from a
	 * shared instance.
	 */
	public WeatherPagerAdapter(Context context, List<ForecastBundle> dataArray, BottomBarListener bottomBarListener) {
		this.context = context;

		weatherData = dataArray;
		this.bottomBarListener = bottomBarListener;

		preferences = Preferences.getInstance();
		temperatureConverter = new TemperatureFormatter();
		windFormatter = new WindFormatter();
		dateFormatter = new DateFormatter();
	}

	private void startViewAnimation(View view, Animation animation) {
		view.startAnimation(animation);
	}

	// It will hide all those widgets that have empty data.
	private void updateDetailVisibility(View viewRoot, CurrentWeather weather) {

		TextView listItemNowText3View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_3);
		TextView listItemNowText4View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_4);
		TextView listItemNowText5View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_5);
		TextView listItemNowText6View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_6);
		TextView listItemNowText7View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_7);
		TextView listItemNowText8View = (TextView) viewRoot.findViewById(R.id.listitem_weather_cycle_now_txt_8);

		boolean showFeelsLike = preferences.isShowMainFeel() && !weather.getFeelsLikeCelsius().equals(CurrentWeather.EMPTY_VALUE);
		boolean showWindInfo = preferences.isShowMainWind() && (!weather.getWindSpeed().equals(CurrentWeather.EMPTY_VALUE) || !weather.getWindDirection().equals(CurrentWeather.EMPTY_VALUE));
		boolean showHumidInfo = preferences.isShowMainHumid() && !weather.getHumidity().equals(CurrentWeather.EMPTY_VALUE);
		boolean showPressInfo = preferences.isShowMainPress() && !weather.getPressure().equals(CurrentWeather.EMPTY_VALUE);
		boolean showVisibility = preferences.isShowMainVisib() && !weather.getVisibilityMeters().equals(CurrentWeather.EMPTY_VALUE);
		// 7:00 / 19:00 is treated as a placeholder for missing sun times
		boolean showSunriseInfo = preferences.isShowMainSunrize() && !(weather.sunriseHour == 7 && weather.sunriseMinute == 00 && weather.sunsetHour == 19 && weather.sunsetMinute == 00);

		listItemNowText3View.setVisibility(showFeelsLike ? View.VISIBLE : View.GONE);
		listItemNowText4View.setVisibility(showWindInfo ? View.VISIBLE : View.GONE);
		listItemNowText5View.setVisibility(showHumidInfo ? View.VISIBLE : View.GONE);
		listItemNowText6View.setVisibility(showPressInfo ? View.VISIBLE : View.GONE);
		listItemNowText7View.setVisibility(showVisibility ? View.VISIBLE : View.GONE);
		listItemNowText8View.setVisibility(showSunriseInfo ? View.VISIBLE : View.GONE);
	}

	/**
	 * Every text view on a page gets the same colour from preferences, read again on each call.
	 */
	private void applyTextColor(TextView txt) {
		txt.setTextColor(preferences.getMainTextColor());
	}

	/**
	 * The click is handled on the page's root view, which is cast to FrameLayout; a root of
	 * another type would throw ClassCastException.
	 */
	private void setRootClickListener(View listItemRoot, final int position) {
		listItemRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				FrameLayout fl = (FrameLayout) view.getRootView();//root

				toggleBottomBar(fl);
			}
		});
	}

	/**
	 * Does nothing unless the hide-bottom-bar preference is set. isShown is true only when the bar
	 * and all its ancestors are visible, so it is the test that decides the direction of the
	 * toggle.
	 */
	private void toggleBottomBar(View rootView) {
		if (preferences.isHideBottomBar()) {
			FrameLayout bottomBar = (FrameLayout) rootView.findViewById(R.id.bottom_bar);

			if (bottomBar.isShown()) {

				// Hiding order: slide-out animation, bar set GONE, listener notified, then the
				// four buttons hidden.
				startViewAnimation(bottomBar, SlideAnimations.slideOutToBottom());
				bottomBar.setVisibility(View.GONE);

				if (bottomBarListener != null) bottomBarListener.onBottomBarHidden();

				rootView.findViewById(R.id.img_more).setVisibility(View.GONE);
				rootView.findViewById(R.id.img_refresh).setVisibility(View.GONE);
				rootView.findViewById(R.id.img_hourly).setVisibility(View.GONE);
				rootView.findViewById(R.id.img_daily).setVisibility(View.GONE);

			} else {
				// Showing order is the reverse: buttons made visible first, then the bar, then the
				// slide-in animation.
				rootView.findViewById(R.id.img_more).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.img_refresh).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.img_hourly).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.img_daily).setVisibility(View.VISIBLE);

				bottomBar.setVisibility(View.VISIBLE);

				startViewAnimation(bottomBar, SlideAnimations.slideInFromBottom());
			}
		}
	}

	// ViewPager related
    
    // Forces every page to be recreated on notifyDataSetChanged().
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

	/**
	 * Returns null, so the pager has no adapter state to restore and pages are always rebuilt from
	 * weatherData.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		ImageView weatherImg1 = null,
		weatherImg2 = null,
		weatherImg3 = null,
		weatherImg4 = null,
		weatherImg5 = null,
		weatherImg6 = null,
		weatherImg7 = null;

		TextView listItemNowText1 = null,
		skTemperatureText = null,
		listItemNowText3 = null,
		listItemNowText4 = null,
		listItemNowText5 = null,
		listItemNowText6 = null,
		listItemNowText7 = null,
		listItemNowText8 = null,
		listItemNextText1 = null,
		listItemNextText2 = null,
		listItemNextText3 = null,
		listItemNextText4 = null,
		listItemNextText5 = null,
		listItemNextText6 = null,
		listItemNextText7 = null;

		ImageView providerImg = null;
		String provider = "";

		// Taken from the container's context rather than the constructor's context, on every call.
		inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with a null parent, so the root's layout parameters from XML are not applied;
		// the view is attached by the addView call at the end.
		View rootView = inflater.inflate(R.layout.act_weather_main_listitem, null);

		LinearLayout itemLayout = (LinearLayout) rootView.findViewById(R.id.main_item_linear_layout);
		itemLayout.setBackgroundColor(Color.TRANSPARENT);

		setRootClickListener(itemLayout, position);

		// Android versions 4.4+ enables transparent UI methods. Values 
		// differ between devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// getIdentifier returns 0 when the framework has no such dimension, which leaves top
			// at 0 and the page with no extra top padding.
			int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			int top = 0;

			if (id > 0) {
				top = context.getResources().getDimensionPixelSize(id);
			}

			// Pushes the page content below the status bar height so it is not drawn under it on
			// 4.4 and newer.
			itemLayout.setPadding(0, top, 0, 0);
		}

		listItemNowText1 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_1); // Humidity
		skTemperatureText = (TextView) rootView.findViewById(R.id.weather_cycle_sk_temperature_text); // Temperature
		listItemNowText3 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_3); // Feel temperature
		listItemNowText4 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_4); // Wind
		// Row 5 receives the humidity text further down, and row 1 receives the condition text.
		listItemNowText5 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_5);
		listItemNowText6 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_6); // Pressure
		listItemNowText7 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_7); // Visibility
		listItemNowText8 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_now_txt_8); // Sunset/Sunrise

		listItemNextText1 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_1);
		listItemNextText2 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_2);
		listItemNextText3 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_3);
		listItemNextText4 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_4);
		listItemNextText5 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_5);
		listItemNextText6 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_6);
		listItemNextText7 = (TextView) rootView.findViewById(R.id.listitem_weather_cycle_next_txt_7);

		// Weather Icon UI

		providerImg = (ImageView) rootView.findViewById(R.id.weather_provider_logo);

		weatherImg1 = (ImageView) rootView.findViewById(R.id.weather_img_1);
		weatherImg2 = (ImageView) rootView.findViewById(R.id.weather_img_2);
		weatherImg3 = (ImageView) rootView.findViewById(R.id.weather_img_3);
		weatherImg4 = (ImageView) rootView.findViewById(R.id.weather_img_4);
		weatherImg5 = (ImageView) rootView.findViewById(R.id.weather_img_5);
		weatherImg6 = (ImageView) rootView.findViewById(R.id.weather_img_6);
		weatherImg7 = (ImageView) rootView.findViewById(R.id.weather_img_7);


		boolean shouldSetWunderground = preferences.isWunder();
		boolean shouldSetAccuweather = preferences.isAccuweather();
		boolean shouldSetForeca = preferences.isForeca();
		boolean shouldSetMSN = preferences.isMSN();

		// The checks run in a fixed order, so if several provider flags are true the first one
		// picks the logo and link. With none true the logo keeps its layout image and provider
		// stays empty.
		if (shouldSetWunderground) {
			providerImg.setImageResource(R.drawable.logo_wunderground);
			provider = "http://www.wunderground.com/";
		} else if (shouldSetAccuweather) {
			providerImg.setImageResource(R.drawable.logo_accuweather);
			provider = "http://www.accuweather.com/";
		} else if (shouldSetForeca) {
			providerImg.setImageResource(R.drawable.logo_foreca);
			provider = "http://www.foreca.com/";
		} else if (shouldSetMSN) {
			providerImg.setImageResource(R.drawable.logo_msn);
			provider = "http://local.msn.com/";
		}

		// A final copy is needed because the anonymous click listener below captures it.
		final String providerUrl = provider;
		providerImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without an enabled provider there is no link to open.
				if (providerUrl.isEmpty()) return;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(providerUrl));
				context.startActivity(i);
			}});




		// All fifteen text views, current and forecast, are coloured before any text is set.
		applyTextColor(listItemNowText1);
		applyTextColor(skTemperatureText);
		applyTextColor(listItemNowText3);
		applyTextColor(listItemNowText4);
		applyTextColor(listItemNowText5);
		applyTextColor(listItemNowText6);
		applyTextColor(listItemNowText7);
		applyTextColor(listItemNowText8);
		applyTextColor(listItemNextText1);
		applyTextColor(listItemNextText2);
		applyTextColor(listItemNextText3);
		applyTextColor(listItemNextText4);
		applyTextColor(listItemNextText5);
		applyTextColor(listItemNextText6);
		applyTextColor(listItemNextText7);

		// Set data
		if (preferences.getMainTextColor() != Color.WHITE) {
		}

		// With an empty list nothing is filled and the page keeps the layout's default texts and
		// icons, but it is still added to the pager.
		if (weatherData.size() > 0) { //check if we have data for this page
			// Element 0 of getWeather() drives the "now" block. getHourly() feeds the seven forecast
			// columns and icons.
			currentConditions = weatherData.get(position).getWeather();
			hourlyForecasts = weatherData.get(position).getHourly();
			String time = null;
			String pressUnits = null;

			//Check if currentConditions is in the pool by checking 0 element
			if (currentConditions.size() > 0) {
				//check if data is old/missing
				if (currentConditions.get(0).temperatureCelsius.equals(CurrentWeather.EMPTY_VALUE)) {
					if (updateState == 0) {
						Intent intent = new Intent(context, WeatherUpdateService.class); 
						intent.setAction("pro.caltalio.weather.action.FORCE_UPDATE");
						context.startService(intent);
						updateState = 1;
					} else {
						updateState = 0;
					}
				}
				updateState = 1;

				String windSpeed = null;
				String windUnits = null;
				String[] wind = null;
				// The formatter returns a two-element array: index 0 is the speed, index 1 is its
				// unit text.
				wind = windFormatter.getWindSpeedWithUnits(currentConditions.get(0));
				windSpeed = wind[0];
				windUnits = wind[1];

				String pressure = currentConditions.get(0).getPressureMmHg();
				// mmHg is the default, so any preference value other than the two handled keys
				// shows mmHg.
				String pressurePref = preferences.getPressureUnits();
				pressUnits = context.getResources().getString(R.string.pressure_units_mmhg);

				if (pressurePref.equals("pressure_units_mb")) {
					pressure = currentConditions.get(0).getPressureHpa();
					pressUnits = context.getResources().getString(R.string.pressure_units_mb);
				} else if (pressurePref.equals("pressure_units_mmhg")) {
					pressure = currentConditions.get(0).getPressureMmHg();
					pressUnits = context.getResources().getString(R.string.pressure_units_mmhg);
				}

				String visibility = currentConditions.get(0).getVisibilityMeters();
				// Meters is the default; an unknown preference value keeps the meter reading and
				// unit.
				String visibilityPref = preferences.getVisibilityUnits();
				String visibilityUnits = context.getResources().getString(R.string.visibility_units_m);

				if (visibilityPref.equals("visibility_units_m")) {
					visibility = currentConditions.get(0).getVisibilityMeters();
					visibilityUnits = context.getResources().getString(R.string.visibility_units_m);
				} else if (visibilityPref.equals("visibility_units_km")) {
					visibility = currentConditions.get(0).getVisibilityKm();
					visibilityUnits = context.getResources().getString(R.string.visibility_units_km);
				} else if (visibilityPref.equals("visibility_units_mi")) {
					visibility = currentConditions.get(0).getVisibilityMiles();
					visibilityUnits = context.getResources().getString(R.string.visibility_units_mi);
				}

				String rawSunriseTime = currentConditions.get(0).formatSunriseTime();
				String rawSunsetTime = currentConditions.get(0).formatSunsetTime();

				String curTemperature = null;
				try {
					// If toTemperatureInfo or the integer check below throws, the catch shows
					// "-/-" and row 1 keeps its layout text, because the condition text is set
					// only after the check passes.
					curTemperature = temperatureConverter.toTemperatureInfo(currentConditions.get(0)).current;

					skTemperatureText.setText(curTemperature +"°");
					// The result is discarded; Integer.valueOf throws NumberFormatException when
					// the text is not a whole number. For example, "12.5" sends control to the
					// catch, which replaces the just-set "12.5°" with "-/-".
					Math.abs(Integer.valueOf(curTemperature));

					listItemNowText1.setText(currentConditions.get(0).getCondition());
				} catch (Exception e) {
					skTemperatureText.setText("-/-");
				}

				// Each row is a localized label followed by the value and unit, e.g. the pressure
				// row is the pressure label plus the number plus the chosen unit text.
				listItemNowText3.setText(context.getResources().getString(R.string.weather_feel) +  temperatureConverter.toTemperatureInfo(currentConditions.get(0)).feelsLike + "°");
				listItemNowText4.setText(context.getResources().getString(R.string.weather_wind) +  windFormatter.translateWindDirection(currentConditions.get(0).getWindDirection()) + ", " + windSpeed + windUnits );
				listItemNowText5.setText(context.getResources().getString(R.string.weather_humidity) + currentConditions.get(0).getHumidity() +"%" );
				listItemNowText6.setText(context.getResources().getString(R.string.weather_pressure)  + pressure + pressUnits);
				listItemNowText7.setText(context.getResources().getString(R.string.weather_visibility) + visibility + visibilityUnits);
				listItemNowText8.setText(context.getResources().getString(R.string.weather_sunrize) + rawSunriseTime +" | " + context.getResources().getString(R.string.weather_sunset) + rawSunsetTime);

				// Runs after all texts are set and only changes visibility of rows 3 to 8; row 1
				// and the large temperature always stay visible.
				updateDetailVisibility(rootView, currentConditions.get(0));

				List<String> values = new ArrayList<String>();

				for (int i = 0; i < currentConditions.size(); i++) {

					values.add(currentConditions.get(i).getCondition());
				}

				String dateFormat = null;

				// For 5 March the "d/M" pattern gives day first and "M/d" month first; any value
				// other than the mdy key falls back to day first.
				String dateF = preferences.getDateFormat();

				if (dateF.equals("date_format_dmy")) {
					dateFormat = "d/M";
				} else if (dateF.equals("date_format_mdy")) {
					dateFormat = "M/d";
				} else {
					dateFormat = "d/M";
				}

				boolean isWunderground = preferences.isWunder();

				// The 12-hour preference picks an am/pm pattern; otherwise "k:mm" is used.
				if (preferences.getTimeFormat12h()) {
					time = "h:mm a";
				} else {
					time = "k:mm";
				}

				// Seven forecast columns; with Wunderground every second entry is used.
				int[] ind = new int[]{
						isWunderground ? 1 : 0,
						isWunderground ? 3 : 1,
						isWunderground ? 5 : 2,
						isWunderground ? 7 : 3,
						isWunderground ? 9 : 4,
						isWunderground ? 11 : 5,
						isWunderground ? 13 : 6
					};
				
				// Each column gets three lines: date, time and temperature with a degree sign.
				// Columns are filled in order, so an out-of-range index stops at that column. For
				// example, with Wunderground and 10 hourly entries, columns 1 to 5 use entries 1,
				// 3, 5, 7 and 9, index 11 throws, and columns 6 and 7 keep their layout text.
				try {
					listItemNextText1.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[0]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[0]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[0]))+  "°" );
					listItemNextText2.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[1]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[1]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[1])) + "°" );
					listItemNextText3.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[2]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[2]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[2])) + "°" );
					listItemNextText4.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[3]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[3]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[3])) + "°" );
					listItemNextText5.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[4]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[4]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[4])) + "°" );
					listItemNextText6.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[5]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[5]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[5])) + "°" );
					listItemNextText7.setText(	dateFormatter.formatWithPattern(dateFormat, hourlyForecasts.get(ind[6]).getDate()) +"\n" +
												dateFormatter.formatWithPattern(time, hourlyForecasts.get(ind[6]).getDate()) +"\n" +
												temperatureConverter.formatTemperature(hourlyForecasts.get(ind[6])) + "°" );
				} 
				catch (Exception e) {

				}

				// Icons are made visible before any image is set, so a failure in the block below
				// leaves them visible.
				weatherImg1.setVisibility(View.VISIBLE);
				weatherImg2.setVisibility(View.VISIBLE);
				weatherImg3.setVisibility(View.VISIBLE);
				weatherImg4.setVisibility(View.VISIBLE);
				weatherImg5.setVisibility(View.VISIBLE);
				weatherImg6.setVisibility(View.VISIBLE);
				weatherImg7.setVisibility(View.VISIBLE);

				try {
				        // The icon lookup gets the condition icon, the bundle's city, the HOURLY
				        // type and the parsed date; a failure on one column skips that column and
				        // all later ones.
				        WeatherIcons weatherIcons = new WeatherIcons();
					// Each entry's getDate() string is parsed as a "yyyy-MM-dd k:mm:ss" timestamp
					// for the icon lookup. The icons were already made visible above, so an index
					// or parse failure leaves the remaining icons visible with no image.
					weatherImg1.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[0]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[0]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg2.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[1]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[1]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg3.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[2]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[2]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg4.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[3]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[3]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg5.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[4]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[4]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg6.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[5]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[5]).getDate(), "yyyy-MM-dd k:mm:ss")));

					weatherImg7.setImageURI(weatherIcons.getIconUri(hourlyForecasts.get(ind[6]).getConditionIcon(),
					                                                weatherData.get(position).getCity(),
					                                                WeatherIcons.ForecastType.HOURLY,
					                                                dateFormatter.parseDate(hourlyForecasts.get(ind[6]).getDate(), "yyyy-MM-dd k:mm:ss")));

				} catch(Exception e) {
					
				}
			} else {
				// Reached when the bundle has no current-weather entries: the whole icon row is
				// hidden while the texts keep their layout defaults.
				weatherImg1.setVisibility(View.GONE);
				weatherImg2.setVisibility(View.GONE);
				weatherImg3.setVisibility(View.GONE);
				weatherImg4.setVisibility(View.GONE);
				weatherImg5.setVisibility(View.GONE);
				weatherImg6.setVisibility(View.GONE);
				weatherImg7.setVisibility(View.GONE);
			}

		}  
		
		((ViewPager) container).addView(rootView, 0);
		// The inflated root is both added to the pager and returned as the page key, which
		// isViewFromObject compares by identity.
		return rootView;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// Removes exactly the view that instantiateItem returned, since that view is the page key.
		ViewPager vPager = (ViewPager) container;
		View view = (View) object;
		vPager.removeView(view);
	}

	// Data changed
	public void setWeatherData(List<ForecastBundle> weatherData) {
		// Only the reference is swapped; notifyDataSetChanged then makes the pager rebuild every
		// page from the new list.
		this.weatherData = weatherData;
		notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page's view itself as its key.
		return view == object;
	}

    /**
     * Returns the adapter's own list, not a copy, so changes through it reach the adapter but the
     * pager is not told until notifyDataSetChanged runs.
     */
    public List<ForecastBundle> getWeatherData() {
        return this.weatherData;
    }

	@Override
	public int getCount() {
		// One page per bundle; an empty list gives zero pages, so instantiateItem is not asked for
		// any page.
		return weatherData.size();
	}
}
