package pro.caltalio.weather.forecast;

import java.io.Serializable;
import java.util.List;

import pro.caltalio.weather.model.CurrentWeather;

/**
 * Lists are stored as passed. Serialising the bundle also needs every weather and hourly element to
 * be serializable.
 */
public class ForecastBundle implements Serializable {
	private List<CurrentWeather> weather;
	private List<pro.caltalio.weather.model.DailyForecast> hourly;
	private DailyForecast city;

	public ForecastBundle(DailyForecast city, List<CurrentWeather> weather, List<pro.caltalio.weather.model.DailyForecast> hourly) {
		this.city = city;
		this.weather = weather;
		this.hourly = hourly;
	}

	public List<CurrentWeather> getWeather() {
		return weather;
	}

	public List<pro.caltalio.weather.model.DailyForecast> getHourly() {
		return hourly;
	}

	public DailyForecast getCity() { return city; }
}
