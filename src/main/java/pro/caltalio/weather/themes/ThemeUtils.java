/*
 * Static helpers that link theme archives, the theme database and the per-theme preview cache
 * under ThemeConstants.cacheDir. Each database helper creates its own ThemeDao, opens it, does one
 * operation and closes it, so no connection is kept between calls. importTheme stores an archive's
 * description.xml metadata, which parseDescription reads, and extractPreviews unpacks its preview
 * images. The active icon theme is found through the theme id held by the Preferences singleton.
 */
package pro.caltalio.weather.themes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.base.BaseThemeInfo;

public class ThemeUtils {

  /**
   * Metadata read from description.xml; a field whose element is absent or empty stays null.
   */
  public static class ThemeDescription {
    public String title;
    public String author;
    public String version;
    public String date;
  }

  /**
   * Returns the package of the icon theme whose id is stored in Preferences, or this app's own
   * package name when no row has that id.
   */
  public static String getActiveThemePackage(Context context) {
    String packageName = context.getPackageName();
    ThemeDao dao = new ThemeDao(context);
    dao.open();
    ThemeInfo apkTheme = dao.getApkTheme(Preferences.getInstance().getWeatherThemeId());
    if (apkTheme != null) {
      packageName = apkTheme.getPackageName();
    }
    dao.close();
    return packageName;
  }

  public static BaseThemeInfo loadBaseTheme(long id, Context context) {
    ThemeDao dao = new ThemeDao(context);
    dao.open();
    BaseThemeInfo baseTheme = dao.getBaseTheme(id);
    dao.close();
    return baseTheme;
  }

  /**
   * Skips to the first start tag, the root element, then scans the rest of the document for title,
   * author, version and date elements and keeps the text directly inside each. A null stream
   * yields a description with every field null, and a document with no start tag throws.
   */
  public static ThemeDescription parseDescription(InputStream description) throws IOException, XmlPullParserException {
    ThemeDescription theme = new ThemeDescription();
    XmlPullParser parser = Xml.newPullParser();
    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
    if (description != null) {
      parser.setInput(description, null);
      int type = parser.next();
      while (true) {
        if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
          break;
        }
        type = parser.next();
      }
      if (type != XmlPullParser.START_TAG) {
        throw new XmlPullParserException("No start tag found!");
      }
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          String tagName = parser.getName();
          if ("title".equals(tagName)) {
            // Only a TEXT event right after the start tag is taken, so an empty element such as
            // <title/> leaves the field null.
            if (parser.next() == XmlPullParser.TEXT) {
              theme.title = parser.getText();
              parser.nextTag();
            }
          }
          if ("author".equals(tagName)) {
            if (parser.next() == XmlPullParser.TEXT) {
              theme.author = parser.getText();
              parser.nextTag();
            }
          }
          if ("version".equals(tagName)) {
            if (parser.next() == XmlPullParser.TEXT) {
              theme.version = parser.getText();
              parser.nextTag();
            }
          }
          if ("date".equals(tagName)) {
            if (parser.next() == XmlPullParser.TEXT) {
              theme.date = parser.getText();
              parser.nextTag();
            }
          }
        }
      }
    }
    return theme;
  }

  /**
   * Deletes only files; directories are walked but left in place, and clearThemeCache deletes the
   * top folder afterwards.
   */
  public static void deleteRecursively(File file) {
    if (file.isDirectory()) {
      for (File f : file.listFiles()) {
        deleteRecursively(f);
      }
    } else {
      file.delete();
    }
  }

  /**
   * Copies until read returns -1, then closes out but not in. For extractPreviews' ZipInputStream,
   * -1 marks the end of the current entry, and the stream stays open for getNextEntry.
   */
  public static void copyStream(InputStream in, OutputStream out)
          throws IOException {
    byte[] buf = new byte[1024];
    while (true) {
      int bytesRead = in.read(buf);
      if (bytesRead < 0)
        break;
      out.write(buf, 0, bytesRead);
    }
    out.close();
  }

  /**
   * Removes the database row first, then starts an ACTION_DELETE intent for the package: URI so
   * the user is asked to uninstall the package, and finally marks the weather theme as changed.
   */
  public static void uninstallTheme(ThemeInfo theme, Context context) {
    ThemeDao dao = new ThemeDao(context);
    dao.open();
    dao.deleteApkTheme(theme);
    dao.close();
    final String packageName = theme.getPackageName();
    Uri packageURI = Uri.parse("package:" + packageName);
    Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
    context.startActivity(intent);

    Preferences.getInstance().setWeatherThemeChanged(true);
  }

  public static void deleteBaseTheme(BaseThemeInfo theme, Context context) {
    ThemeDao dao = new ThemeDao(context);
    dao.open();
    dao.deleteBaseThemeRecord(theme);
    dao.close();
    final File archive = new File(theme.getArchivePath());
    archive.delete();
    clearThemeCache(theme.getFolderName());
  }

  public static boolean cacheDirExists() {
    File cacheDir = new File(ThemeConstants.cacheDir);
    return cacheDir.exists();
  }

  public static boolean themeCacheExists(String themeFolder) {
    File cacheDir = new File(ThemeConstants.cacheDir + "/" + themeFolder);
    return cacheDir.exists();
  }

  // Copies the preview_ images of a theme archive into the theme's cache folder
  public static boolean extractPreviews(String folder, String srcFile) {
    try {
      FileInputStream fIn = new FileInputStream(srcFile);
      ZipInputStream zipStream = new ZipInputStream(fIn);

      if (!themeCacheExists(folder)) {
        createThemeCacheDirectory(folder);
      }

      ZipEntry zEntry = null;
      while ((zEntry = zipStream.getNextEntry()) != null) {
        if (zEntry.getName().contains("preview_")) {
          // Keeps only the part after the last '/', so an entry "icons/preview_day.png" is written
          // as "preview_day.png" directly in the theme's cache folder.
          String imageStrippedName = zEntry.getName().substring(zEntry.getName().lastIndexOf('/') + 1);
          FileOutputStream fOut = new FileOutputStream(ThemeConstants.cacheDir + "/" + folder +
                  "/" + imageStrippedName);
          copyStream(zipStream, fOut);
          zipStream.closeEntry();
        }
      }
      zipStream.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Records the archive at filePath as the base theme for folder. If a row exists and its
   * timestamp is not older than the file's lastModified, it returns true without opening the
   * archive. An outdated row has its cache cleared and is read again. Example: a file time of 1500
   * against a stored 1000 triggers a re-import, while a stored 1500 returns early.
   */
  public static boolean importTheme(String folder, String filePath, Context context, boolean isDefault) {
    ThemeDao dao = new ThemeDao(context);
    try {

      long zipFileLastModified = new File(filePath).lastModified();

      dao.open();
      if (dao.hasBaseTheme(folder)) {
        if (dao.isBaseThemeOutdated(folder, zipFileLastModified)) {
          clearThemeCache(folder);
        } else {
          dao.close();
          return true;
        }
      }
      ZipFile zFile = new ZipFile(filePath);
      ZipEntry descriptionEntry = zFile.getEntry("description.xml");
      ThemeDescription description;
      try {
        // A missing or unparsable description.xml ends here with false, and the finally block
        // still closes the archive.
        description = parseDescription(zFile.getInputStream(descriptionEntry));
      } catch (Exception e) {
        dao.close();
        return false;
      } finally {
        // Closing the archive also closes the description stream.
        zFile.close();
      }
      BaseThemeInfo theme = new BaseThemeInfo();
      theme.setFolderName(folder);
      theme.setArchivePath(filePath);
      theme.setTitle(description.title);
      theme.setAuthor(description.author);
      theme.setVersion(description.version);
      theme.setDate(description.date);
      theme.setDefaultTheme(isDefault);
      theme.setTimestamp(zipFileLastModified);
      // A failed save is only printed, so the import still reports true.
      try {
        dao.saveBaseTheme(theme);
      } catch (Exception e) {
        e.printStackTrace();
      }
      dao.close();
      return true;
    } catch (IOException e) {
      dao.close();
      return false;
    }
  }


  /**
   * Sets the default flag on the ThemeItem's ThemeInfo, changing that object, and upserts it by
   * package name. Save failures are printed and still return true; false comes only from an
   * exception outside the inner try.
   */
  public static boolean saveApkTheme(ThemeItem theme, Context context, boolean isDefault) {
    try {
      ThemeDao dao = new ThemeDao(context);
      dao.open();
      ThemeInfo apkTheme = theme.getTheme();
      // The default flag ends up in the default_theme column.
      apkTheme.setDefaultTheme(isDefault);
      try {
        dao.saveApkTheme(apkTheme);
      } catch (Exception e) {
        e.printStackTrace();
      }
      dao.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static ThemeInfo loadApkTheme(long id, Context context) {
    ThemeDao dao = new ThemeDao(context);
    dao.open();
    ThemeInfo apkTheme = dao.getApkTheme(id);
    dao.close();
    return apkTheme;
  }

  public static void createCacheDirectory() {
    if (!cacheDirExists()) {
      Log.d("ThemeUtils", "Creating cache directory");
      new File(ThemeConstants.cacheDir).mkdirs();
    }
  }

  public static void createThemeCacheDirectory(String folder) {
    if (!themeCacheExists(folder)) {
      Log.d("ThemeUtils", "Creating theme cache directory for " + folder);
      new File(ThemeConstants.cacheDir + "/" + folder).mkdirs();
    }
  }

  public static void clearThemeCache(String folder) {
    File cacheDir = new File(ThemeConstants.cacheDir + "/" + folder);
    if (cacheDir.exists()) {
      deleteRecursively(cacheDir);
    }
    cacheDir.delete();
  }

  /**
   * Cuts at the last dot: "icons.zip" gives "icons", "a.b.zip" gives "a.b", and a name with no dot
   * is returned whole.
   */
  public static String stripExtension(String str) {
    int pos = str.lastIndexOf('.');
    if (pos > -1) {
      return str.substring(0, str.lastIndexOf('.'));
    } else {
      return str;
    }
  }
}
