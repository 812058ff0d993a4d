/*
 * Describes the zodiac sign for a day as a localized name with an optional symbol prefix.
 * getSignDescription turns the calendar into a fractional Julian day and samples the sign at the
 * start and at the end of that day through getSignIndex. It builds one label, or two joined by an
 * arrow when the sign changes during the day. The symbol, name and drawable arrays are parallel
 * and are indexed 0..11 in the same order.
 */
package pro.caltalio.weather.astro;

import android.content.Context;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;

import pro.caltalio.weather.R;

public class ZodiacSign {

	/**
	 * Same order as zodiacNameIds; used only as a text prefix for the name.
	 */
	private static final String[] zodiacSymbols = { "\u2648", "\u2649",	"\u264a", "\u264b", "\u264c", "\u264d", "\u264e", "\u264f", "\u2650", "\u2651",	"\u2652", "\u2653"	};

	private static final int[] zodiacNameIds = {
			R.string.zodiac_aries, R.string.zodiac_taurus, R.string.zodiac_gemini, R.string.zodiac_cancer,
			R.string.zodiac_leo, R.string.zodiac_virgo, R.string.zodiac_libra, R.string.zodiac_scorpio, R.string.zodiac_sagittarius,
			R.string.zodiac_capricorn, R.string.zodiac_aquarius, R.string.zodiac_pisces
	};
	private static final int[] zodiacDrawableIds = {
			R.drawable.zodiac_aries, R.drawable.zodiac_taurus, R.drawable.zodiac_gemini, R.drawable.zodiac_cancer,
			R.drawable.zodiac_leo, R.drawable.zodiac_virgo, R.drawable.zodiac_libra, R.drawable.zodiac_scorpio, R.drawable.zodiac_sagittarius,
			R.drawable.zodiac_capricorn, R.drawable.zodiac_aquarius, R.drawable.zodiac_pisces
	};


	public ZodiacSign() {
	}

	private double fractionalPart(double value) {
		// For -2.25 this gives -2.25 - (-3) = 0.75, so inputs before the reference days still map
		// into 0..1.
		double result = value - Math.floor(value);
		if (result < 0)
			result += 1.0D;
		return result;
	}

	private double toJulianDay(GregorianCalendar calendar) {
		return julianDay(calendar);
	}

	// Julian day number including the time of day
	private Double julianDay(Calendar calendar) {
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		double day = calendar.get(Calendar.DAY_OF_MONTH);
		// Time of day becomes a fraction of a day: 18:30:00 adds 0.75 + 0.0208.
		double hours = calendar.get(Calendar.HOUR_OF_DAY) / 24.0D;
		double minutes = calendar.get(Calendar.MINUTE) / 24.0D / 60.0D;
		double seconds = calendar.get(Calendar.SECOND) / 24.0D / 60.0D / 60.0D;
		// January and February count as months 13 and 14 of the previous year, so the month term
		// below runs through a single year.
		if (month <= 2) {
			year--;
			month += 12;
		}

		return 1720995.5D + Math.floor(365.243D * year) + Math.floor(30.6D * (month + 1.0D)) + day + hours + minutes + seconds;
	}

	private String getSymbolPrefix(Context context, int sign) {
		String result = "";
		// Symbols are prefixed only on API level 14 and above; below that the label is the name
		// alone.
		if (Build.VERSION.SDK_INT >= 14)
			result = zodiacSymbols[sign];
		return result;
	}

	// Maps the moon's approximate ecliptic longitude to a sign index 0..11
	private int getSignIndex(double julianDay) {
		// d1 and d2 are angles in radians taken from the fractional part of each cycle; d3 is a
		// value in degrees with three sine corrections added.
		double d1 = Math.PI * (2.0D * fractionalPart((julianDay - 2451550.1D) / 29.530588853D));

		double d2 = 2.0D * (Math.PI * fractionalPart((julianDay - 2451562.2D) / 27.55454988D));

		double d3 = 360.0D * fractionalPart((julianDay - 2451555.8D) / 27.3215822410000000D) + 6.3D * Math.sin(d2);

		d3 += 1.3D * Math.sin(2.0D * d1 - d2);

		d3 += 0.7D * Math.sin(2.0D * d1);

		// The corrections can push the longitude outside 0..360, hence the wrap; 30 degrees gives
		// index 1.
		int result = (int) Math.floor(d3 / 360.0D * 12.0D);
		// For example -6 degrees gives floor(-0.2) = -1, wrapped to 11, and 365 degrees gives 12,
		// wrapped to 0.
		if (result < 0)
			result += 12;
		if (result > 11)
			result -= 12;
		return result;
	}

	private String getSignLabel(Context context, int sign) {
		return getSymbolPrefix(context, sign) + context.getString(zodiacNameIds[sign]);
	}

	// Sign at the start and at the end of the day; both are shown when they differ
	public String getSignDescription(Context context, GregorianCalendar calendar) {
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		double now = toJulianDay(calendar);
		// At 15:00 the window runs from now - 15/24 to now + 9/24, midnight to midnight.
		double dayStart = now - (minute / 60.0D + hour) / 24.0D;
		double dayEnd = now + (24 - hour - minute / 60.0D) / 24.0D;

		int startSign = getSignIndex(dayStart);
		int endSign = getSignIndex(dayEnd);

		return startSign == endSign ? getSignLabel(context, startSign) : getSignLabel(context, startSign) + " → " + getSignLabel(context, endSign);
	}

}
