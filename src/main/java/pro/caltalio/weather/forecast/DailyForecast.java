/*
 * Serializable record of one place: display name, coordinates, country code, region and two int
 * flags, with read-only getters. The constructors differ only in which values are passed; anything
 * not passed defaults to an empty string or 0, and label is always set to empty. toString gives
 * just the name.
 */
package pro.caltalio.weather.forecast;

import java.io.Serializable;

public class DailyForecast implements Serializable {
	private String name;
	private String label;
    private float latitude;
    private float longitude;
	private String countryCode;
	private String region;
	private int gpsFlag;
	private int homeFlag;

	public DailyForecast() {
		name = "";
		label = "";
		latitude = 0;
		longitude = 0;
		countryCode = "";
		region = "";
		gpsFlag = 0;
		homeFlag = 0;
	}

	/**
	 * Region becomes empty and homeFlag 0 here, since neither is passed.
	 */
	public DailyForecast(String name, float latitude, float longitude, String countryCode, int gpsFlag) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.countryCode = countryCode;
		this.region = "";
		this.gpsFlag = gpsFlag;
		this.homeFlag = 0;
	}

	public DailyForecast(String name, float latitude, float longitude, String countryCode, String region, int gpsFlag) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.countryCode = countryCode;
		// A null region becomes empty here. The next constructor stores it as given, and
		// getRegion replaces null when it is first read.
		this.region = region == null ? "" : region;
		this.gpsFlag = gpsFlag;
		this.homeFlag = 0;
	}

	/**
	 * The only constructor that takes homeFlag; a null region stays null until getRegion is first
	 * called.
	 */
	public DailyForecast(String name, float latitude, float longitude, String countryCode, String region, int gpsFlag, int homeFlag) {
		this.name = name;
		this.label = "";
		this.latitude = latitude;
		this.longitude = longitude;
		this.countryCode = countryCode;
		this.region = region;
		this.gpsFlag = gpsFlag;
		this.homeFlag = homeFlag;
	}

	public String getName() { return name; }

	public float getLatitude() { return latitude; }

	public float getLongitude() { return longitude; }

	public String getCountryCode() {
		return countryCode;
	}

	public String getRegion() {
		// Replaces a null region with an empty string and keeps it, so callers never get null.
		if (region == null) {
			region = "";
		}
		return region;
	}

	public int getGpsFlag() {
		return gpsFlag;
	}

	public int getHomeFlag() { return homeFlag; }

	/**
	 * Returns the name alone, which is null if a constructor was given a null name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
