/*
 * Lists fonts from two places, each returned as a map, or as null when nothing is found.
 * enumerateFonts scans three system font folders and keeps each file whose name TTFAnalyzer can
 * read, keyed by absolute path. enumerateAssetsFonts loads every .ttf or .otf file at the root of
 * the app's assets as a Typeface, keyed by file name.
 */
package pro.caltalio.weather.preferences;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import pro.caltalio.weather.WeatherApp;

public class FontManager {

    public static HashMap<String, String> enumerateFonts() {
        String[] sources = { "/system/fonts", "/system/font", "/data/fonts" };
        HashMap<String, String> result = new HashMap<String, String>();
        TTFAnalyzer analyzer = new TTFAnalyzer();
        for (String s : sources) {
            File fDir = new File(s);
            // Folders that do not exist are skipped; listFiles can still return null, for example
            // on an I/O error.
            if (fDir.exists()) {
                File[] files = fDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        String name = analyzer.getTtfFontName(f.getAbsolutePath());
                        // Files whose font name cannot be read are left out.
                        if (name != null) {
                            result.put(f.getAbsolutePath(), name);
                        }
                    }
                }
            }
        }

        return result.isEmpty() ? null : result;
    }

    public static HashMap<String, Typeface> enumerateAssetsFonts() {
        HashMap<String, Typeface> result = new HashMap<String, Typeface>();
        List<String> assetList = new ArrayList<String>();
        try {
            // If listing fails, the list stays empty and the method returns null.
            assetList = Arrays.asList(WeatherApp.getContext().getAssets().list(""));
        } catch (Exception ignored) { }

        for(String fontName : assetList) {
            // The suffix test is case-sensitive, so ".TTF" is not matched. Only the assets root is
            // listed, not its subfolders.
            if(fontName.endsWith(".ttf") || fontName.endsWith(".otf")) {
                result.put(fontName, Typeface.createFromAsset(WeatherApp.getContext().getAssets(), fontName));
            }
        }


        // Callers must handle null, which stands for no fonts found.
        return result.isEmpty() ? null : result;
    }

}
