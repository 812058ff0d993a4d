/*
 * Decides whether a weather update may use the network now. It returns a localized reason string
 * when it may not and null when it may. getNetworkError checks, in order: no active network, the
 * Wi-Fi-only preference on mobile data, roaming with roaming updates off on mobile data, and
 * finally quiet hours. The singleton Preferences supplies the user settings, and WeatherApp's
 * context supplies the connectivity service and strings.
 */
package pro.caltalio.weather.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.security.Security;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.preferences.Preferences;

public class NetworkChecker {

    public enum NetworkType { NETWORK_GSM, NETWORK_WIFI };
    private Preferences preferences = Preferences.getInstance();

	private boolean isRoaming(ConnectivityManager connectivityManager) {
        boolean result = false;

        // Any exception while querying is treated as not roaming.
        try{
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.isRoaming()) {
                	result = true;
                }
            }
        }catch (Exception e){

        }

        return result;
    }
	
	public String getNetworkError() {
		String result = null;
		try{
			ConnectivityManager connMgr = (ConnectivityManager)WeatherApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!isNetworkAvailable(connMgr))
				result = WeatherApp.getContext().getString(R.string.network_error);
			else {
				NetworkChecker.NetworkType ntype = getNetworkType();
				// getNetworkType can return null, which is not NETWORK_GSM, so neither the
				// Wi-Fi-only check nor the roaming check blocks in that case.
				if (preferences.isOnlyWiFiUpdate() && (ntype == NetworkChecker.NetworkType.NETWORK_GSM)) {
					result = WeatherApp.getContext().getString(R.string.network_wifi_only);
				} else {
					if (isRoaming(connMgr)&&(!preferences.isRoamingUpdate()) && (ntype == NetworkChecker.NetworkType.NETWORK_GSM))
						result = WeatherApp.getContext().getString(R.string.network_in_roaming);
				}
			}
		}
		catch(Exception e){
			// An exception here leaves result null, so only the quiet-hours check below can still
			// produce a reason.
			Log.e("NETWORK","",e);
		}
		
		// Quiet hours are reported only when no network reason was found, so a network reason
		// takes priority.
		if (result == null && isQuietHours()) {
			result = WeatherApp.getContext().getString(R.string.network_in_quiet_hours);
		}
		
		return result;
	}

    public boolean isNetworkAvailable(ConnectivityManager connMgr) {
        try {
            // Sets the Java DNS cache time-to-live to zero on every call, so later host lookups
            // are not served from the cache.
            Security.setProperty("networkaddress.cache.ttl" , "0");
            System.setProperty("networkaddress.cache.ttl", "0");
        }catch(Exception e){

        }
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        // Any active network counts, without checking whether it is actually connected.
        return activeNetwork != null;
    }
	
	public NetworkType getNetworkType() {
		NetworkType result = null;
		
		try{
			ConnectivityManager connMgr = (ConnectivityManager)WeatherApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfoGPRS = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo netInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Mobile is checked first, so when mobile and Wi-Fi both report connected or
			// connecting, the result is NETWORK_GSM. If neither does, or a lookup throws, the
			// result is null.
			if (netInfoGPRS.isConnectedOrConnecting()) {
				result = NetworkType.NETWORK_GSM;
			}
			else {
				if (netInfoWIFI.isConnectedOrConnecting()) { 
					result = NetworkType.NETWORK_WIFI;
				}
			}
		}catch(Exception e){
			Log.e("NETWORK","",e);
		}
		
		return result;
	}
	
	public boolean isQuietHours() {
		return preferences.isQuietHoursEnabled() && preferences.isInQuietHours();
	}
}
