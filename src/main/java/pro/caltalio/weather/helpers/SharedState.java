/*
 * Process-wide mutable values held in public static fields with no synchronization. forecastDays
 * starts at 7.
 */
package pro.caltalio.weather.helpers;

import android.os.PowerManager;

public class SharedState {

	public static PowerManager.WakeLock wakeLock = null;
	public static int forecastDays = 7;
	public static int screenshotState = 0;
    public static String lastStatus = "";
    
}
