/*
 * Static helpers for home-screen widgets. They locate clock and calendar activities, turn codes
 * into localized names, map temperature and time digits to drawable ids, read theme metadata, and
 * add cities to WeatherStore. Lookups go through WeatherApp's context on each call, except the
 * PowerManager, which is fetched once and kept. The digit helpers take a numeric string and a
 * 1-based digit position.
 */
package pro.caltalio.weather.helpers;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.forecast.DailyForecast;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.themes.ThemeUtils;

@SuppressWarnings("deprecation")
public class WidgetUtils {
   
	/**
	 * Set lazily by isScreenOn on first use and reused afterwards.
	 */
	private static PowerManager powerManager;

	/**
	 * Each row holds a label, a package and an activity class. Only the package and activity
	 * columns are read.
	 */
	private static final String[][] calendarActivities = {
        {"Android 4 Cal","com.android.calendar","com.android.calendar.AllInOneActivity"},
        {"Froyo or greater","com.google.android.calendar","com.android.calendar.LaunchActivity"},
        {"Less than Froyo","com.android.calendar","com.android.calendar.LaunchActivity"},
    };
	
	private static final String[][] alarmClockActivities = {
        {"HTC Alarm Clock","com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl"},
        {"Standard Alarm Clock","com.android.deskclock", "com.android.deskclock.AlarmClock"},
        {"Froyo Nexus Alarm Clock", "com.google.android.deskclock", "com.android.deskclock.DeskClock"},
        {"Moto Blur Alarm Clock", "com.motorola.blur.alarmclock",  "com.motorola.blur.alarmclock.AlarmClock"},
        {"Samsung Galaxy S", "com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
        {"Android default Clock", "com.android.alarmclock","com.android.alarmclock.AlarmClock"}
    };
		
	public static ComponentName findAlarmClock() {
        ComponentName cn = new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock");
        PackageManager pm = WeatherApp.getContext().getPackageManager();
        
        // Every row that resolves overwrites cn, so the last installed entry in table order wins.
        // For example, if both the HTC clock and the Android default clock exist, the default
        // clock is returned. If none resolve, the deskclock default from above stays.
        for (int i=0; i < alarmClockActivities.length; i++) {
        	String pkg = alarmClockActivities[i][1];
        	String cls = alarmClockActivities[i][2];
        	ComponentName candidate = new ComponentName(pkg, cls);
        	try {
        		pm.getActivityInfo(candidate, PackageManager.GET_META_DATA);
        		cn = candidate;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        
        return cn;
    }
	
	public static ComponentName findCalendar() {
        ComponentName cn = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
        PackageManager pm = WeatherApp.getContext().getPackageManager();
        
        // Same last-match-wins scan as findAlarmClock, falling back to AllInOneActivity when no
        // row resolves.
        for (int i=0; i < calendarActivities.length; i++) {
        	String pkg = calendarActivities[i][1];
        	String cls = calendarActivities[i][2];
        	ComponentName candidate = new ComponentName(pkg, cls);
        	try {
        		pm.getActivityInfo(candidate, PackageManager.GET_META_DATA);
        		cn = candidate;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        
        return cn;
    }
	
	public static String getAndroidId() {
        // A null ANDROID_ID becomes "unknown", and the value is URI-encoded before it is returned.
        String androidId = Settings.Secure.getString(WeatherApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "unknown";
        }
        return Uri.encode(androidId);
    }

	public static String getCountryName(String code) {
		String result = code;
		Resources res = WeatherApp.getContext().getResources();
		String[] codes = res.getStringArray(R.array.country_codes);
		String[] names = res.getStringArray(R.array.country_names);
		
		// codes and names are parallel arrays matched by index. A miss returns codes.length, which
		// the bounds check rejects when both arrays are the same length, so the code itself is
		// returned.
		int index = indexOfIgnoreCase(code, codes);
		if (index >= 0 && index < names.length) {
			result = names[index];
		}
		
		return result;
	}
	
	public static String getMoonPhaseName(String name) {
		String result = name;
		Resources res = WeatherApp.getContext().getResources();
		String[] codes = res.getStringArray(R.array.moon_phases_values);
		String[] names = res.getStringArray(R.array.moon_phases_entries);
		
		// Uses the same parallel-array lookup as getCountryName, returning the input name when no
		// value matches.
		int index = indexOfIgnoreCase(name, codes);
		if (index >= 0 && index < names.length) {
			result = names[index];
		}
		
		return result;
	}
	
	// Returns vals.length when no entry matches
	public static int indexOfIgnoreCase(String val, String[] vals) {
		int index = 0;
		for (int i = 0; i < vals.length; i++) {
			if (val.equalsIgnoreCase(vals[i])) {
				break;
			}
			index++;
		}
		return index;
	}
	
	public static boolean isEmpty(String value) {
		if (value == null || value.length() == 0) {
			return true;
		};
		return false;
	}

	public static void addRecord(String cityName, float longitude, float latitude, String country, int gpsFlag) {
		// Delegates with an empty region.
		addRecord(cityName, longitude, latitude, country, "", gpsFlag);
	}
	
	public static void addRecord(String cityName, float longitude, float latitude, String country, String region, int gpsFlag) {
		WeatherStore store = new WeatherStore(WeatherApp.getContext());
		int weatherCount = store.getCitiesCount();
		DailyForecast newCityModel = new DailyForecast(cityName, latitude, longitude, country, region, gpsFlag);
		// The new city is passed position count+1, so with 3 stored cities it gets 4.
		store.replaceCity(newCityModel, weatherCount+1);
	}

	public static String getLanguage() {
		return WeatherApp.getContext().getResources().getConfiguration().locale.getLanguage();
	}

	public static boolean isWhiteIconsThemeActive() {
		return hasWhiteIcons(ThemeUtils.getActiveThemePackage(WeatherApp.getContext()));
	}
	
	public static boolean hasWhiteIcons(String packageName) {
		boolean result = false;
		
		PackageManager pm = WeatherApp.getContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            ApplicationInfo ai = pi.applicationInfo;
            if (ai.metaData!=null) {
            	// The first key takes priority. The second is read only when the first is absent,
            	// and a non-Boolean value under either key leaves the result false.
            	if (ai.metaData.containsKey("bz.weather.theme.icons.white")) {
	            	Object obj = ai.metaData.get("bz.weather.theme.icons.white");
	                if (obj instanceof Boolean) {
	                	result = ((Boolean) obj).booleanValue();
	                }
            	}
            	else if (ai.metaData.containsKey("theme.pack.weather.whiteicons")) {
	        		Object obj = ai.metaData.get("theme.pack.weather.whiteicons");
	        		if (obj instanceof Boolean) {
	        			result = (Boolean)obj;
	        		}
            	}
            }
        } catch (Exception e) {
		}
		
		return result;
	}
	
	public static int getTempDigitDrawable(String value, int digit) {
		int image = 0;
		
		// The empty placeholder maps to 0, meaning no drawable.
		if (!value.equals(CurrentWeather.EMPTY_VALUE)) {
			try {
				int iValue = Integer.valueOf(value);
				// A single-digit temperature has no second digit
				if (iValue < -9 || iValue > 9 || digit != 2) {
					// The sign is dropped and digit is a 1-based index into the magnitude. "-12"
					// with digit 2 gives "2", and "-5" with digit 1 gives "5". A position past the
					// last digit throws and is caught, leaving 0.
					String tmpValue = String.valueOf(Math.abs(iValue));
					String digitValue = tmpValue.substring(digit-1, digit);
					
					switch (Integer.valueOf(digitValue)) {
					case 0:
						image = R.drawable.widget_4x2_temp_zero;
						break;
					case 1:
						image = R.drawable.widget_4x2_temp_one;
						break;
					case 2:
						image = R.drawable.widget_4x2_temp_two;
						break;
					case 3:
						image = R.drawable.widget_4x2_temp_three;
						break;
					case 4:
						image = R.drawable.widget_4x2_temp_four;
						break;
					case 5:
						image = R.drawable.widget_4x2_temp_five;
						break;
					case 6:
						image = R.drawable.widget_4x2_temp_six;
						break;
					case 7:
						image = R.drawable.widget_4x2_temp_seven;
						break;
					case 8:
						image = R.drawable.widget_4x2_temp_eight;
						break;
					case 9:
						image = R.drawable.widget_4x2_temp_nine;
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		
		return image;
	}

	public static int getTimeDigitDrawable(String time, int digit) {
		int image = 0;
		// There is no validation: a non-digit character, such as the ":" in "09:45" at position 3,
		// throws NumberFormatException to the caller.
		String value = time.substring(digit-1, digit);
		switch (Integer.valueOf(value)) {
			case 0:
				image = R.drawable.widget_4x2_time_zero;
				break;
			case 1:
				image = R.drawable.widget_4x2_time_one;
				break;
			case 2:
				image = R.drawable.widget_4x2_time_two;
				break;
			case 3:
				image = R.drawable.widget_4x2_time_three;
				break;
			case 4:
				image = R.drawable.widget_4x2_time_four;
				break;
			case 5:
				image = R.drawable.widget_4x2_time_five;
				break;
			case 6:
				image = R.drawable.widget_4x2_time_six;
				break;
			case 7:
				image = R.drawable.widget_4x2_time_seven;
				break;
			case 8:
				image = R.drawable.widget_4x2_time_eight;
				break;
			case 9:
				image = R.drawable.widget_4x2_time_nine;
				break;		
		}
		return image;
	}

	public static String getForecastString(String weatherId) {
		String result = null;
		Resources res = WeatherApp.getContext().getResources();
		try {
			String pkg = WeatherApp.getContext().getPackageName();
			// Builds the resource name "forecast_" plus the id. An unknown id resolves to 0, and
			// getString(0) throws, which falls back to the no-data string.
			int resId = res.getIdentifier(pkg+":string/forecast_"+weatherId, "string", pkg);
			result = WeatherApp.getContext().getString(resId);
		} catch (Exception e) {
			result = res.getString(R.string.weather_no_data);
		}
		
		return result;
	}

	public static int getTempNotifIcon(String value) {
		// This icon stays in place for values outside both ranges below.
		int result = WeatherApp.getContext().getResources().getIdentifier("notif_temp_p0", "drawable", WeatherApp.getContext().getPackageName());
		if (!value.equals("-")) {
			int iValue = Integer.parseInt(value);
			// The range 0 to 150 maps to notif_temp_pN and -99 to -1 maps to notif_temp_nN, so
			// "-7" gives notif_temp_n7. A non-numeric string other than "-" throws
			// NumberFormatException.
			for (int i=0; i<151; i++) {
				if (iValue == i) {
					String iconName = "notif_temp_p"+String.valueOf(Math.abs(i));
					result = WeatherApp.getContext().getResources().getIdentifier(iconName, "drawable", WeatherApp.getContext().getPackageName());
					break;
				}
			}
			for (int i=-99; i<0; i++) {
				if (iValue == i) {
					String iconName = "notif_temp_n"+String.valueOf(Math.abs(i));
					result = WeatherApp.getContext().getResources().getIdentifier(iconName, "drawable", WeatherApp.getContext().getPackageName());
					break;
				}
			}
		}
		else {
			// "-" means no value, so no icon id is returned.
			result = 0;
		}
		return result;
	}

	public static boolean isScreenOn() {
		if (powerManager == null) {
			powerManager = (PowerManager) WeatherApp.getContext().getSystemService(WeatherApp.getContext().POWER_SERVICE);
		}
		return powerManager.isScreenOn();
	}

	public static int getFlipDigitDrawable(String value, int digit) {
		int image = 0;
		
		// Takes the character at the 1-based position. A non-digit throws NumberFormatException to
		// the caller, and the result is 0 only if the switch somehow matches no case.
		switch (Integer.valueOf(value.substring(digit-1, digit))) {
		case 0:
			image = R.drawable.flip_n0;
			break;
		case 1:
			image = R.drawable.flip_n1;
			break;
		case 2:
			image = R.drawable.flip_n2;
			break;
		case 3:
			image = R.drawable.flip_n3;
			break;
		case 4:
			image = R.drawable.flip_n4;
			break;
		case 5:
			image = R.drawable.flip_n5;
			break;
		case 6:
			image = R.drawable.flip_n6;
			break;
		case 7:
			image = R.drawable.flip_n7;
			break;
		case 8:
			image = R.drawable.flip_n8;
			break;
		case 9:
			image = R.drawable.flip_n9;
			break;		
		}
		
		return image;
	}
	
	public static boolean isNegative(String value) {
		if (value.equals(CurrentWeather.EMPTY_VALUE)) {
			return false;
		}
		else {
			// Any string other than the empty placeholder must parse as an integer, otherwise
			// NumberFormatException reaches the caller.
			if (Integer.valueOf(value) < 0) {
				return true;
			}
			else {
				return false;
			}
		}
	}
}
