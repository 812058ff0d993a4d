package pro.caltalio.weather.helpers;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calculates approximate sunrise and sunset times for a day and a location on
 * earth, and tells whether the given date lies in daytime.
 */
public class SunriseCalculator {

	// point we compute sunrise or sunset for
	private double latitude;
	private double longitude; // of the place
	private Date date;
	private double timezoneOffset; // hours to add to get right time zone

	private double startLongitude = 0;
	private double endLongitude = 0; // longitude of the sun at the start and
										// end of the day
	private double startDeclination = 0;
	private double endDeclination = 0; // declination at the start and end of the day

	private double sinLatitude;
	private double cosLatitude;
	private double zenith;

	private double sunDeclination;
	private double sunLongitude; // sun's position

	private boolean hasRise = false;
	private boolean hasSet = false;
	private boolean polarDay = false;
	private boolean polarNight = false;
	private boolean daytime = false;

	private double riseHour, riseMinute;
	private double setHour, setMinute;
	private Date sunriseDate;
	private Date sunsetDate; // result of all the hard work

	private double previousSunLongitude;
	private double previousDeclination;

	private double longitudeSpan;
	private double declinationSpan;

	// variables used to compute the julian day number of the date
	private double julianDay;
	private double monthDistance;
	private double MM;
	private double K2;
	private int year;
	private int month;
	private int dayOfMonth; // date
	private boolean afterGregorianReform = false; // are we after the gregorian
													// calendar reform
	private int julianDayInt;

	private double hourAngleStep;

	// hour of the day, used as loop counter
	private double i;
	// interpolated positions and declinations (for calculating hour-angles)
	private double sunLongitudeI;
	private double sunDeclinationI;
	// siderealTime is set once before the loop; it only depends on the day
	private double siderealTime;
	private double t; // number of julian days since 2000-1-1
	private double hourAngleEnd;
	private double hourAngleStart;
	private double hourAngleMid; // hour angle at start, end and mid
	private double siderealStart;
	private double siderealEnd; // sidereal times for start and end
	private double midDeclination; // sun declination at mid of interval
	private double alt1;
	private double altMidpoint;
	private double alt2; // altitude at start, mid and end
	private double YY;
	private double BB;
	private double CC; // parabola alt1 + CC*x + BB*x^2 through the altitudes
	private double discr;
	private double hourFraction;

	private boolean riseCrossing = false;
	private boolean setCrossing = false;
	private int monthSign;
	private double dayFraction;
	private TimeZone timeZone;

	/**
	 * All results are computed here. timezoneOffset is in hours, latitude and longitude in
	 * degrees, and a null date means the current calendar day.
	 */
	SunriseCalculator(double latitude, double longitude, Date date,
			double timezoneOffset) {
		timeZone = TimeZone.getDefault();
		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date != null ? date : new Date();
		this.timezoneOffset = timezoneOffset;

		computeSunTimes();
	}

	private void computeSunTimes() {
		try {
			Calendar cal = Calendar.getInstance();
			if (date != null) {
				cal.setTime(date);
			}

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH) + 1;
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

			// convert timezone offset to day-fraction
			timezoneOffset = timezoneOffset / 24;
			// Hours become a day fraction with the sign flipped. For example, an offset of +2
			// gives -0.0833.
			timezoneOffset = -timezoneOffset;

			// longitude as a fraction of a full turn
			longitude = longitude / 360;

			afterGregorianReform = false;
			// The Gregorian correction below applies only from 1583 onward.
			if (year >= 1583) {
				// we are after the gregorian calendar reform
				afterGregorianReform = true;
			}

			// julian day-number of the date
			julianDay = 367 * year
					- Math.floor(7.0 * (year + Math.floor((9.0 + month) / 12.0)) / 4.0)
					+ Math.floor(275.0 * month / 9.0) + dayOfMonth + 1721027.0;

			if (afterGregorianReform) {
				// correction for the gregorian calendar
				if (month - 9.0 < 0) {
					monthSign = -1;
				} else {
					monthSign = 1;
				}
				monthDistance = Math.abs(month - 9.0);
				MM = -Math.floor((Math.floor(Math.floor(year + monthSign
						* Math.floor(monthDistance / 7.0)) / 100.0) + 1.0) * 0.75);

				julianDay = julianDay + MM + 2.0;
			}

			julianDayInt = (int) julianDay - 1;

			// number of julian days since 2000-01-01.
			t = julianDayInt - 2451545.0 + 0.5;

			K2 = 1 + t / 36525.0;

			// sidereal time as a day-fraction, converted to radians below
			siderealTime = (24110.5 + 8640184.813 * t / 36525.0 + 86636.6
					* timezoneOffset + 86400.0 * longitude)
					/ 86400.0;

			// Only the fractional turn is kept, so the radians land in [0, 2*PI).
			siderealTime = siderealTime
					- Math.floor(siderealTime);
			siderealTime = siderealTime * 2.0 * Math.PI;

			// The two passes give the sun's position at t and at t + 1, the start and end of the
			// day.
			t = t + timezoneOffset;

			// find position of the sun
			for (int i = 0; i <= 1; i++) {
				double EE = 0.779072 + 0.00273790931 * t;
				EE = EE - Math.floor(EE);
				EE = EE * 2.0 * Math.PI;

				double gg = 0.993126 + 0.0027377785 * t;
				gg = gg - Math.floor(gg);
				gg = gg * 2.0 * Math.PI;

				double qq = 0.39785 * Math.sin(EE) - 0.01 * Math.sin(EE - gg)
						+ 0.00333 * Math.sin(EE + gg) - 0.00021 * K2
						* Math.sin(EE);

				double rr = 1 - 0.03349 * Math.cos(gg) - 0.00014
						* Math.cos(2.0 * EE) + 0.00008 * Math.cos(EE);

				double T1 = -0.0001 - 0.04129 * Math.sin(2.0 * EE) + 0.03211
						* Math.sin(gg) - 0.00104 * Math.sin(2.0 * EE - gg)
						- 0.00035 * Math.sin(2.0 * EE + gg) - 0.00008 * K2
						* Math.sin(gg);

				// atan(x / sqrt(1 - x*x)) equals asin(x), so T1 must stay within [-1, 1] or the
				// result is NaN.
				T1 = T1 / Math.sqrt(rr - qq * qq);

				sunLongitude = EE + Math.atan((T1 / Math.sqrt(1 - T1 * T1)));
				T1 = qq / Math.sqrt(rr);

				sunDeclination = Math
						.atan(((T1 / Math.sqrt(1 - T1 * T1))));

				if (i == 0) {
					startLongitude = sunLongitude;
					startDeclination = sunDeclination;
				} else {
					endLongitude = sunLongitude;
					endDeclination = sunDeclination;
				}
				t = t + 1;
			}

			// make sure that endLongitude > startLongitude
			if (endLongitude < startLongitude) {
				// If the longitude wraps past 2*PI during the day, this keeps longitudeSpan
				// positive so the interpolation moves forward.
				endLongitude = endLongitude + 2.0 * Math.PI;
			}

			// zenith angle of 90.833 degrees in radians, which takes the
			// refraction correction into account
			zenith = 1.5853349194640092;

			// As an approximation we assume that the daily change in sun's
			// longitude and declination is linearly related to time.

			sinLatitude = Math.sin(latitude * Math.PI / 180.0);

			// same for cos
			cosLatitude = Math.cos(latitude * Math.PI / 180.0);

			// set up for the loop using start-values
			previousSunLongitude = startLongitude;

			previousDeclination = startDeclination;

			longitudeSpan = endLongitude - startLongitude;
			declinationSpan = endDeclination - startDeclination;
			// one sidereal hour in radians
			hourAngleStep = 0.26251616834300473;

			// 99 means "not found". These values stay when no crossing occurs in that direction.
			riseHour = 99;
			riseMinute = 99;
			setHour = 99;
			setMinute = 99;

			alt1 = 0;
			alt2 = 0;
			// The loop takes 24 one-hour steps. alt1 and alt2 are the altitude terms at the start
			// and end of the hour minus cos(zenith), so a positive value means the sun is above
			// the horizon.
			LOOP: for (i = 0; i < 24; i++) {
				// interpolate day-fraction.
				dayFraction = (i + 1.0) / 24.0;

				sunLongitudeI = startLongitude + dayFraction * longitudeSpan;

				// interpolate declination

				sunDeclinationI = startDeclination + dayFraction * declinationSpan;

				// interpolate sidereal time
				siderealStart = siderealTime + i * hourAngleStep;
				siderealEnd = siderealStart + hourAngleStep;

				// find hour-angle at start and end
				hourAngleStart = siderealStart - previousSunLongitude;
				hourAngleEnd = siderealEnd - sunLongitudeI;

				hourAngleMid = (hourAngleStart + hourAngleEnd) / 2.0;
				midDeclination = (previousDeclination + sunDeclinationI) / 2.0;

				// Only the first hour computes its starting altitude. Every later hour reuses the
				// previous end value, so the steps must run in order.
				if (i == 0) {

					alt1 = (sinLatitude * Math.sin(previousDeclination) + cosLatitude
							* Math.cos(previousDeclination)
							* Math.cos(hourAngleStart));
					alt1 -= Math.cos(zenith);
				} else {
					alt1 = alt2;
				}

				alt2 = (sinLatitude * Math.sin(sunDeclinationI) + cosLatitude
						* Math.cos(sunDeclinationI) * Math.cos(hourAngleEnd));
				alt2 -= Math.cos(zenith);

				// Zero counts as non-negative, so only a real sign change gets past this point.
				if ((alt1 >= 0) && (alt2 >= 0) || (alt1 < 0) && (alt2 < 0)) {
					// no sign change in this hour, so nothing happens
					previousSunLongitude = sunLongitudeI;
					previousDeclination = sunDeclinationI;
					continue LOOP;
				}
				// we need to find the time at which this occurs-
				altMidpoint = (sinLatitude * Math.sin(midDeclination) + cosLatitude
						* Math.cos(midDeclination) * Math.cos(hourAngleMid));

				altMidpoint -= Math.cos(zenith);

				// set up the parabola alt1 + CC*x + BB*x^2
				YY = 2.0 * alt2 - 4.0 * altMidpoint;
				BB = 2.0 * alt1 + YY;// 2.0*a1+y;
				CC = 4.0 * altMidpoint - 3.0 * alt1 - alt2;

				// compute zero crossing of the parabola
				discr = CC * CC - 4.0 * alt1 * BB;

				// Without a real root the hour is skipped, but the previous position still
				// advances.
				if (discr < 0) {
					previousSunLongitude = sunLongitudeI;
					previousDeclination = sunDeclinationI;
					continue LOOP;
				}

				discr = Math.sqrt(discr);
				riseCrossing = false;
				setCrossing = false;

				// Comparisons are strict, so an exact 0 at the start of the hour marks neither a
				// rise nor a set.
				if ((alt1 < 0) && (alt2 > 0)) {
					riseCrossing = true;
					hasRise = true;
				}
				if ((alt1 > 0) && (alt2 < 0)) {
					setCrossing = true;
					hasSet = true;
				}

				hourFraction = (discr - CC) / (2 * BB);

				// if hourFraction is outside the interval [0, 1], use the
				// other root
				if (hourFraction > 1 || hourFraction < 0) {
					hourFraction = (-discr - CC) / (BB * 2.0);
				}

				if (riseCrossing) {
					// Adding 1/120 hour rounds to the nearest minute. For example, i = 6 and x =
					// 0.4958 give 6.5041, which is 6:30; without the extra term the result would
					// be 6:29.
					riseHour = Math
							.floor((i + hourFraction + 1 / 120.0));

					riseMinute = Math
							.floor((i + hourFraction + 1 / 120.0 - riseHour) * 60.0);

				}
				if (setCrossing) {
					setHour = Math
							.floor((i + hourFraction + 1 / 120.0));

					setMinute = Math
							.floor((i + hourFraction + 1 / 120.0 - setHour) * 60.0);

				}

				previousSunLongitude = sunLongitudeI;
				previousDeclination = sunDeclinationI;

			}

			// With no crossing all day, the altitude at the end of the day decides between polar
			// night and polar day.
			if (!hasRise && !hasSet) {
				if (alt2 < 0) {
					polarNight = true;
				} else {
					polarDay = true;
				}
			}

			if (hasRise) {
				// When several crossings occur, the later hour overwrote the earlier one. The zone
				// offset is the device default zone's standard offset, not timezoneOffset; the
				// calendar adds that zone's daylight saving itself.
				cal.set(Calendar.HOUR_OF_DAY, (int) riseHour);
				cal.set(Calendar.MINUTE, (int) riseMinute);
				cal.set(Calendar.ZONE_OFFSET,
						timeZone.getRawOffset());
				sunriseDate = cal.getTime();
			}
			if (hasSet) {
				cal.set(Calendar.HOUR_OF_DAY, (int) setHour);
				cal.set(Calendar.MINUTE, (int) setMinute);
				cal.set(Calendar.ZONE_OFFSET,
						timeZone.getRawOffset());
				sunsetDate = cal.getTime();
			}

		}

		catch (Exception ee) {
			// Any failure ends the whole process.
			System.out.println("\nCannot parse date");
			System.out.println(ee);
			System.exit(1);
		}
	}

	/**
	 * Sunrise counts as daytime and sunset does not. When sunrise falls after sunset on the same
	 * day, every moment outside [sunset, sunrise) is daytime.
	 */
	public boolean isDaytime() {
		if (hasRise && hasSet) {
			if (sunriseDate.before(sunsetDate)) {
				if (date.after(sunriseDate) || date.equals(sunriseDate)) {
					if (date.before(sunsetDate)) {
						daytime = true;
					} else {
						// date is after sunset
						daytime = false;
					}
				} else {
					// date is before sunrise
					daytime = false;
				}
			} else {
				if (date.after(sunriseDate) || date.equals(sunriseDate)) {
					daytime = true;
				} else if (date.before(sunsetDate)) {
					daytime = true;
				} else {
					// between sunset and sunrise
					daytime = false;
				}
			}
		}
		else if (polarDay) {
			// Polar day
			daytime = true;
		} else if (polarNight) {
			// Polar night
			daytime = false;
		} else if (hasRise) {
			// Normal case - We have just sunrise
			if (date.before(sunriseDate)) {
				// We're pre-sunrise.
				daytime = false;
			} else {
				// We're after sunrise
				daytime = true;
			}
		} else if (hasSet) {
			// We have just sunset today
			if (date.before(sunsetDate)) {
				// We're before sunset
				daytime = true;
			} else {
				daytime = false;
			}
		}
		else {
			// no rise or set found
			daytime = false;
		}
		return daytime;
	}

}
