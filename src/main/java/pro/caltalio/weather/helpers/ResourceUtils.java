/*
 * Static helpers for display metrics, device identity and typefaces loaded from assets. Typefaces
 * are cached per file name in a table guarded by its own lock. The class initializer reads density
 * and screen layout once, and only if WeatherApp already has a context when the class first loads.
 * The other methods read the context again on every call.
 */
package pro.caltalio.weather.helpers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.Hashtable;

import pro.caltalio.weather.WeatherApp;

public class ResourceUtils {
	
	/**
	 * Both values are captured at class load and stay 0 if no context existed then. getDensity
	 * reads the live value instead.
	 */
	private static float density;
	private static float screenLayoutSize;
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<String, Typeface>();
	
	static {
		if (WeatherApp.getContext() != null) {
			density = WeatherApp.getContext().getResources().getDisplayMetrics().density;
			screenLayoutSize = WeatherApp.getContext().getResources().getConfiguration().screenLayout;
		}
	}

	public static Typeface loadTypeface(String fontFile) {
		// Holding the table's lock makes the check, creation and put one step, so concurrent
		// callers do not create the same font twice.
		synchronized (typefaceCache) {
            if (!typefaceCache.containsKey(fontFile)) {
                try {
                    // Only top-level asset names are listed, so a font path containing a folder
                    // never matches.
                    if(Arrays.asList(WeatherApp.getContext().getAssets().list("")).contains(fontFile)) {
                        Typeface fontFace = Typeface.createFromAsset(WeatherApp.getContext().getAssets(), fontFile);
                        typefaceCache.put(fontFile, fontFace);
                    }
                    else {
                    	typefaceCache.put(fontFile, null);
                    }
                } catch (Exception e) {
                }
            }
            // Returns null when the font is not a top-level asset or its creation threw.
            return typefaceCache.get(fontFile);
        }
	}
	
	public static boolean isMiuiDevice(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean miuiDevice = false;
        try {
            // An absent package throws NameNotFoundException and yields false. A present package
            // counts only if it is flagged as a system app.
            ApplicationInfo miuiCloudServiceApp = packageManager.getPackageInfo("com.miui.cloudservice", 0).applicationInfo;
            if ((miuiCloudServiceApp.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                miuiDevice = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        return miuiDevice;
    }
	
	public static String getAndroidId() {
        // A null ANDROID_ID becomes "unknown", and the value is URI-encoded before it is returned.
        String androidId = Settings.Secure.getString(WeatherApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            androidId = "unknown";
        }
        return Uri.encode(androidId);
    }
	
	public static float getDensity() {
		return WeatherApp.getContext().getResources().getDisplayMetrics().density;
	}
	
	public static int toPixels(int dipValue) {
        DisplayMetrics metrics = WeatherApp.getContext().getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi rather than the density bucket. For example, with xdpi
        // 320, 20 dip gives 320 / 160 × 20 = 40 pixels.
        return Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * dipValue);
	}
	
}
