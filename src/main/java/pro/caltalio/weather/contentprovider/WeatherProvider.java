/*
 * Serves widget settings, saved cities, current weather and hourly forecasts to ContentResolver
 * callers from one SQLite database. Each request URI is matched to a code whose hundreds digit
 * picks the table and whose last digit picks the whole table (1) or one row (2), whose _id is the
 * second path segment. Row requests add an escaped _id test to any caller selection, while insert
 * accepts only whole-table URIs. Every completed delete or update, and each successful insert,
 * notifies observers, and query cursors watch their own URI. The database is opened lazily through
 * DatabaseHelper, which drops and recreates all tables on upgrade.
 */
package pro.caltalio.weather.contentprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class WeatherProvider extends ContentProvider {

    /**
     * -1 is the code returned for unmatched URIs, which routes them to each switch's default
     * branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(-1);
    /**
     * Created in onCreate; each operation asks it for a database, which opens or creates
     * forecast.db on first use.
     */
    private DatabaseHelper databaseHelper;

    static {
        // "*" matches any single text segment, so a row id such as abc also matches code 102 and
        // then selects no row.
        uriMatcher.addURI("pro.caltalio.weather", "appwidgets", 101);
        uriMatcher.addURI("pro.caltalio.weather", "appwidgets/*", 102);
        uriMatcher.addURI("pro.caltalio.weather", "weather", 201);
        uriMatcher.addURI("pro.caltalio.weather", "weather/*", 202);
        uriMatcher.addURI("pro.caltalio.weather", "cities", 301);
        uriMatcher.addURI("pro.caltalio.weather", "cities/*", 302);
        uriMatcher.addURI("pro.caltalio.weather", "hourly", 401);
        uriMatcher.addURI("pro.caltalio.weather", "hourly/*", 402);
    }

    public WeatherProvider() {
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context paramContext) {
            // 22 is the schema version; opening a file that stores a lower version runs onUpgrade.
            super(paramContext, "forecast.db", null, 22);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // IF NOT EXISTS lets onUpgrade call this after its drops without failing, and makes a
            // repeated call harmless.
            database.execSQL("CREATE TABLE IF NOT EXISTS cities (_id INTEGER PRIMARY KEY,position INTEGER,location TEXT,surname TEXT,lat REAL,lon REAL,countryCode TEXT,region TEXT,isGPS INTEGER,isHome INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS appwidgets (_id INTEGER PRIMARY KEY,widget_id INTEGER,widget_type INTEGER,widget_theme INTEGER,widget_style INTEGER,widget_city_id INTEGER,widget_city_name TEXT);");
            // Only weather uses AUTOINCREMENT, so its ids are never reused after deletes; the
            // other tables' INTEGER PRIMARY KEY ids may be.
            database.execSQL("CREATE TABLE IF NOT EXISTS weather (_id INTEGER PRIMARY KEY AUTOINCREMENT,widgetId INTEGER,alert INTEGER DEFAULT 0,validStart INTEGER,station TEXT,surname TEXT,timezone TEXT,date TEXT,temp INTEGER,tempHigh INTEGER,tempLow INTEGER,tempFeel INTEGER,weatherType TEXT,weatherIcon TEXT,weatherID INTEGER,windDir TEXT,windDirLocalized TEXT,windSpeed INTEGER,windSpeedMeters INTEGER,pressure INTEGER,humidity INTEGER,visibility INTEGER,sunrize TEXT,sunrizeHour INTEGER,sunrizeMinute INTEGER,sunset TEXT,sunsetHour INTEGER,sunsetMinute INTEGER,isDayTime INTEGER,rainProb TEXT,uv TEXT,url TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS hourly (_id INTEGER PRIMARY KEY,station TEXT,date TEXT,temp INTEGER,winddir TEXT,windspd INTEGER,weatherIcon TEXT,weatherType TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any older schema is discarded rather than migrated: all widget settings, cities and
            // cached forecasts are lost and empty tables are recreated.
            if (oldVersion < 22) {
                database.execSQL("DROP TABLE IF EXISTS appwidgets");
                database.execSQL("DROP TABLE IF EXISTS weather");
                database.execSQL("DROP TABLE IF EXISTS cities");
                database.execSQL("DROP TABLE IF EXISTS hourly");
                // Marking the schema as current stops the next check from dropping the freshly
                // created tables a second time.
                oldVersion = 22;
                onCreate(database);
            }

            if (oldVersion != 22) {
                database.execSQL("DROP TABLE IF EXISTS appwidgets");
                database.execSQL("DROP TABLE IF EXISTS weather");
                database.execSQL("DROP TABLE IF EXISTS cities");
                database.execSQL("DROP TABLE IF EXISTS hourly");
                onCreate(database);
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        int i;
        // Codes ending in 1 delete with the caller's selection alone, so a null selection removes
        // every row of the table.
        switch (uriMatcher.match(uri)) {
        case 101:
            i = database.delete("appwidgets", selection, selectionArgs);
            break;
        case 102:
            // For the path appwidgets/7 the segments are appwidgets and 7; sqlEscapeString quotes
            // the id as '7', and the column's integer affinity lets it match row 7.
            String widgetRowId = uri.getPathSegments().get(1);
            // A caller selection is wrapped in parentheses, giving _id='7' AND (widget_id=?), so
            // an OR inside it cannot widen the delete beyond that row; selectionArgs bind only to
            // the caller's placeholders.
            i = database.delete("appwidgets", "_id=" + DatabaseUtils.sqlEscapeString(widgetRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        case 201:
            i = database.delete("weather", selection, selectionArgs);
            break;
        case 202:
            String weatherRowId = uri.getPathSegments().get(1);
            i = database.delete("weather", "_id=" + DatabaseUtils.sqlEscapeString(weatherRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        case 301:
            i = database.delete("cities", selection, selectionArgs);
            break;
        case 302:
            String cityRowId = uri.getPathSegments().get(1);
            i = database.delete("cities", "_id=" + DatabaseUtils.sqlEscapeString(cityRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        case 401:
            i = database.delete("hourly", selection, selectionArgs);
            break;
        case 402:
            String hourlyRowId = uri.getPathSegments().get(1);
            i = database.delete("hourly", "_id=" + DatabaseUtils.sqlEscapeString(hourlyRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        default:
            // Unknown URIs fail here, before any notification is sent.
            throw new UnsupportedOperationException();
        }

        // Observers are notified on the request URI even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);

        return i;
    }

    @Override
    public String getType(Uri paramUri) {
        String str;
        switch (uriMatcher.match(paramUri)) {
        case 101:
            str = "vnd.android.cursor.dir/vnd.caltalio.weather.appwidget";
            break;
        case 102:
            str = "vnd.android.cursor.item/vnd.caltalio.weather.appwidget";
            break;
        case 201:
            str = "vnd.android.cursor.dir/vnd.caltalio.weather.weather";
            break;
        case 202:
            str = "vnd.android.cursor.item/vnd.caltalio.weather.weather";
            break;
        case 301:
            str = "vnd.android.cursor.dir/vnd.caltalio.weather.city";
            break;
        case 302:
            str = "vnd.android.cursor.item/vnd.caltalio.weather.city";
            break;
        case 401:
            str = "vnd.android.cursor.dir/vnd.caltalio.weather.hourly";
            break;
        case 402:
            str = "vnd.android.cursor.item/vnd.caltalio.weather.hourly";
            break;
        default:
            throw new IllegalStateException();
        }

        return str;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        long id;
        // Only whole-table URIs are accepted; a row URI such as weather/5 reaches the default
        // branch and throws.
        switch (uriMatcher.match(uri)) {
        case 101:
            // insert returns -1 when SQLite rejects the row; the break then leads to a null result
            // and no notification.
            id = database.insert("appwidgets", null, values);
            if (id != -1) {
                // The new row's URI is the contract's table URI plus the id, so id 15 ends in
                // appwidgets/15, and observers are notified on that row URI rather than on the
                // table URI.
                Uri widgetUri = ContentUris.withAppendedId(ProviderContracts.AppWidgetsContract.uri, id);
                getContext().getContentResolver().notifyChange(widgetUri, null);

                return widgetUri;
            }
            break;
        case 201:
            id = database.insert("weather", null, values);
            if (id != -1) {
                Uri weatherUri = ContentUris.withAppendedId(ProviderContracts.WeatherContract.uri, id);
                getContext().getContentResolver().notifyChange(weatherUri, null);
                return weatherUri;
            }
            break;
        case 301:
            id = database.insert("cities", null, values);
            if (id != -1) {
                Uri cityUri = ContentUris.withAppendedId(ProviderContracts.CitiesContract.uri, id);
                getContext().getContentResolver().notifyChange(cityUri, null);
                return cityUri;
            }
            break;
        case 401:
            id = database.insert("hourly", null, values);
            if (id != -1) {
                Uri hourlyUri = ContentUris.withAppendedId(ProviderContracts.HourlyContract.uri, id);
                getContext().getContentResolver().notifyChange(hourlyUri, null);
                return hourlyUri;
            }
            break;
        default:
            throw new UnsupportedOperationException();
        }

        return null;
    }

    @Override
    public boolean onCreate() {
        // Only the helper is built here, so no database file is touched until the first query or
        // write; returning true reports a successful start.
        this.databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = this.databaseHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Row codes restrict the builder with appendWhere, which the builder combines with the
        // caller's selection by AND.
        switch (uriMatcher.match(uri)) {
        case 101:
            queryBuilder.setTables("appwidgets");
            break;
        case 102:
            String widgetRowId = uri.getPathSegments().get(1);
            queryBuilder.setTables("appwidgets");
            queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(widgetRowId));
            break;
        case 201:
            queryBuilder.setTables("weather");
            break;
        case 202:
            String weatherRowId = uri.getPathSegments().get(1);
            queryBuilder.setTables("weather");
            queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(weatherRowId));
            break;
        case 301:
            queryBuilder.setTables("cities");
            break;
        case 302:
            String cityRowId = uri.getPathSegments().get(1);
            queryBuilder.setTables("cities");
            queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(cityRowId));
            break;
        case 401:
            queryBuilder.setTables("hourly");
            break;
        case 402:
            String hourlyRowId = uri.getPathSegments().get(1);
            queryBuilder.setTables("hourly");
            queryBuilder.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(hourlyRowId));
            break;
        default:
            break;
        }

        // No grouping, having clause or limit; projection, selection and sortOrder pass through
        // unchanged.
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder, null);

        // Registering the request URI lets the cursor learn of the notifyChange calls that writes
        // on that URI make.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = this.databaseHelper.getWritableDatabase();
        int i;
        // Same table and row routing as delete, with values supplying the new column contents.
        switch (uriMatcher.match(uri)) {
        case 101:
            i = database.update("appwidgets", values, selection, selectionArgs);
            break;
        case 102:
            String widgetRowId = uri.getPathSegments().get(1);
            i = database.update("appwidgets", values, "_id=" + DatabaseUtils.sqlEscapeString(widgetRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        case 201:
            i = database.update("weather", values, selection, selectionArgs);
            break;
        case 202:
            String weatherRowId = uri.getPathSegments().get(1);
            i = database.update("weather", values, "_id=" + DatabaseUtils.sqlEscapeString(weatherRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
            break;
        case 301:
            i = database.update("cities", values, selection, selectionArgs);
            break;
        case 302:
            String cityRowId = uri.getPathSegments().get(1);
            // Row updates combine the escaped id with any caller selection as delete does, and
            // since _id is the primary key at most that one row changes.
            i = database.update("cities", values, "_id=" + DatabaseUtils.sqlEscapeString(cityRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
        case 401:
            i = database.update("hourly", values, selection, selectionArgs);
            break;
        case 402:
            String hourlyRowId = uri.getPathSegments().get(1);
            i = database.update("hourly", values, "_id=" + DatabaseUtils.sqlEscapeString(hourlyRowId) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""),
                    selectionArgs);
            break;
        default:
            throw new UnsupportedOperationException();
        }

        // Notification goes out on the request URI, even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return i;
    }

}
