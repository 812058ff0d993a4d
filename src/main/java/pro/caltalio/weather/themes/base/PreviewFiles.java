/*
 * Lists the preview images in a folder and returns null when the path is missing or is not a
 * directory.
 */
package pro.caltalio.weather.themes.base;

import java.io.File;
import java.io.FilenameFilter;

public class PreviewFiles {
    public static String[] listPreviewFiles(String packageFolder) {
        File folder = new File(packageFolder);

        if (folder.exists() && folder.isDirectory()) {
            return folder.list(previewFilter);
        } else {
            return null;
        }
    }

    static FilenameFilter previewFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            // Matching ignores case: "Preview_1.PNG" is accepted, while "icon.png" and
            // "preview_1.jpg" are rejected.
            if (name.toLowerCase().contains("preview_")) {
                return name.toLowerCase().endsWith(".png");
            }
            return false;
        }
    };
}
