/*
 * Creates and migrates the SQLite database "themesdb" at schema version 2, which holds the two
 * tables ThemeDao reads and writes.
 */
package pro.caltalio.weather.themes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ThemeDatabaseHelper extends SQLiteOpenHelper {
  public ThemeDatabaseHelper(Context context) {
    super(context, "themesdb", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // file_name and theme_path are not null, so saveBaseTheme needs both a folder name and an
    // archive path.
    database.execSQL("CREATE TABLE IF NOT EXISTS themes_base(_id integer primary key autoincrement, file_name text not null, last_modified text, title text, author text, version text, date text, theme_path text not null, default_theme integer);");
    database.execSQL("CREATE TABLE IF NOT EXISTS themes_weather_icons(_id integer primary key autoincrement, title text, author text, version text, date text, theme_package text not null, default_theme integer);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Upgrading from version 1 drops the legacy themes table and creates both current tables.
    // Setting oldVersion to 2 then skips the rebuild below. Any old version other than 1 or 2
    // falls to default and does reach the rebuild.
    switch (oldVersion) {
      case 1:
        database.execSQL("DROP TABLE IF EXISTS themes");
        onCreate(database);
        oldVersion = 2;
        break;
      case 2:
        database.execSQL("DROP TABLE IF EXISTS themes");
        break;
      default:
        break;
    }
    // Unknown old versions: rebuild both tables from scratch
    if (oldVersion != 2) {
      database.execSQL("DROP TABLE IF EXISTS themes_weather_icons");
      database.execSQL("DROP TABLE IF EXISTS themes_base");
      onCreate(database);
    }
  }
}
