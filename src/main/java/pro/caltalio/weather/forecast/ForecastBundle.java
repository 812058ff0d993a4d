package pro.caltalio.weather.forecast;

import java.io.Serializable;
import java.util.List;

import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.model.DailyWeather;

/**
 * Lists are stored as passed. Serialising the bundle also needs every hourly and daily element to
 * be serializable.
 */
public class ForecastBundle implements Serializable {
	private List<CurrentWeather> hourly;
	private List<DailyWeather> daily;
	private DailyForecast current;

	public ForecastBundle(DailyForecast current, List<CurrentWeather> hourly, List<DailyWeather> daily) {
		this.current = current;
		this.hourly = hourly;
		this.daily = daily;
	}

	public List<CurrentWeather> getHourly() {
		return hourly;
	}

	public List<DailyWeather> getDaily() {
		return daily;
	}

	public DailyForecast getCurrent() { return current; }
}
