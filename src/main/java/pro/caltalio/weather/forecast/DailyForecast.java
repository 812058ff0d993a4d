package pro.caltalio.weather.forecast;

import java.io.Serializable;

/**
 * Kept Serializable because ForecastBundle holds one and is itself Serializable.
 */
public class DailyForecast implements Serializable {
	private String name;
	private String label;
    private float latitude;
    private float longitude;
	private String icon;
	private String summary;
	private int code;
	private int precipChance;

	/**
	 * Strings start empty and numbers at zero, so no getter returns null for an object built here.
	 */
	public DailyForecast() {
		name = "";
		label = "";
		latitude = 0;
		longitude = 0;
		icon = "";
		summary = "";
		code = 0;
		precipChance = 0;
	}

	public DailyForecast(String name, float latitude, float longitude, String icon, int code) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.icon = icon;
		this.summary = "";
		this.code = code;
		this.precipChance = 0;
	}

	public DailyForecast(String name, float latitude, float longitude, String icon, String summary, int code) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.icon = icon;
		// A null summary becomes empty here. The next constructor stores it as given, and
		// getSummary replaces null when it is first read.
		this.summary = summary == null ? "" : summary;
		this.code = code;
		this.precipChance = 0;
	}

	public DailyForecast(String name, float latitude, float longitude, String icon, String summary, int code, int precipChance) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.icon = icon;
		this.summary = summary;
		this.code = code;
		this.precipChance = precipChance;
	}

	public String getName() { return name; }

	public float getLatitude() { return latitude; }

	public float getLongitude() { return longitude; }

	public String getIcon() {
		return icon;
	}

	public String getSummary() {
		// Replaces a null summary with an empty string and keeps it, so callers never get null.
		if (summary == null) {
			summary = "";
		}
		return summary;
	}

	public int getCode() {
		return code;
	}

	public int getPrecipChance() { return precipChance; }

	@Override
	public String toString() {
		return name;
	}
}
