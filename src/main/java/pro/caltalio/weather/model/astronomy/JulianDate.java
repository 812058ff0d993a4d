/*
 * Converts a calendar date and time of day, taken as UTC, into a Julian day number for the
 * astronomy code. The no-argument constructor reads the current UTC clock into the fields, folds
 * the time into a fractional day with computeDayFraction, then computes and validates. The other
 * constructor works the other way: it splits a given fractional day into day, hour, minute and
 * second before computing. computeJulianDay reads those fields, including day through isGregorian,
 * so the reading or splitting must run first.
 */
package pro.caltalio.weather.model.astronomy;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;

public class JulianDate {
    private int year, month, day;
    private int hour, minute, second;
    private double dayFraction;
    private double julianDay;

    private static SimpleTimeZone utcZone = new SimpleTimeZone(0, "Z");
    private double secondsPerDay = 60.0 * 60 * 24; // seconds in a minute * 60
                                                    // minutes in an hour * 24
                                                    // hours in a day
    private static final double monthFactor = 30.6001;

    public JulianDate() throws Exception {
        GregorianCalendar calendar = new GregorianCalendar(utcZone);
        calendar.setTime(new Date());

        year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11; adding 1 gives the 1-to-12 range the formula expects.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        computeDayFraction();

        computeJulianDay();
        validate();
    }

    public JulianDate(int year, int month, double dayFraction) throws Exception {
        this.year = year;
        this.month = month;
        this.dayFraction = dayFraction;
        splitDayFraction();
        computeJulianDay();
    }

    /**
     * Negative input raises an exception instead of being floored.
     */
    private int floorChecked(double x) throws Exception {
        if (x < 0) {
            throw new Exception("Hey, this is negative: " + x);
        }
        return (int) Math.floor(x);
    }

    private void computeDayFraction() {
        double seconds = second + (minute + (hour * 60)) * 60;

        // E.g. day 1 at 12:00:00 gives 1 + 43200 / 86400 = 1.5.
        dayFraction = day + seconds / secondsPerDay;
    }

    private void validate() throws Exception {

        // Only the no-argument constructor runs this check. Its bounds are per field, not per
        // month, so day 31 passes for any month.
        if (month < 1 || month > 12 || day < 1 || day > 31 || dayFraction < 0
                || dayFraction >= 32 || hour < 0 || hour > 23 || minute < 0
                || minute > 59 || second < 0 || second > 59) {
            throw new Exception();
        }
    }

    private void splitDayFraction() {
        // Works in whole seconds: dayFraction 1.5 gives 129600 s, so second 0, minute 0, hour 36 %
        // 24 = 12 and day 1.
        int us = (int) Math.round(secondsPerDay * dayFraction);

        second = us % 60;
        minute = ((us - second) / 60) % 60;
        hour = ((us - second - 60 * minute) / (60 * 60)) % 24;
        day = (us - second - 60 * minute - 60 * 60 * hour) / (60 * 60 * 24);
    }

    private void computeJulianDay() throws Exception {
        int calendarTypeCorrection = 0;
        int y = year;
        int m = month;

        // January and February are counted as months 13 and 14 of the previous year, which puts
        // any leap day at the end of the counted year.
        switch (m) {
        case 1:
        case 2:
            y = y - 1;
            m = m + 12;
            break;
        }

        if (isGregorian()) {
            int a = floorChecked(y / 100.0);
            calendarTypeCorrection = 2 - a + floorChecked(a / 4.0);
        }
        y = y + 4716;

        // Traced with year 2000, month 1 and dayFraction 1.5: y becomes 1999 + 4716 = 6715 and m
        // becomes 13. The correction is 2 − 19 + 4 = −13. The sum is 2452653 + 428 + 1.5 − 13 −
        // 1524.5 = 2451545.0.
        double dayKey = Math.floor(365.25 * y) + Math.floor(monthFactor * (m + 1))
                + dayFraction + calendarTypeCorrection - 1524.5;

        julianDay = dayKey;
    }

    public double getJulianDay() {
        return julianDay;
    }

    /**
     * Whether the date lies after 4 October 1582, the last day of the
     * Julian calendar.
     */
    public boolean isGregorian() {
        if (year > 1582) {
            return true;
        }

        if (year < 1582) {
            return false;
        }

        if (month > 10) {
            return true;
        }

        if (month < 10) {
            return false;
        }

        if (day <= 4) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return year + "-" + month + "-" + dayFraction + "(" + day + ")--"
                + hour + ":" + minute + ":" + second + "--" + julianDay;
    }
}
