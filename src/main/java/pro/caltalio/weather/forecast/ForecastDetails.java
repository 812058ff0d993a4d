package pro.caltalio.weather.forecast;

/**
 * Mutable holder for weather details. Numbers default to 0 and windDirection to null until set.
 * Fields are package-private, so classes in this package can write them directly.
 */
public class ForecastDetails {

	int humidity;
	int pressure;
	int windSpeed;
	int visibility;
	int uvIndex;
	String windDirection;

	public int getHumidity() {
		return humidity;
	}

	public void setWindDirection(String windDirection) {
		this.windDirection = windDirection;
	}

	public void setHumidity(int humidity) {
		this.humidity = humidity;
	}

	public int getPressure() {
		return pressure;
	}

	public void setPressure(int pressure) {
		this.pressure = pressure;
	}

	public int getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(int windSpeed) {
		this.windSpeed = windSpeed;
	}

	public int getVisibility() {
		return visibility;
	}

	public void setVisibility(int visibility) {
		this.visibility = visibility;
	}

	public int getUvIndex() {
		return uvIndex;
	}

	public void setUvIndex(int uvIndex) {
		this.uvIndex = uvIndex;
	}

	public String getWindDirection() {
		return windDirection;
	}

}
