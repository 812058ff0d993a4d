package pro.caltalio.weather.forecast;

import java.io.Serializable;
import java.util.List;

import pro.caltalio.weather.model.CurrentWeather;

/**
 * Lists are stored as passed. Serialising the bundle also needs every hourly and daily element to
 * be serializable.
 */
public class ForecastBundle implements Serializable {
	private List<CurrentWeather> hourly;
	private List<pro.caltalio.weather.model.DailyForecast> daily;
	private DailyForecast current;

	public ForecastBundle(DailyForecast current, List<CurrentWeather> hourly, List<pro.caltalio.weather.model.DailyForecast> daily) {
		this.current = current;
		this.hourly = hourly;
		this.daily = daily;
	}

	public List<CurrentWeather> getHourly() {
		return hourly;
	}

	public List<pro.caltalio.weather.model.DailyForecast> getDaily() {
		return daily;
	}

	public DailyForecast getCurrent() { return current; }
}
