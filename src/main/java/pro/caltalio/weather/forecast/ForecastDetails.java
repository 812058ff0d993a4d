package pro.caltalio.weather.forecast;

/**
 * Mutable holder for an app widget's settings. Numbers default to 0 and cityName to null until set.
 * Fields are package-private, so classes in this package can write them directly.
 */
public class ForecastDetails {

	int cityIndex;
	int widgetId;
	int type;
	int theme;
	int style;
	String cityName;

	public int getCityIndex() {
		return cityIndex;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setCityIndex(int cityIndex) {
		this.cityIndex = cityIndex;
	}

	public int getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTheme() {
		return theme;
	}

	public void setTheme(int theme) {
		this.theme = theme;
	}

	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	public String getCityName() {
		return cityName;
	}

}
