/*
 * Answers whether a calendar day is a day off, using a per-year table of day-of-year numbers that
 * override the Saturday/Sunday rule. The single shared instance builds this table when it is
 * constructed. It first loads the built-in JSON, then the data file under /data/system if that
 * file carries a higher versioncode. isNeedToUpdate tells callers when the table lacks the current
 * year, or the next year near year end, or when the version file names a newer version.
 * updateHolidayFile then downloads the JSON, moves it into place and reloads, and
 * setHolidayVersionCode records a version number.
 */
package pro.caltalio.maml.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import miui.os.Shell;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayUtils {
    /**
     * One year's overrides, keyed by Calendar.DAY_OF_YEAR values, so 1 is the first of January.
     * mWorkdaySet holds days that count as working even on a weekend, and mFreedaySet holds days
     * off on any weekday.
     */
    class HolidayData {
        private int mYear;
        private HashSet<Integer> mWorkdaySet;
        private HashSet<Integer> mFreedaySet;

        public HolidayData() {
        }

        public HolidayData(int year, HashSet<Integer> workdayset, HashSet<Integer> freedayset) {
            this.mYear = year;
            this.mWorkdaySet = workdayset;
            this.mFreedaySet = freedayset;
        }
    }

    private static final String DATA_SYSTEM_PATH = "/data/system/";
    private static final String HOLIDAY_DATA_NAME = "holidaydata";
    /**
     * Full path of the holiday JSON that initHolidayData reads and that updateHolidayFile moves a
     * download onto.
     */
    private static final String HOLIDAY_DATA_FILE_PATH = new StringBuilder(DATA_SYSTEM_PATH).append(HOLIDAY_DATA_NAME).toString();
    private static final String HOLIDAY_VERSION_NAME = "holidayversion";
    /**
     * Version file holding one integer line, read by getHolidayVersionCode and written through
     * setHolidayVersionCode.
     */
    private static final String HOLIDAY_VERSION_FILE_PATH = new StringBuilder(DATA_SYSTEM_PATH).append(HOLIDAY_VERSION_NAME).toString();
    private static final String HOLIDAY_URL = "https://holidays.example/holidays/";
    /**
     * Built-in table, versioncode 1, parsed first on every init; a data file replaces it only when
     * its own versioncode is higher.
     */
    private static final String HOLIDAY_DATA = "{\"versioncode\":1,\"holiday\":[{\"year\":2013,\"workday\":[],\"freeday\":[1,2,3,4,7,8,67,121,122,123,129,130,163,308]}]}";
    private static final String JSON_TAG_HOLIDAY = "holiday";
    private static final String JSON_TAG_YEAR = "year";
    private static final String JSON_TAG_WORKDAY = "workday";
    private static final String JSON_TAG_FREEDAY = "freeday";
    private static final String JSON_TAG_VERSION = "versioncode";
    private static final String LOG_TAG = "HolidayUtils";
    private static HolidayUtils sInstance;
    /**
     * Loaded years in JSON order; parseHoliday swaps in a whole new list rather than editing this
     * one.
     */
    private ArrayList<HolidayData> mHolidayArray;
    /**
     * Version of the loaded table, 0 until a parse succeeds; compared against both the data file
     * and the version file.
     */
    private int mVersionCode;

    private HolidayUtils() {
        this.mHolidayArray = new ArrayList<HolidayData>();
        initHolidayData();
    }

    /**
     * Linear search that returns the position of the first entry for the year, or -1 when it is
     * absent; if the JSON repeats a year, only the first entry is ever seen.
     */
    private int indexOfYear(int theYear) {
        for (int i = 0; i < this.mHolidayArray.size(); ++i) {
            if (this.mHolidayArray.get(i).mYear == theYear) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Creates the instance lazily under the class lock, so the first caller pays for reading and
     * parsing the data file.
     */
    public static HolidayUtils getInstance() {
        synchronized (HolidayUtils.class) {
            if (HolidayUtils.sInstance == null) {
                HolidayUtils.sInstance = new HolidayUtils();
            }
            return HolidayUtils.sInstance;
        }
    }

    /**
     * Rebuilds the table from scratch. A missing, unreadable or malformed data file leaves the
     * built-in table in effect.
     */
    private void initHolidayData() {
        // load the built-in defaults first
        parseHoliday(HOLIDAY_DATA);

        final File file = new File(HOLIDAY_DATA_FILE_PATH);
        if (file.exists()) {
            BufferedReader bfr = null;
            try {
                JSONObject obj;
                final StringBuilder holidayContent = new StringBuilder();
                // Lines are joined without separators, which JSON tolerates unless a string value
                // spans lines.
                bfr = new BufferedReader(new FileReader(file));
                String line;
                while ((line = bfr.readLine()) != null) {
                    holidayContent.append(line);
                }
                obj = new JSONObject(holidayContent.toString());
                int version = obj.getInt(JSON_TAG_VERSION);
                // If the built-in parse succeeded, equal versions keep the built-in table, so a
                // data file needs versioncode 2 or more to take effect.
                if (version > mVersionCode) {
                    parseHoliday(holidayContent.toString());
                }
            } catch (final FileNotFoundException e) {
                Log.e(LOG_TAG, "file not found", e);
            } catch (final IOException e) {
                Log.e(LOG_TAG, "io exception", e);
            } catch (final JSONException e) {
                Log.e(LOG_TAG, "json exception", e);
            } finally {
                try {
                    if (bfr != null) {
                        bfr.close();
                    }
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "error", e);
                }
            }
        }
    }

    private boolean isWeekEnd(final Calendar c) {
        return c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /**
     * Each entry needs year, workday and freeday keys, even when an array is empty as in the
     * built-in data; repeated days within an array collapse in the HashSet.
     */
    private void parseHoliday(final String content) {
        try {
            final JSONObject obj = new JSONObject(content);
            // The version and the years take effect only once the whole array has parsed, so a
            // JSON error keeps the table that was loaded before.
            final int version = obj.getInt(JSON_TAG_VERSION);
            Log.v(LOG_TAG, "version: " + version);

            final ArrayList<HolidayData> holidays = new ArrayList<HolidayData>();
            final JSONArray holidayArray = obj.getJSONArray(JSON_TAG_HOLIDAY);
            for (int i = 0; i < holidayArray.length(); ++i) {
                final JSONObject holiday = holidayArray.getJSONObject(i);
                final int year = holiday.getInt(JSON_TAG_YEAR);
                final JSONArray workdayArray = holiday.getJSONArray(JSON_TAG_WORKDAY);
                final HashSet<Integer> workdaySet = new HashSet<Integer>();
                for (int j = 0; j < workdayArray.length(); ++j) {
                    workdaySet.add(Integer.valueOf(workdayArray.getInt(j)));
                }
                final JSONArray freedayArray = holiday.getJSONArray(JSON_TAG_FREEDAY);
                final HashSet<Integer> freedaySet = new HashSet<Integer>();
                for (int j = 0; j < freedayArray.length(); ++j) {
                    freedaySet.add(Integer.valueOf(freedayArray.getInt(j)));
                }
                holidays.add(new HolidayData(year, workdaySet, freedaySet));
            }
            mHolidayArray = holidays;
            mVersionCode = version;
        } catch (final JSONException e) {
            Log.e(LOG_TAG, "json exception", e);
        }
    }

    /**
     * Parses only the first line as a decimal integer. It returns 0 when the file is absent, empty
     * or unreadable, and 0 never marks an update as needed.
     */
    public int getHolidayVersionCode() {
        File file = new File(HOLIDAY_VERSION_FILE_PATH);
        int version = 0;
        if (file.exists()) {
            BufferedReader bfr = null;
            try {
                bfr = new BufferedReader(new FileReader(HOLIDAY_VERSION_FILE_PATH));
                String versionString = bfr.readLine();
                if (!TextUtils.isEmpty(versionString)) {
                    version = Integer.parseInt(versionString);
                }
            } catch (final FileNotFoundException e) {
                Log.e(LOG_TAG, "read holiday version error", e);
            } catch (final IOException e) {
                Log.e(LOG_TAG, "read holiday version error", e);
            } finally {
                try {
                    if (null != bfr) {
                        bfr.close();
                    }
                } catch (final IOException e) {
                    Log.e(LOG_TAG, "read holiday version error", e);
                }
            }
        }
        return version;
    }

    /**
     * While an update is pending, the overrides are ignored and only Saturday and Sunday count.
     * Otherwise a listed freeday wins, and a weekend counts unless it is listed as a workday. For
     * example, a Saturday in the workday set gives false, and a Wednesday in the freeday set gives
     * true. A year missing from the table gives false, but isNeedToUpdate already routes that case
     * to the weekend rule.
     */
    public boolean isHoliday(final Calendar c) {
        boolean isHoliday = false;
        if (isNeedToUpdate(c)) {
            isHoliday = isWeekEnd(c);
        } else {
            int index = indexOfYear(c.get(Calendar.YEAR));
            if (index >= 0 && index < mHolidayArray.size()) {
                final int day = c.get(Calendar.DAY_OF_YEAR);
                // Freeday set just care about day
                if (mHolidayArray.get(index).mFreedaySet.contains(Integer.valueOf(day)) || (isWeekEnd(c) && !mHolidayArray.get(index).mWorkdaySet.contains(Integer.valueOf(day)))) {
                    // return "freeday" or "isWeekEnd but not workday"
                    isHoliday = true;
                }
            }
        }
        return isHoliday;
    }

    public boolean isNeedToUpdate() {
        return isNeedToUpdate(Calendar.getInstance());
    }

    public boolean isNeedToUpdate(final Calendar c) {
        boolean needUpdate = false;
        // For GregorianCalendar, getMaximum(DAY_OF_YEAR) is 366 for any year, so the next-year
        // check starts at day 357. That is December 22 in a leap year and December 23 otherwise.
        if (indexOfYear(c.get(Calendar.YEAR)) < 0 || (c.get(Calendar.DAY_OF_YEAR) > c.getMaximum(Calendar.DAY_OF_YEAR) - 10 && indexOfYear(c.get(Calendar.YEAR) + 1) < 0)) {
            needUpdate = true;
        }

        // The version file is read on every call, so each check, and each isHoliday call, does
        // file I/O.
        if (mVersionCode < getHolidayVersionCode()) {
            needUpdate = true;
        }

        return needUpdate;
    }

    /**
     * Writes the string as given, with no check that it parses, into the download cache, then
     * moves it over the system version file. The move sits in finally, so it runs even when the
     * write failed.
     */
    public void setHolidayVersionCode(String versionCode) {
        File file = new File(Environment.getDownloadCacheDirectory(), HOLIDAY_VERSION_NAME);
        FileWriter fw = null;
        try {
            fw = new FileWriter(file);
            fw.write(versionCode);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "write holiday version error", e);
        } finally {
            try {
                if (null != fw) {
                    fw.close();
                }
            } catch (final IOException e) {
                Log.e(LOG_TAG, "write holiday version error", e);
            }
            Shell.move(file.getAbsolutePath(), HOLIDAY_VERSION_FILE_PATH);
        }
    }

    /**
     * Returns true only when the whole response body was copied. Only a complete download is
     * moved over the system file; the reload runs in finally regardless.
     */
    public boolean updateHolidayFile() {
        boolean success = false;
        // The staging file in the download cache is overwritten on each call.
        final File file = new File(Environment.getDownloadCacheDirectory(), HOLIDAY_DATA_NAME);
        InputStream in = null;
        FileOutputStream out = null;
        try {
            final URL url = new URL(HOLIDAY_URL);
            // An HTTP error status makes getInputStream throw IOException, which is logged and
            // leaves success false.
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            final byte buf[] = new byte[1024];
            int size = 0;
            while ((size = in.read(buf)) > 0) {
                out.write(buf, 0, size);
            }
            success = true;
        } catch (final MalformedURLException e) {
            Log.e(LOG_TAG, "url exception", e);
        } catch (final IOException e) {
            Log.e(LOG_TAG, "io exception", e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
                Log.e(LOG_TAG, "io exception", e);
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e) {
                Log.e(LOG_TAG, "io exception", e);
            }
            if (success) {
                Shell.move(file.getAbsolutePath(), HOLIDAY_DATA_FILE_PATH);
            }
            // Reloading after a failure re-reads whatever data file is already in place, so the
            // table is rebuilt from the built-in data plus that file.
            initHolidayData();
        }
        return success;
    }
}
