/*
 * Looks up string and boolean resources by name at runtime, searching the app's own package, so
 * donation settings can be read without generated resource ids.
 */
package pro.caltalio.weather.donations;

import android.content.Context;
import android.content.res.Resources;

public class DonationResources {
	public static String getStringResource(Context context, String name) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(name, "string", context.getApplicationInfo().packageName);
		// getIdentifier returns 0 for an unknown name or type, so a missing resource throws
		// instead of returning a default.
		if (resourceId == 0) {
			throw new IllegalArgumentException("No resource string found with name " + name);
		} else {
			return context.getString(resourceId);
		}
	}
	
	public static boolean getBooleanResource(Context context, String name) {
		Resources resources = context.getResources();
		int resourceId = resources.getIdentifier(name, "bool", context.getApplicationInfo().packageName);
		if (resourceId == 0) {
			throw new IllegalArgumentException("No resource boolean found with name " + name);
		} else {
			return context.getResources().getBoolean(resourceId);
		}
	}
}
