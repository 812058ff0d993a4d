/*
 * Turns raw wind data into display text using the app's string resources. One method maps compass
 * codes or words to localized labels. Two overloads pick the wind speed value and unit label, for
 * an hourly entry or for current weather, according to the stored units setting. All of them reach
 * resources through WeatherApp.getInstance().
 */
package pro.caltalio.weather.helpers;

import android.content.res.Resources;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;

public class WindFormatter {
	/**
	 * Matches case-insensitively, so "NNE" and "nne" both give the nne label, and short and long
	 * forms such as "n" and "north" share a label. Unmatched text is returned unchanged, and a
	 * null argument throws NullPointerException on the first comparison.
	 */
	public String translateWindDirection(String direction) {
		Resources resources = WeatherApp.getInstance().getResources();
		
		if (direction.equalsIgnoreCase("n")) {
			direction = resources.getString(R.string.wind_n);
		} else if (direction.equalsIgnoreCase("north")) { 
			direction = resources.getString(R.string.wind_n);
		} else if (direction.equalsIgnoreCase("south")) {
			direction = resources.getString(R.string.wind_s);
		} else if (direction.equalsIgnoreCase("west")) {
			direction = resources.getString(R.string.wind_w);
		} else if (direction.equalsIgnoreCase("east")) {
			direction = resources.getString(R.string.wind_e);
		} else if (direction.equalsIgnoreCase("ne")) {
			direction = resources.getString(R.string.wind_ne);
		} else if (direction.equalsIgnoreCase("nne")) {
			direction = resources.getString(R.string.wind_nne);
		} else if (direction.equalsIgnoreCase("nw")) {
			direction = resources.getString(R.string.wind_nw);
		} else if (direction.equalsIgnoreCase("nnw")) {
			direction = resources.getString(R.string.wind_nnw);
		} else if (direction.equalsIgnoreCase("s")) {
			direction = resources.getString(R.string.wind_s);
		} else if (direction.equalsIgnoreCase("se")) {
			direction = resources.getString(R.string.wind_se);
		} else if (direction.equalsIgnoreCase("sse")) {
			direction = resources.getString(R.string.wind_sse);
		} else if (direction.equalsIgnoreCase("sw")) {
			direction = resources.getString(R.string.wind_sw);
		} else if (direction.equalsIgnoreCase("ssw")) {
			direction = resources.getString(R.string.wind_ssw);
		}  else if (direction.equalsIgnoreCase("e")) {
			direction = resources.getString(R.string.wind_e);
		} else if (direction.equalsIgnoreCase("w")) {
			direction = resources.getString(R.string.wind_w);
		} else if (direction.equalsIgnoreCase("ene")) {
			direction = resources.getString(R.string.wind_ene);
		} else if (direction.equalsIgnoreCase("ese")) {
			direction = resources.getString(R.string.wind_ese);
		} else if (direction.equalsIgnoreCase("wnw")) {
			direction = resources.getString(R.string.wind_wnw);
		} else if (direction.equalsIgnoreCase("wsw")) {
			direction = resources.getString(R.string.wind_wsw);
		} else if (direction.equalsIgnoreCase("variable")) {
			direction = resources.getString(R.string.wind_variable);
		}

		return direction;
	}

	/**
	 * Returns a two-element array of value then unit label, so callers read index 0 and 1. The
	 * speed is derived from the stored km/h string; for example "36" with the mps setting gives
	 * "10" and the m/s label.
	 */
	public String[] getWindSpeedWithUnits(DailyForecast hourlyEntry) {
		String windSpeedValue = "";
		String windSpeedUnitString = "";

		Preferences preferences = Preferences.getInstance();
		String[] windSpeedItem = {
				windSpeedValue,
				windSpeedUnitString };

		windSpeedValue = hourlyEntry.getWindSpeedMps();
		String unitsPreference = preferences.getWindSpeedUnits();
		String windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mps);
		// Only the exact keys for m/s and km/h are matched; any other setting falls through to
		// mph, so "36" km/h shows as "22" (22.37 rounded).
		if (unitsPreference.equals("wind_speed_units_mps")) {
			windSpeedValue = hourlyEntry.getWindSpeedMps();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mps);
		} else if (unitsPreference.equals("wind_speed_units_kmph")) {
			windSpeedValue = hourlyEntry.getWindSpeedKmh();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_kmph);
		} else {
			windSpeedValue = hourlyEntry.getWindSpeedMph();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mph);
		}

		windSpeedItem[0] = windSpeedValue;
		windSpeedItem[1] = windSpeedUnits;

		return windSpeedItem;
	}

	/**
	 * Same logic as the overload for hourly entries, so a unit added to one must be added to the other.
	 */
	public String[] getWindSpeedWithUnits(CurrentWeather currentWeather) {
		String windSpeedValue = "";
		String windSpeedUnitString = "";

		Preferences preferences = Preferences.getInstance();
		String[] windSpeedItem = {
				windSpeedValue,
				windSpeedUnitString };

		windSpeedValue = currentWeather.getWindSpeedMps();
		String unitsPreference = preferences.getWindSpeedUnits();
		String windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mps);
		if (unitsPreference.equals("wind_speed_units_mps")) {
			windSpeedValue = currentWeather.getWindSpeedMps();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mps);
		} else if (unitsPreference.equals("wind_speed_units_kmph")) {
			windSpeedValue = currentWeather.getWindSpeedKmh();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_kmph);
		} else {
			windSpeedValue = currentWeather.getWindSpeedMph();
			windSpeedUnits = WeatherApp.getInstance().getResources().getString(R.string.wind_speed_units_mph);
		}

		windSpeedItem[0] = windSpeedValue;
		windSpeedItem[1] = windSpeedUnits;

		return windSpeedItem;
	}
}
