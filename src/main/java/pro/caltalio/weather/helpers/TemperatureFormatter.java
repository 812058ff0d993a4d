package pro.caltalio.weather.helpers;

import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;

public class TemperatureFormatter {
	
	/**
	 * Any units value other than the two known keys falls back to Celsius. getTemperatureUnits
	 * must not return null, or equals throws.
	 */
	public String formatTemperature(DailyForecast forecast) {
		Preferences pref = Preferences.getInstance();
		
		String temp = forecast.getTemperatureCelsius();
		
		String units = pref.getTemperatureUnits();
		if (units.equals("temperature_units_c")) {
			temp = forecast.getTemperatureCelsius();
		} else if (units.equals("temperature_units_f")) {
			temp = forecast.getTemperatureFahrenheit();
		}
				
		return temp;
	}

	public TemperatureInfo toTemperatureInfo(CurrentWeather currentCity) {
		TemperatureInfo tempInfo = new TemperatureInfo();
		
		Preferences pref = Preferences.getInstance();
		
		// Celsius values are filled first, so an unrecognized units preference still yields
		// values.
		tempInfo.current = currentCity.getTemperatureCelsius();
		tempInfo.high = currentCity.getTemperatureHighCelsius();
		tempInfo.low = currentCity.getTemperatureLowCelsius();
		tempInfo.feelsLike = currentCity.getFeelsLikeCelsius();
		
		String units = pref.getTemperatureUnits();
		if (units.equals("temperature_units_c")) {
			tempInfo.current = currentCity.getTemperatureCelsius();
			tempInfo.high = currentCity.getTemperatureHighCelsius();
			tempInfo.low = currentCity.getTemperatureLowCelsius();
			tempInfo.feelsLike = currentCity.getFeelsLikeCelsius();

		} else if (units.equals("temperature_units_f")) {
			tempInfo.current = currentCity.getTemperatureFahrenheit();
			tempInfo.high = currentCity.getTemperatureHighFahrenheit();
			tempInfo.low = currentCity.getTemperatureLowFahrenheit();
			tempInfo.feelsLike = currentCity.getFeelsLikeFahrenheit();
		}
		
		return tempInfo;
	}

	/**
	 * Because this is an inner class, an instance needs an enclosing TemperatureFormatter. Every
	 * field starts as an empty string.
	 */
	public class TemperatureInfo {
		public String current = "";
		public String high = "";
		public String low = "";
		public String feelsLike = "";
	}
	
}
