/*
 * Converts between date strings, timestamps and Date objects in a few fixed layouts, and decides
 * whether it is day at a forecast's location. Parse failures are swallowed: each method falls back
 * to the input string, the current time or a partly updated Date. formatWithPattern chains through
 * formatDateDotted and reparses its dotted output. Both isDaytime variants turn the device's UTC
 * offset into hours and pass it, with the model's coordinates, to SunriseCalculator.
 */
package pro.caltalio.weather.helpers;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pro.caltalio.weather.forecast.DailyForecast;

public class DateFormatter {
	
	public String formatTimestamp(long timestamp) {
		String result = "";
		// Pattern letter k counts hours 1 to 24, so a time just after midnight prints as
		// "24:05:00", not "00:05:00".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd k:mm:ss", Locale.getDefault());
		result = sdf.format(new Date(timestamp));
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public String formatTodayTime(String time) {
		String date = "";
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd k:mm:ss", Locale.getDefault());
		Date cur = new Date(System.currentTimeMillis());
		try {
			cur.setHours(Integer.parseInt(time.split(":")[0]));
			cur.setMinutes(Integer.parseInt(time.split(":")[1]));
			cur.setSeconds(0);
		} catch (Exception e) {
		}
		date = sdf.format(cur);
		return date;
	}
	
	public boolean isDaytime(DailyForecast model) {
		boolean result = true;
		
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        // getOffset includes daylight saving for the current instant. For example, 19800000 ms
        // divided by 3600000 gives 5.5 hours.
        double timeZoneOffset = tz.getOffset(calendar.getTimeInMillis());
        
        // offset in hours
        timeZoneOffset = timeZoneOffset / DateUtils.HOUR_IN_MILLIS;
        Date now = calendar.getTime();
        
        // With no model there are no coordinates, so it reports daytime.
        if (model!=null) {
        	SunriseCalculator sunriseCalculator = new SunriseCalculator(model.getLatitude(), model.getLongitude(), now, timeZoneOffset);
        	result = sunriseCalculator.isDaytime();
        }
		
		return result;
	}
	
	public Date parseDate(String value, String pattern) {
		// The pattern is parsed in the default locale. If parsing fails, the current time created
		// on the next line is returned.
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		Date result = new Date();
		try {
			result = df.parse(value);
		} catch (Exception e) {
		}
		return result;
	}
	
	public boolean isDaytime(DailyForecast model, Date now) {
		boolean result = true;
		
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance();
        // The offset is taken for the current instant, not for the given now, while the sun
        // position is computed at now.
        double timeZoneOffset = tz.getOffset(calendar.getTimeInMillis());
        
        // offset in hours
        timeZoneOffset = timeZoneOffset / DateUtils.HOUR_IN_MILLIS;
        
        if (model==null) {
        	result = true;
        }
        else {
        	SunriseCalculator sunriseCalculator = new SunriseCalculator(model.getLatitude(), model.getLongitude(), now, timeZoneOffset);
        	result = sunriseCalculator.isDaytime();
        }
        
		return result;
	}

	public String formatDateDotted(String date) {
		String result = date;
		
		SimpleDateFormat iSdf = null;
		
		// The length alone picks the layout: exactly "yyyy-MM-dd" is 10 characters, and anything
		// longer is parsed as date and time.
		if (date.length()>10) {
			iSdf = new SimpleDateFormat("yyyy-MM-dd k:mm:ss", Locale.getDefault());
		}
		else {
			iSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		}
		// On a parse failure, result still holds the input, so the caller gets back the string it
		// passed in.
		try {
			Date d = iSdf.parse(date);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			
			String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			// Pads to two digits, so day 5 becomes "05". The year on the later line is not padded.
			if (day.length()<2) {
				day = "0"+day;
			}
			
			String month = String.valueOf(cal.get(Calendar.MONTH)+1);
			if (month.length()<2) {
				month = "0"+month;
			}
			
			result = day+"."+month+"."+String.valueOf(cal.get(Calendar.YEAR));
			
			if (date.length()>10) {
				String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
				if (hour.length()<2) {
					hour = "0"+hour;
				}
				
				String minute = String.valueOf(cal.get(Calendar.MINUTE));
				if (minute.length()<2) {
					minute = "0"+minute;
				}
				
				String second = String.valueOf(cal.get(Calendar.SECOND));
				if (second.length()<2) {
					second = "0"+second;
				}
				
				result = result+" "+hour+":"+minute+":"+second;
			}
			
		} catch (ParseException e) {
		}
		
		return result;
	}

	public String formatWithPattern(String pattern, String date) {
		// The input is first rewritten as "dd.MM.yyyy[ k:mm:ss]" and then parsed back with the
		// matching dotted pattern. If that rewrite failed, the original string fails to parse here
		// and is returned unchanged.
		String result = formatDateDotted(date);
		try {
			SimpleDateFormat iSdf = null;
			// The original string's length, not the dotted one, picks the pattern. This works
			// because both forms agree on whether a time part is present.
			if (date.length()>10) {
				iSdf = new SimpleDateFormat("dd.MM.yyyy k:mm:ss", Locale.getDefault());
			}
			else {
				iSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
			}
			Date d = iSdf.parse(result);
			// Android DateFormat.format returns a CharSequence, and concatenating it with "" turns
			// it into a String.
			result = ""+ DateFormat.format(pattern, d);
			
		} catch (ParseException e) {
		}
		return result;
	}

}
