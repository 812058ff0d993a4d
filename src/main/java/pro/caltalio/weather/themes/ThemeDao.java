/*
 * Stores and reads two kinds of weather theme records in SQLite: archive themes in themes_base and
 * installed-package themes in themes_weather_icons. The constructor only builds the helper, and db
 * stays null until open() is called, so every query, save or delete must run between open() and
 * close(). Each save is an upsert keyed on folder name or package name. It then reads the row
 * back, so the returned object carries its database _id. readBaseTheme and readApkTheme turn the
 * current cursor row back into BaseThemeInfo or ThemeInfo objects.
 */
package pro.caltalio.weather.themes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.themes.base.BaseThemeInfo;

public class ThemeDao {

  /**
   * Writable handle set by open() and null before that, so open() must precede every other
   * database method.
   */
  private SQLiteDatabase db;
  private ThemeDatabaseHelper helper;

  /**
   * Projection for themes_base; readBaseTheme looks up each of these columns by name and throws if
   * one is missing from the projection.
   */
  private String[] baseColumns = { "_id", "file_name", "last_modified", "title", "author", "version", "date", "theme_path", "default_theme" };
  /**
   * Projection for themes_weather_icons, matched by name in readApkTheme.
   */
  private String[] apkColumns = { "_id", "title", "author", "version", "date", "theme_package", "default_theme" };

  public ThemeDao(Context context) {
    helper = new ThemeDatabaseHelper(context);
  }

  /**
   * Reads the cursor's current row, so the caller must already have moved the cursor onto a valid
   * row.
   */
  private BaseThemeInfo readBaseTheme(Cursor cursor) {
    BaseThemeInfo theme = new BaseThemeInfo();

    theme.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    theme.setFolderName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
    String lastModified = cursor.getString(cursor.getColumnIndexOrThrow("last_modified"));
    // last_modified is stored as text and parsed back to a long, e.g. "1500" gives 1500L; a null
    // or empty value becomes 0.
    theme.setTimestamp(lastModified != null && !lastModified.isEmpty() ? Long.parseLong(lastModified) : 0L);
    theme.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    theme.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
    theme.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
    theme.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
    theme.setArchivePath(cursor.getString(cursor.getColumnIndexOrThrow("theme_path")));
    // default_theme is an integer column, and only the value 1 counts as true.
    theme.setDefaultTheme((cursor.getInt(cursor.getColumnIndexOrThrow("default_theme")) == 1));

    return theme;
  }

  private ThemeInfo readApkTheme(Cursor cursor) {
    ThemeInfo theme = new ThemeInfo();

    theme.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
    theme.setName(cursor.getString(cursor.getColumnIndexOrThrow("title")));
    theme.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
    theme.setDate(cursor.getString(cursor.getColumnIndexOrThrow("date")));
    theme.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
    theme.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow("theme_package")));
    theme.setDefaultTheme((cursor.getInt(cursor.getColumnIndexOrThrow("default_theme")) == 1));

    return theme;
  }

  /**
   * Updates the row that already has this theme_package, or inserts a new one if none does. Either
   * way the row is then read back, so the returned ThemeInfo carries the stored _id even when the
   * argument had none.
   */
  public ThemeInfo saveApkTheme(ThemeInfo theme) {
    ContentValues values = new ContentValues();

    values.put("title", theme.getName());
    values.put("author", theme.getAuthor());
    values.put("version", theme.getVersion());
    values.put("date", theme.getDate());
    values.put("theme_package", theme.getPackageName());
    values.put("default_theme", theme.isDefaultTheme());

    String selection;
    String[] selectionArgs;
    if (hasApkTheme(theme.getPackageName())) {
      //Update
      selection = "theme_package=?";
      selectionArgs = new String[] { String.valueOf(theme.getPackageName()) };
      db.update("themes_weather_icons", values, selection, selectionArgs);
    } else {
      long id = db.insert("themes_weather_icons", null, values);
      // The id returned by the insert selects exactly the fresh row for the read-back below.
      selection = "_id = " + id;
      selectionArgs = null;
    }
    Cursor cursor = db.query("themes_weather_icons", apkColumns, selection, selectionArgs, null, null, null);
    // When several rows share the package name, the first row returned is the one read.
    cursor.moveToFirst();
    ThemeInfo newTheme = readApkTheme(cursor);
    cursor.close();
    return newTheme;
  }

  /**
   * Returns null when no row has this id.
   */
  public BaseThemeInfo getBaseTheme(long id) {
    Cursor cursor = db.query("themes_base", baseColumns, "_id='" + id + "'", null, null, null, null);
    BaseThemeInfo theme = null;
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      theme = readBaseTheme(cursor);
    }
    cursor.close();
    return theme;
  }

  /**
   * Same upsert and read-back as saveApkTheme, keyed on file_name (the theme folder) instead of
   * the package; the timestamp is stored as decimal text.
   */
  public BaseThemeInfo saveBaseTheme(BaseThemeInfo theme) {
    ContentValues values = new ContentValues();

    values.put("file_name", theme.getFolderName());
    values.put("last_modified", theme.getTimestamp() + "");
    values.put("title", theme.getTitle());
    values.put("author", theme.getAuthor());
    values.put("version", theme.getVersion());
    values.put("date", theme.getDate());
    values.put("theme_path", theme.getArchivePath());
    values.put("default_theme", theme.isDefaultTheme());

    String selection;
    String[] selectionArgs;
    if (hasBaseTheme(theme.getFolderName())) {
      //Update
      selection = "file_name=?";
      selectionArgs = new String[] { String.valueOf(theme.getFolderName()) };
      db.update("themes_base", values, selection, selectionArgs);
    } else {
      long id = db.insert("themes_base", null, values);
      selection = "_id = " + id;
      selectionArgs = null;
    }
    Cursor cursor = db.query("themes_base", baseColumns, selection, selectionArgs, null, null, null);
    cursor.moveToFirst();
    BaseThemeInfo newTheme = readBaseTheme(cursor);
    cursor.close();
    return newTheme;
  }

  public void open() {
    db = helper.getWritableDatabase();
  }

  public boolean hasBaseTheme(String file_name) {
    Cursor cursor = db.query("themes_base", baseColumns, "file_name=?", new String[] { String.valueOf(file_name) },
                             null, null, null);
    boolean res = cursor != null && cursor.getCount() > 0;
    cursor.close();
    return res;
  }

  /**
   * True only when a row for this folder exists and its stored last_modified is null or older than
   * timestamp; a missing row gives false. Example: stored "1000" with timestamp 1500 gives true,
   * while 1000 or less gives false, so importTheme keeps the existing record.
   */
  public boolean isBaseThemeOutdated(String file_name, long timestamp) {
    Cursor cursor = db.query("themes_base", baseColumns, "file_name=?", new String[] { String.valueOf(file_name) },
                             null, null, null);
    boolean res = false;
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      String dbTimestamp = cursor.getString(cursor.getColumnIndex("last_modified"));
      if (dbTimestamp == null || timestamp > Long.parseLong(dbTimestamp))
        res = true;
    }
    cursor.close();
    return res;
  }

  public ThemeInfo getApkTheme(long id) {
    Cursor cursor = db.query("themes_weather_icons", apkColumns, "_id='" + id + "'", null, null, null, null);
    ThemeInfo theme = null;
    if (cursor != null && cursor.getCount() > 0) {
      cursor.moveToFirst();
      theme = readApkTheme(cursor);
    }
    cursor.close();
    return theme;
  }

  public void close() {
    helper.close();
  }

  /**
   * Deletes by _id alone, so the ThemeInfo must carry an id from a read or save; its package name
   * is not consulted.
   */
  public void deleteApkTheme(ThemeInfo theme) {
    long id = theme.getId();
    System.out.println("ApkTheme deleted with id: " + id);
    db.delete("themes_weather_icons", "_id = " + id, null);
  }

  /**
   * Deletes by _id alone, like deleteApkTheme.
   */
  public void deleteBaseThemeRecord(BaseThemeInfo theme) {

    long id = theme.getId();
    System.out.println("BaseTheme deleted with id: " + id);
    db.delete("themes_base", "_id = " + id, null);
  }

  public boolean hasApkTheme(String theme_package) {
    // Only the package column is projected, since just the row count matters.
    Cursor cursor = db.query("themes_weather_icons", new String[]{"theme_package"}, "theme_package=?",
                             new String[] { String.valueOf(theme_package) }, null, null, null);
    boolean res = cursor != null && cursor.getCount() > 0;
    cursor.close();
    return res;
  }

  public List<BaseThemeInfo> getAllBaseThemes() {
    List<BaseThemeInfo> result = new ArrayList<>();

    Cursor cursor = db.query("themes_base", baseColumns, null, null, null, null, null);

    // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is skipped
    // and an empty list is returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      BaseThemeInfo theme = readBaseTheme(cursor);
      result.add(theme);
      cursor.moveToNext();
    }
    cursor.close();
    return result;
  }

  public List<ThemeInfo> getAllApkThemes() {
    List<ThemeInfo> result = new ArrayList<>();

    Cursor cursor = db.query("themes_weather_icons", apkColumns, null, null, null, null, null);

    // Same walk as getAllBaseThemes, so an empty table yields an empty list.
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      ThemeInfo theme = readApkTheme(cursor);
      result.add(theme);
      cursor.moveToNext();
    }
    cursor.close();
    return result;
  }

}
