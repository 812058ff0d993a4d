/*
 * Picks Celsius or Fahrenheit strings from forecast and current-weather models, based on the
 * temperature unit stored in the shared Preferences instance. The Celsius values are read first,
 * so any unit value other than the two recognised keys leaves Celsius in place.
 */
package pro.caltalio.weather.helpers;

import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;

public class TemperatureFormatter {
	
	public String formatTemperature(DailyForecast hourlyEntry) {
		Preferences pref = Preferences.getInstance();
		
		String temp = hourlyEntry.getTemperatureCelsius();
		
		String units = pref.getTemperatureUnits();
		// units must not be null, since equals is called on it.
		if (units.equals("temperature_units_c")) {
			temp = hourlyEntry.getTemperatureCelsius();
		} else if (units.equals("temperature_units_f")) {
			temp = hourlyEntry.getTemperatureFahrenheit();
		}
				
		return temp;
	}

	public TemperatureInfo toTemperatureInfo(CurrentWeather weather) {
		TemperatureInfo tempInfo = new TemperatureInfo();
		
		Preferences pref = Preferences.getInstance();
		
		// These Celsius values are the fallback when the unit setting matches neither key.
		tempInfo.current = weather.getTemperatureCelsius();
		tempInfo.high = weather.getTemperatureHighCelsius();
		tempInfo.low = weather.getTemperatureLowCelsius();
		tempInfo.feelsLike = weather.getFeelsLikeCelsius();
		
		String units = pref.getTemperatureUnits();
		if (units.equals("temperature_units_c")) {
			tempInfo.current = weather.getTemperatureCelsius();
			tempInfo.high = weather.getTemperatureHighCelsius();
			tempInfo.low = weather.getTemperatureLowCelsius();
			tempInfo.feelsLike = weather.getFeelsLikeCelsius();

		} else if (units.equals("temperature_units_f")) {
			tempInfo.current = weather.getTemperatureFahrenheit();
			tempInfo.high = weather.getTemperatureHighFahrenheit();
			tempInfo.low = weather.getTemperatureLowFahrenheit();
			tempInfo.feelsLike = weather.getFeelsLikeFahrenheit();
		}
		
		return tempInfo;
	}

	/**
	 * An inner, non-static class, so each instance belongs to a TemperatureFormatter; a field
	 * stays an empty string only until one of the assignments above sets it.
	 */
	public class TemperatureInfo {
		public String current = "";
		public String high = "";
		public String low = "";
		public String feelsLike = "";
	}
	
}
