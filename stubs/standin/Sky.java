package standin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

/**
 * Weather model of the stand-in: every value is computed from the coordinates and the time, so
 * the same place and moment always give the same weather. Latitude sets the climate (mean and
 * seasonal swing), the sun's position gives the daily cycle, day length and UV, and a hash of
 * place and day gives clouds, precipitation, wind and pressure.
 */
final class Sky {
    static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static final double SYNODIC = 29.530588853;

    /** Weather at one moment. cloud 0..4, precip 0 none .. 3 heavy, 4 thunder; ptype 0 rain, 1 sleet, 2 snow. */
    static final class Sample {
        int temp, feels, dewPoint, humidity, pressure, windDeg, visibility, uv, cloud, precip, ptype;
        double windMs, precipMm;
        boolean day;
    }

    /** Weather of one calendar day (device zone). */
    static final class Day {
        int min, max, feelsMax, humidity, windDeg, uvMax, cloud, precip, ptype, precipChance;
        double windMs, precipMm;
        long sunrise, sunset;
    }

    final double lat, lon;
    private final long place;

    Sky(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.place = Math.round(lat * 10) * 4001 + Math.round(lon * 10); // 0.1 degree cells
    }

    /** Deterministic pseudo-random number in [0,1) for this place, a key and a salt. */
    private double rnd(long key, int salt) {
        long z = place * 0x9E3779B97F4A7C15L + key * 0xBF58476D1CE4E5B9L + salt * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) * 0x1.0p-53;
    }

    /** Day index and hour of the place's mean solar time. */
    private long solarDay(long t) { return (long) Math.floor(t / (double) DAY + lon / 360); }
    private double solarHour(long t) { return ((t / (double) HOUR + lon / 15) % 24 + 24) % 24; }

    private static double declination(long epochDay) {
        int doy = LocalDate.ofEpochDay(epochDay).getDayOfYear();
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + doy) / 365.0);
    }

    private double elevation(long t) {
        double d = declination(solarDay(t)), la = Math.toRadians(lat);
        double ha = Math.toRadians((solarHour(t) - 12) * 15);
        return Math.asin(Math.sin(la) * Math.sin(d) + Math.cos(la) * Math.cos(d) * Math.cos(ha));
    }

    /** Mean temperature of a solar day: colder towards the poles, seasonal swing grows with latitude. */
    private double baseTemp(long sd) {
        int doy = LocalDate.ofEpochDay(sd).getDayOfYear();
        double season = Math.cos(2 * Math.PI * (doy - 200) / 365.25) * (lat >= 0 ? 1 : -1);
        return 30 - 0.43 * Math.abs(lat) + 0.22 * Math.abs(lat) * season;
    }

    /** rnd of solar day sd blended into that of the next day over the hours, so values do not jump. */
    private double smooth(long sd, double h, int salt) { return (rnd(sd, salt) * (24 - h) + rnd(sd + 1, salt) * h) / 24; }

    private int dayCloud(long sd) { return (int) (rnd(sd, 2) * 5); }

    private int dayPrecip(long sd) {
        if (dayCloud(sd) < 2) return 0;
        double r = rnd(sd, 4);
        int p = r < 0.4 ? 0 : r < 0.65 ? 1 : r < 0.85 ? 2 : r < 0.95 ? 3 : 4;
        return p == 4 && baseTemp(sd) < 15 ? 3 : p;
    }

    static int precipType(double temp) { return temp <= -1 ? 2 : temp <= 2 ? 1 : 0; }

    private static int clamp(double v, int lo, int hi) { return (int) Math.max(lo, Math.min(hi, Math.round(v))); }

    Sample at(long t) {
        long sd = solarDay(t), block = Math.floorDiv(t, 3 * HOUR);
        double h = solarHour(t);
        Sample s = new Sample();
        double r = rnd(block, 3);
        s.cloud = clamp(dayCloud(sd) + (r < 0.2 ? -1 : r > 0.8 ? 1 : 0), 0, 4);
        s.precip = s.cloud == 0 || rnd(block, 5) > 0.6 ? 0 : dayPrecip(sd);
        double noise = 6 * (smooth(sd, h, 1) - 0.5);
        double cycle = Math.cos(2 * Math.PI * (h - 15) / 24);
        double temp = baseTemp(sd) + noise + (5 - 0.8 * s.cloud) * cycle;
        s.temp = (int) Math.round(temp);
        s.ptype = precipType(temp);
        s.humidity = clamp(38 + 9 * s.cloud + (s.precip > 0 ? 15 : 0) - 6 * cycle + 10 * rnd(block, 6), 15, 100);
        s.dewPoint = (int) Math.round(temp - (100 - s.humidity) / 5.0);
        s.pressure = clamp(998 + 30 * smooth(sd, h, 8) - 2 * s.cloud, 960, 1060);
        s.windMs = Math.max(0.3, 1 + 7 * smooth(sd, h, 6) + (s.precip == 4 ? 4 : 0) + 1.5 * cycle);
        double from = rnd(sd, 7) * 360, turn = ((rnd(sd + 1, 7) * 360 - from) % 360 + 540) % 360 - 180;
        s.windDeg = (int) ((from + turn * h / 24 + 360) % 360);
        s.precipMm = s.precip == 0 ? 0 : 0.4 * s.precip * s.precip;
        s.visibility = Math.max(1000, 20000 - 2500 * s.cloud - 4000 * s.precip);
        double elev = elevation(t);
        s.day = elev > Math.toRadians(-0.833);
        s.uv = elev > 0 ? clamp(12 * Math.pow(Math.sin(elev), 2) * (1 - 0.15 * s.cloud), 0, 14) : 0;
        double kmh = s.windMs * 3.6;
        s.feels = s.temp;
        if (temp <= 10 && kmh > 4.8) {
            double v = Math.pow(kmh, 0.16);
            s.feels = (int) Math.round(13.12 + 0.6215 * temp - 11.37 * v + 0.3965 * temp * v);
        } else if (temp >= 27) {
            s.feels = (int) Math.round(temp + (s.humidity - 40) / 10.0);
        }
        return s;
    }

    Day day(LocalDate date, ZoneId zone) {
        long start = date.atStartOfDay(zone).toInstant().toEpochMilli();
        Day d = new Day();
        d.min = Integer.MAX_VALUE;
        d.max = d.feelsMax = Integer.MIN_VALUE;
        for (int i = 0; i < 24; i++) {
            Sample s = at(start + i * HOUR);
            d.min = Math.min(d.min, s.temp);
            d.max = Math.max(d.max, s.temp);
            d.feelsMax = Math.max(d.feelsMax, s.feels);
        }
        // Solar noon of the place that falls on this calendar day of the device zone.
        long noon = date.toEpochDay() * DAY + Math.round((12 - lon / 15) * HOUR);
        noon += (date.toEpochDay() - Instant.ofEpochMilli(noon).atZone(zone).toLocalDate().toEpochDay()) * DAY;
        long sd = solarDay(noon);
        Sample s = at(noon);
        d.cloud = dayCloud(sd);
        d.precip = dayPrecip(sd);
        d.ptype = precipType((d.min + d.max) / 2.0);
        d.precipChance = d.precip == 0 ? 5 * d.cloud : 40 + 15 * d.precip;
        d.precipMm = 1.5 * d.precip * d.precip;
        d.humidity = s.humidity;
        d.windMs = s.windMs;
        d.windDeg = s.windDeg;
        double dec = declination(sd), la = Math.toRadians(lat);
        d.uvMax = clamp(12 * Math.pow(Math.cos(la - dec), 2) * (1 - 0.15 * d.cloud), 0, 14);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(la) * Math.sin(dec)) / (Math.cos(la) * Math.cos(dec));
        double halfDayHours = Math.toDegrees(Math.acos(Math.max(Math.cos(Math.toRadians(172.5)),
                Math.min(Math.cos(Math.toRadians(7.5)), cosH)))) / 15;
        d.sunrise = noon - Math.round(halfDayHours * HOUR);
        d.sunset = noon + Math.round(halfDayHours * HOUR);
        return d;
    }

    /** Moon age in days since the last new moon (mean synodic month from 2000-01-06 18:14 UTC). */
    static double moonAge(long t) { return (((t - 947182440000L) / (double) DAY) % SYNODIC + SYNODIC) % SYNODIC; }

    static int moonIllumination(long t) { return (int) Math.round(50 * (1 - Math.cos(2 * Math.PI * moonAge(t) / SYNODIC))); }
}
