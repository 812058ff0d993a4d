package pro.caltalio.weather.astro;

import java.util.Calendar;

import pro.caltalio.weather.R;
import pro.caltalio.weather.model.astronomy.JulianDate;

public class MoonPhase {

    /**
     * Entries for months 1..12 plus the day give the zero-based day of the year, e.g. March 1: 58
     * + 1 = 59.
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

    /**
     * Any exception yields 0, the first entry of both phase tables.
     */
    public int getCurrentPhase() {
        int result = 0;
        try {
            JulianDate localJulianDate = new JulianDate();
            result = new pro.caltalio.weather.model.astronomy.MoonPhase(localJulianDate).getPercentIlluminated();
        } catch (Exception localException) {
        }
        return result;
    }

    // Phase index 0..7 from the day of year and the epact of the given year
    public int getPhaseIndex(int year, int month, int day) {
        // Out-of-range months become 0, which shares January's offset.
        if ((month < 0) || (month > 12)) {
            month = 0;
        }
        int i = cumulativeDays[month] + day;
        if ((month > 2) && (isLeapYear(year)))
            i++;
        int j = year / 100 + 1;
        int k = year % 19 + 1;
        int m = (11 * k + 20 + (5 + 8 * j) / 25 - 5 - (3 * j / 4 - 12)) % 30;
        // Moves the epact into 1..30.
        if (m <= 0)
            m += 30;
        int n = i + (((m == 25) && (k > 11)) || (m == 24) ? m + 1 : m);
        // Yields 0..8 and the mask turns 8 into 0, e.g. 176 / 22 = 8, then 0.
        n = (11 + 6 * n) % 177 / 22 & 0x7;

        return n;
    }

    // Approximate age of the moon in days
    public int getMoonAge(Calendar paramCalendar) {
        // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH.
        int year = paramCalendar.get(1);
        int month = paramCalendar.get(2) + 1;
        int day = paramCalendar.get(5);

        double i = (year % 100 % 19);
        if (i > 9.0D)
            i -= 19.0D;
        i = (i * 11.0D % synodicMonth + month + day);
        if (month < 3)
            i += 2.0D;
        // The offset depends only on whether the year precedes 2000.
        i -= (year < 2000 ? 4.0D : 8.3D);
        i = Math.floor(i + 0.5D) % synodicMonth;
        if (i < 0.0D)
            i += synodicMonth;
        return (int) Math.round(i);
    }

    public boolean isLeapYear(int year) {
        return (year % 4 == 0) && ((year % 400 == 0) || (year % 100 != 0));
    }

    public int getPhaseStringId(int paramInt) {
        // The index must be 0..7; both tables keep one phase order.
        return moonPhaseStringIds[paramInt];
    }

    public int getPhaseForDate(int year, int month, int day) {
        int result = 0;
        try {
            JulianDate localJulianDate = new JulianDate(year, month, day);
            result = new pro.caltalio.weather.model.astronomy.MoonPhase(localJulianDate).getPercentIlluminated();
        } catch (Exception localException) {
        }
        return result;
    }

    public int getPhaseDrawableId(int result) {
        return moonPhaseDrawableIds[result];
    }

}
