/*
 * Holds one snapshot of current conditions, with most readings kept as the strings received and
 * "-" wherever a value is absent. Setters replace null with a fallback, usually "-". Converting
 * getters parse the stored metric string, convert and round it, and return "-" whenever parsing
 * fails, which keeps bad or missing input away from the UI. Sunrise and sunset are kept both as
 * text and as hour and minute numbers. The setters parse text into the numbers, and the format
 * methods rebuild the text from them.
 */
package pro.caltalio.weather.model;

import java.io.Serializable;
import java.util.TimeZone;

public class CurrentWeather implements Serializable {
	/**
	 * Sentinel for a failed conversion: each converting getter starts with it and shows "-" if it
	 * was never replaced.
	 */
	public int unsetValue = -9999;
	
	/**
	 * Placeholder for missing values and for conversions that cannot parse; it is static and not
	 * final, so assigning it changes the fallback used by all later setters and instances.
	 */
	public static String EMPTY_VALUE = "-";

	/**
	 * Defaults of 7:00 and 19:00 apply until setSunriseTime or setSunsetTime parses real times.
	 */
	public int sunriseHour = 7;
	public int sunriseMinute = 0;
	public int sunsetHour = 19;
	public int sunsetMinute = 0;
	public String sunriseTime = EMPTY_VALUE, sunsetTime = EMPTY_VALUE;
	
	public boolean dayTime = true;

	public int utcOffset = -1;
	public int dstOffset = -1;
	public String location = EMPTY_VALUE;
	public String timeZone = EMPTY_VALUE;

	public String title;
	public String uvIndex;
	public long updateTimestamp;

	public String windGust = EMPTY_VALUE;
	public String temperatureCelsius = EMPTY_VALUE;
	public String feelsLikeCelsius = EMPTY_VALUE;
	public String condition = EMPTY_VALUE;
	public String windDirection = EMPTY_VALUE;
	public String windSpeedKmh = EMPTY_VALUE;
	public String pressureHpa = EMPTY_VALUE;
	public String humidity = EMPTY_VALUE;
	public String visibilityMeters = EMPTY_VALUE;
	public String date = EMPTY_VALUE;
	public String temperatureHighCelsius = EMPTY_VALUE;
	public String temperatureLowCelsius = EMPTY_VALUE;
	/**
	 * Unlike the other strings this starts null and only becomes "-" once setConditionIcon
	 * receives null.
	 */
	public String conditionIcon;
	public int moonIllumination, moonAge;


	public CurrentWeather() {
		// Gives title and uvIndex the "-" placeholder and the update time 0; conditionIcon is left
		// null.
		this.dayTime = true;
		this.title = EMPTY_VALUE;
		this.uvIndex = EMPTY_VALUE;
		this.updateTimestamp = 0;
	}

	/**
	 * Pads only the minute, so hour 6 and minute 5 give "6:05" while hour 18 and minute 30 give
	 * "18:30"; the result also replaces sunriseTime.
	 */
	public String formatSunriseTime() {
		String sunriseMS = "" + sunriseMinute;
		if (sunriseMinute < 10)
			sunriseMS = "0" + sunriseMinute;

		sunriseTime = sunriseHour + ":" + sunriseMS;
		return sunriseTime;
	}

	public String formatSunsetTime() {
		String sunsetMS = "" + sunsetMinute;
		if (sunsetMinute < 10)
			sunsetMS = "0" + sunsetMinute;

		sunsetTime = sunsetHour + ":" + sunsetMS;
		return sunsetTime;
	}

	public boolean isDayTime() {
		return dayTime;
	}

	public String getUvIndex() {
		return uvIndex;
	}

	public long getUpdateTimestamp() {
		return updateTimestamp;
	}

	/**
	 * Null or empty stores 0; any other text must be a plain integer or Long.valueOf throws
	 * NumberFormatException.
	 */
	public void setUpdateTimestamp(String timestamp) {
		if (timestamp == null || timestamp.isEmpty()) {
			timestamp = "0";
		}
		this.updateTimestamp = Long.valueOf(timestamp);
	}

	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		if (location == null) {
			this.location = EMPTY_VALUE;
		} else {
			this.location = location;
		}
	}

	public String getTimeZone() {
		return timeZone;
	}
	
	public void setTimeZone(String timeZone) {
		if (timeZone == null) {
			// Null falls back to the device's default time zone ID rather than "-".
			this.timeZone = TimeZone.getDefault().getID();
		} else {
			this.timeZone = timeZone;
		}
	}

	public String getDate() {
		return date;
	}

	public void setTemperatureCelsius(String temperature) {
		if (temperature == null) {
			this.temperatureCelsius = EMPTY_VALUE;
		} else {
			this.temperatureCelsius = temperature;
		}
	}

	public String getTemperatureCelsius() {
		return temperatureCelsius;
	}

	public void setFeelsLikeCelsius(String temperature) {
		if (temperature == null) {
			this.feelsLikeCelsius = EMPTY_VALUE;
		} else {
			this.feelsLikeCelsius = temperature;
		}
	}

	/**
	 * Parses the Celsius text as a float and rounds the Fahrenheit result, so "20" gives "68", and
	 * "-" or any non-number gives "-".
	 */
	public String getTemperatureFahrenheit() {
		int result = unsetValue;

		try {
			double tempFahrenheit = Float.parseFloat(this.temperatureCelsius);
			tempFahrenheit = tempFahrenheit * 1.8 + 32.0;
			result = (int) Math.round(tempFahrenheit);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	public void setCondition(String condition) {
		if (condition == null) {
			this.condition = EMPTY_VALUE;
		} else {
			this.condition = condition;
		}
	}

	public String getFeelsLikeCelsius() {
		return feelsLikeCelsius;
	}
	
	public void setConditionIcon(String icon) {
		if (icon == null) {
			this.conditionIcon = EMPTY_VALUE;
		} else {
			this.conditionIcon = icon;
		}
	}

	/**
	 * Same conversion as getTemperatureFahrenheit, applied to the feels-like value.
	 */
	public String getFeelsLikeFahrenheit() {
		int result = unsetValue;

		try {
			double tempFahrenheit = Float.parseFloat(this.feelsLikeCelsius);
			tempFahrenheit = tempFahrenheit * 1.8 + 32.0;
			result = (int) Math.round(tempFahrenheit);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}
	
	public void setWindDirection(String direction) {
		if (direction == null) {
			// Null stores an empty string rather than "-", which the wind direction translation
			// then returns unchanged.
			this.windDirection = "";
		} else {
			this.windDirection  = direction;
		}
	}

	public String getCondition() {
		return condition;
	}

	public void setWindSpeedKmh(String windSpeed) {
		if (windSpeed == null) {
			this.windSpeedKmh = EMPTY_VALUE;
		} else {
			this.windSpeedKmh = windSpeed;
		}
	}

	public String getConditionIcon() {
		return conditionIcon;
	}

	public void setPressureHpa(String pressure) {
		if (pressure == null) {
			this.pressureHpa = EMPTY_VALUE;
		} else {
			this.pressureHpa  = pressure;
		}
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setHumidity(String humidity) {
		if (humidity == null) {
			this.humidity = EMPTY_VALUE;
		} else {
			this.humidity  = humidity;
		}
	}

	/**
	 * Speed is stored only in km/h; this returns that raw string, and the m/s and mph getters
	 * derive from it.
	 */
	public String getWindSpeed() {
		return this.getWindSpeedKmh();
	}

	public void setVisibilityMeters(String visibility) {
		if (visibility == null) {
			this.visibilityMeters = EMPTY_VALUE;
		} else {
			this.visibilityMeters = visibility;
		}
	}

	/**
	 * Divides km/h by 3.6 and rounds, so "36" gives "10" and "20" gives "6" (5.56 rounded).
	 */
	public String getWindSpeedMps() {
		int result = unsetValue;

		try {
			double tempWindSpeedKmps = Float.parseFloat(windSpeedKmh);
			tempWindSpeedKmps = (tempWindSpeedKmps / 3.6);
			result = (int) Math.round(tempWindSpeedKmps);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	public void setDate(String date) {
		if (date == null) {
			this.date = EMPTY_VALUE;
		} else {
			this.date  = date;
		}
	}

	public String getWindSpeedKmh() {
		return windSpeedKmh;
	}

	public void setTemperatureHighCelsius(String temperatureHighCelsius) {
		if (temperatureHighCelsius == null) {
			this.temperatureHighCelsius = EMPTY_VALUE;
		} else {
			this.temperatureHighCelsius  = temperatureHighCelsius;
		}
	}

	/**
	 * Multiplies km/h by 0.621371192, the kilometre-to-mile factor, so "100" gives "62".
	 */
	public String getWindSpeedMph() {
		int result = unsetValue;

		try {
		    double tempWindSpeedKmh = Float.parseFloat(windSpeedKmh);
		    tempWindSpeedKmh = tempWindSpeedKmh * 0.621371192;
		    result = (int) Math.round(tempWindSpeedKmh);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	public void setTemperatureLowCelsius(String temperatureLowCelsius) {
		if (temperatureLowCelsius == null) {
			this.temperatureLowCelsius = EMPTY_VALUE;
		} else {
			this.temperatureLowCelsius  = temperatureLowCelsius;
		}
	}

	/**
	 * Alias for the raw hPa string.
	 */
	public String getPressure() {
		return this.getPressureHpa();
	}

	public void setSunriseTime(String sunriseTime) {
		if (sunriseTime == null) {
			this.sunriseTime = EMPTY_VALUE;
		} else {
			this.sunriseTime  = sunriseTime;
			// Expects "H:MM" or "HH:MM" and overwrites the hour and minute fields, so "6:05" gives 6
			// and 5. A non-numeric part makes Integer.parseInt throw NumberFormatException. Null
			// keeps the hour and minute as they were.
			this.sunriseHour = Integer.parseInt(this.sunriseTime.split(":")[0]);
			this.sunriseMinute = Integer.parseInt(this.sunriseTime.split(":")[1]);
		}
	}

	public String getPressureHpa() {
		return pressureHpa;
	}

	public void setSunsetTime(String sunsetTime) {
		if (sunsetTime == null) {
			this.sunsetTime = EMPTY_VALUE;
		} else {
			this.sunsetTime  = sunsetTime;
			// Same "H:MM" parsing as the sunrise setter; text without a colon throws
			// ArrayIndexOutOfBoundsException on the minute part.
			this.sunsetHour = Integer.parseInt(this.sunsetTime.split(":")[0]);
			this.sunsetMinute = Integer.parseInt(this.sunsetTime.split(":")[1]);
		}
	}

	/**
	 * Scales hPa by 0.75 and rounds, so "1013" gives "760" (759.75).
	 */
	public String getPressureMmHg() {
		int result = unsetValue;

		try {
		    double tempPressureHpa = Float.parseFloat(pressureHpa);
		    tempPressureHpa = tempPressureHpa * 0.75;
		    result = (int) Math.round(tempPressureHpa);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}
	
	/**
	 * Only "0" means night. Null, "1" and every other value mean day.
	 */
	public void setDayTime(String dayTime) {
		if (dayTime == null) {
			dayTime = "1";
		}
		if (dayTime.equals("0")) {
			this.dayTime = false;
		} else if (dayTime.equals("1")) {
			this.dayTime = true;
		} else {
			this.dayTime = true;
		}
	}

	public String getHumidity() {
		return humidity;
	}
	
	public void setUvIndex(String uvIndex) {
		if (uvIndex == null) {
			this.uvIndex = EMPTY_VALUE;
		} else {
			this.uvIndex  = uvIndex;
		}
	}

	public String getVisibilityMeters() {
		return visibilityMeters;
	}

	/**
	 * Keeps the fraction and uses Float.toString, so "10000" gives "10.0" and "1500" gives "1.5",
	 * unlike the whole-number conversions.
	 */
	public String getVisibilityKm() {
		float result = unsetValue;

		try {
		    float tempVisibilityMeters = Float.parseFloat(visibilityMeters);
		    result = (float)tempVisibilityMeters / 1000.0f;
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : Float.toString(result);
	}

	/**
	 * Converts metres to miles and rounds to a whole number, so "10000" gives "6" (6.21).
	 */
	public String getVisibilityMiles() {
		int result = unsetValue;

		try {
		    float tempVisibilityMeters = Float.parseFloat(visibilityMeters);
		    double tempVisibilityMiles = tempVisibilityMeters / 1000.0f * 0.621371192;
		    result = (int) Math.round(tempVisibilityMiles);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	public String getTemperatureHighCelsius() {
		return temperatureHighCelsius;
	}

	/**
	 * Same parse, convert and round steps as getTemperatureFahrenheit, applied to the daily high,
	 * so "30" gives "86".
	 */
	public String getTemperatureHighFahrenheit() {
		int result = unsetValue;

		try {
			double tempFahrenheit = Float.parseFloat(this.temperatureHighCelsius);
			tempFahrenheit = tempFahrenheit * 1.8 + 32.0;
			result = (int) Math.round(tempFahrenheit);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	public String getTemperatureLowCelsius() {
		return temperatureLowCelsius;
	}

	public String getTemperatureLowFahrenheit() {
		int result = unsetValue;

		try {
			double tempFahrenheit = Float.parseFloat(this.temperatureLowCelsius);
			tempFahrenheit = tempFahrenheit * 1.8 + 32.0;
			result = (int) Math.round(tempFahrenheit);
		} catch (Exception e) {}

		return result == unsetValue ? EMPTY_VALUE : intToString(result);
	}

	/**
	 * Shared formatter for every rounded conversion in this class, so a change here alters all of
	 * them.
	 */
	public static String intToString(int value) {
		return Integer.toString(value);
	}
}
