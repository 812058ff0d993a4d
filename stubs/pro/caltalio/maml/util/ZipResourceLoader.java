// Stand-in for the MAML scene renderer's zip resource loader (outside code, not available here):
// it keeps the zip path and the locale and reads nothing.
package pro.caltalio.maml.util;

import java.util.Locale;

public class ZipResourceLoader {
    private final String mZipPath;
    private Locale mLocale;

    public ZipResourceLoader(String zipPath) {
        mZipPath = zipPath;
    }

    public ZipResourceLoader setLocal(Locale locale) {
        mLocale = locale;
        return this;
    }
}
