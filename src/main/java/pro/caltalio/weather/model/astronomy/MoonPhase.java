/*
 * Estimates how much of the Moon's disc is lit for a given Julian day. The constructor converts
 * the Julian day into Julian centuries from the J2000.0 epoch, day 2451545. It feeds that value to
 * moonElongation, which combines the three mean-angle polynomials with periodic sine terms into a
 * phase angle in degrees. getPercentIlluminated maps that angle through illuminatedFraction to a
 * rounded percentage.
 */
package pro.caltalio.weather.model.astronomy;

public class MoonPhase {
    //Julian centuries
    private double julianCenturies;
    private double elongation;

    public MoonPhase() throws Exception {
        this(new JulianDate());
    }

    public MoonPhase(JulianDate date) {
        julianCenturies = (date.getJulianDay() - 2451545) / 36525;
        elongation = moonElongation(julianCenturies);
    }

    public static double illuminatedFraction(double elongation) {
        // A phase angle of 0° gives 1 (fully lit) and 180° gives 0. At 90° the result is 0.5,
        // which toPercent turns into 50.
        return .5 * (1 + cosDeg(elongation));
    }
    
    public static int toPercent(double elongation) {
        return (int) Math.round(100 * illuminatedFraction(elongation));
    }

    public static double moonElongation(double julianCenturies) {
        double meanElongation = meanMoonElongation(julianCenturies);
        double sunMeanAnomaly = sunMeanAnomaly(julianCenturies);
        double moonMeanAnomaly = moonMeanAnomaly(julianCenturies);

        // The angle is returned in degrees without reduction to 0..360; sinDeg and cosDeg give the
        // same result for any added multiple of 360.
        return 180 - meanElongation - 6.289 * sinDeg(moonMeanAnomaly)
                + 2.1 * sinDeg(sunMeanAnomaly) - 1.274 * sinDeg(
                        2 * meanElongation - moonMeanAnomaly) - 0.658
                * sinDeg(2 * meanElongation) - 0.214 * sinDeg(2
                        * moonMeanAnomaly) - 0.11 * sinDeg(meanElongation);
    }

    public static double meanMoonElongation(double julianCenturies) {
        // A polynomial in T, written in nested form, giving degrees; at T = 0 it equals
        // 297.8501921.
        return 297.8501921 + (445267.1114034 + (-.0018819
                + (1.8319447192361523e-06 - julianCenturies / 113065000)
                * julianCenturies) * julianCenturies) * julianCenturies;
    }

    public static double sunMeanAnomaly(double julianCenturies) {
        return 357.5291092 + (35999.0502909 + (-.0001536
                + julianCenturies / 24490000) * julianCenturies) * julianCenturies;
    }

    public static double moonMeanAnomaly(double julianCenturies) {
        return 134.9633964 + (477198.8675055 + (.0087414
                + (1.4347408140719379e-05 - julianCenturies / 14712000)
                * julianCenturies) * julianCenturies) * julianCenturies;
    }
    
    private static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
    
    private static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
    
    public int getPercentIlluminated() {
        return toPercent(elongation);
    }
}
