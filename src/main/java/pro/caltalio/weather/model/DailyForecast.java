/*
 * Derives display values from stored forecast readings. Temperature is stored in Celsius and wind
 * speed in km/h. The converting getters parse those strings, round the converted value and return
 * "-" when parsing fails. The constructor fills every text field with "-", so getters return the
 * placeholder until a setter supplies data.
 */
package pro.caltalio.weather.model;

import java.io.Serializable;

/**
 * One hourly forecast entry, with values kept as strings as received. Null passed to most setters
 * stores "-" so the UI always has something to show.
 */
public class DailyForecast implements Serializable {
	/**
	 * Sentinel left in place when a conversion's parse fails, mapped to "-" on return.
	 */
	public int unsetValue = -9999;

	public static String EMPTY_VALUE = "-";

	public String location;
	public String temperatureCelsius;

	public String date;
	public String conditionIcon;
	public String condition;
	public String windDirection;

	public String windSpeedKmh;

	public DailyForecast() {
		this.location = EMPTY_VALUE;
		this.temperatureCelsius = EMPTY_VALUE;
		this.date = EMPTY_VALUE;
		this.conditionIcon = EMPTY_VALUE;
		this.condition = EMPTY_VALUE;
		this.windDirection = EMPTY_VALUE;
		this.windSpeedKmh = EMPTY_VALUE;
	}

	public String getDate() {
		return date;
	}

	public void setLocation(String location) {
		if (location == null) {
			this.location = EMPTY_VALUE;
		} else {
			this.location = location;
		}
	}

	public String getTemperatureCelsius() {
		return temperatureCelsius;
	}

	public void setTemperatureCelsius(String temperature) {
		if (temperature == null) {
			this.temperatureCelsius = EMPTY_VALUE;
		} else {
			this.temperatureCelsius = temperature;
		}
	}

	/**
	 * Parses the Celsius text and rounds Celsius × 1.8 + 32, so "-5" gives "23" and "25.5" gives
	 * "78" (77.9).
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

	public void setConditionIcon(String conditionIcon) {
		if (conditionIcon == null) {
			this.conditionIcon = EMPTY_VALUE;
		} else {
			this.conditionIcon  = conditionIcon;
		}
	}

	public String getConditionIcon() {
		return conditionIcon;
	}

	public void setCondition(String condition) {
		if (condition == null) {
			this.condition = EMPTY_VALUE;
		} else {
			this.condition = condition;
		}
	}

	public String getCondition() {
		return condition;
	}
	
	public void setDate(String date) {
		if (date == null) {
			this.date = EMPTY_VALUE;
		} else {
			this.date = date;
		}
	}

	public String getWindDirection() {
		return windDirection;
	}

	public void setWindDirection(String direction) {
		if (direction == null) {
			// Null becomes an empty string, unlike the "-" the constructor sets, so a direction
			// cleared this way shows as blank.
			this.windDirection = "";
		} else {
			this.windDirection  = direction;
		}
	}

	/**
	 * Returns the raw km/h string, the same as getWindSpeedKmh.
	 */
	public String getWindSpeed() {
		return this.getWindSpeedKmh();
	}

	public void setWindSpeedKmh(String windSpeed) {
		if (windSpeed == null) {
			this.windSpeedKmh = EMPTY_VALUE;
		} else {
			this.windSpeedKmh = windSpeed;
		}
	}

	/**
	 * Rounds km/h divided by 3.6, so "50" gives "14" (13.89); the wind formatter uses this for its
	 * m/s setting.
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

	public String getWindSpeedKmh() {
		return windSpeedKmh;
	}

	/**
	 * Rounds km/h × 0.621371192, so "50" gives "31" (31.07).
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

	
	/**
	 * Renders every rounded conversion in this class.
	 */
	public static String intToString(int value) {
		return Integer.toString(value);
	}
}
