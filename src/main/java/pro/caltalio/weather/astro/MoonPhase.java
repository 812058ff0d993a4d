/*
 * Gives moon phase information in three ways: a percent illuminated value from the astronomy model
 * for today or for a given date, an eight-step phase index computed by integer arithmetic from the
 * date, and an approximate moon age in days. The index from getPhaseIndex selects a string and a
 * drawable resource through the two parallel arrays, which share the same order. The percent
 * methods return 0 whenever building the date or the model throws.
 */
package pro.caltalio.weather.astro;

import java.util.Calendar;

import pro.caltalio.weather.R;
import pro.caltalio.weather.model.astronomy.JulianDate;

public class MoonPhase {

    /**
     * Zero-based day of year at the start of each month, indexed by month 1..12 for a common year;
     * index 0 keeps month 0 usable, so 1 March gives 58 + 1 = 59.
     */
    private static final int[] cumulativeDays = { -1, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333 };
    double synodicMonth = 29.530587962962958D;

    private static final int[] moonPhaseStringIds = { R.string.moon_newmoon, R.string.moon_waxingcrescent,
            R.string.moon_firstquarter, R.string.moon_waxinggibbous, R.string.moon_full, R.string.moon_waninggibbous,
            R.string.moon_lastquarter, R.string.moon_waningcrescent };

    private static final int[] moonPhaseDrawableIds = { R.drawable.moon_newmoon, R.drawable.moon_waxingcrescent,
            R.drawable.moon_firstquarter, R.drawable.moon_waxinggibbous, R.drawable.moon_full, R.drawable.moon_waninggibbous,
            R.drawable.moon_lastquarter, R.drawable.moon_waningcrescent };

    public MoonPhase() {
    }

    public int getCurrentPhase() {
        // Stays 0 when any exception is thrown, so a failure reads as 0 percent.
        int result = 0;
        try {
            JulianDate julianDate = new JulianDate();
            result = new pro.caltalio.weather.model.astronomy.MoonPhase(julianDate).getPercentIlluminated();
        } catch (Exception e) {
        }
        return result;
    }

    // Phase index 0..7 from the day of year and the epact of the given year
    public int getPhaseIndex(int year, int month, int day) {
        if ((month < 0) || (month > 12)) {
            month = 0;
        }
        int dayOfYear = cumulativeDays[month] + day;
        if ((month > 2) && (isLeapYear(year)))
            dayOfYear++;
        int century = year / 100 + 1;
        int goldenNumber = year % 19 + 1;
        // For 10 March 2024: day of year 58 + 10 + 1 for the leap day = 69, century 21, golden
        // number 11, epact 139 % 30 = 19, phase 69 + 19 = 88, and (11 + 6 * 88) % 177 / 22 = 0,
        // the new moon index.
        int epact = (11 * goldenNumber + 20 + (5 + 8 * century) / 25 - 5 - (3 * century / 4 - 12)) % 30;
        if (epact <= 0)
            epact += 30;
        int phase = dayOfYear + (((epact == 25) && (goldenNumber > 11)) || (epact == 24) ? epact + 1 : epact);
        // % and / bind before &, so the mask applies last and keeps the result in 0..7.
        phase = (11 + 6 * phase) % 177 / 22 & 0x7;

        return phase;
    }

    // Approximate age of the moon in days
    public int getMoonAge(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // For 10 March 2024: 24 % 19 = 5, 5 * 11 = 55 and 55 % synodicMonth is about 25.47, plus 3
        // and 10 gives 38.47, minus 8.3 gives 30.17, rounded to 30 and wrapped to 0.47, returned
        // as 0.
        double age = (year % 100 % 19);
        if (age > 9.0D)
            age -= 19.0D;
        age = (age * 11.0D % synodicMonth + month + day);
        if (month < 3)
            age += 2.0D;
        age -= (year < 2000 ? 4.0D : 8.3D);
        age = Math.floor(age + 0.5D) % synodicMonth;
        if (age < 0.0D)
            age += synodicMonth;
        return (int) Math.round(age);
    }

    public boolean isLeapYear(int year) {
        // 2024 is a leap year, 1900 is not, 2000 is.
        return (year % 4 == 0) && ((year % 400 == 0) || (year % 100 != 0));
    }

    /**
     * phase must be 0..7 as returned by getPhaseIndex; any other value throws
     * ArrayIndexOutOfBoundsException, as it does in getPhaseDrawableId.
     */
    public int getPhaseStringId(int phase) {
        return moonPhaseStringIds[phase];
    }

    public int getPhaseForDate(int year, int month, int day) {
        int result = 0;
        try {
            JulianDate julianDate = new JulianDate(year, month, day);
            result = new pro.caltalio.weather.model.astronomy.MoonPhase(julianDate).getPercentIlluminated();
        } catch (Exception e) {
        }
        return result;
    }

    public int getPhaseDrawableId(int phase) {
        return moonPhaseDrawableIds[phase];
    }

}
