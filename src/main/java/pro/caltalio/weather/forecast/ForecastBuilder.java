/*
 * Turns a list of CurrentWeather entries into display rows for the daily forecast. Element 0 is
 * skipped and the count is capped by SharedState.forecastDays. Each row gets whole-number high and
 * low temperatures with a degree sign, a date in the order set by the date-format preference, a
 * short weekday and the condition icon code.
 */
package pro.caltalio.weather.forecast;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.model.CurrentWeather;
import pro.caltalio.weather.preferences.Preferences;

public class ForecastBuilder {

	public static class ForecastRow {
		public String date;
		public int highTemp;
		public int lowTemp;
		public String highText;
		public String lowText;
		public String iconCode;
		public boolean highlighted;
		public String weekday;

		/**
		 * Temperatures start at 0, which buildDays keeps when parsing fails; text fields and
		 * iconCode start null.
		 */
		public ForecastRow() {
			this.date = null;
			this.highTemp = 0;
			this.lowTemp = 0;
			this.highlighted = false;
			this.weekday = null;
		}
	}

	/**
	 * Null in gives null out; an empty or one-element list gives an empty list, since the loop
	 * starts at index 1.
	 */
	public ArrayList<ForecastRow> buildDays(List<CurrentWeather> forecastList, Context context) {
		if (forecastList == null) {
			return null;
		}

		TemperatureFormatter temperatureFormatter = new TemperatureFormatter();
		DateFormatter dateFormatter = new DateFormatter();
		Preferences prefs = Preferences.getInstance();

		// Any preference value other than the two checked keeps day-first order.
		String dateFormat = "dd MMM";

		if (prefs.getDateFormat().equals("date_format_dmy")) {
			dateFormat = "dd MMM";
		} else if (prefs.getDateFormat().equals("date_format_mdy")) {
			dateFormat = "MMM dd";
		}

		ArrayList<ForecastRow> rows = new ArrayList<ForecastRow>();

		if (forecastList.size() > 0) {
			int numDays = forecastList.size();
			// With 10 entries and forecastDays 5, numDays becomes 6 and indices 1 to 5 give 5
			// rows; with 4 entries it stays 4 and gives 3 rows.
			numDays = numDays > 0 && numDays > SharedState.forecastDays ? SharedState.forecastDays + 1 : numDays;

            for (int i = 1; i < numDays; i++) {
                ForecastRow day = new ForecastRow();
                // If the formatter or the parse throws, the temperatures keep 0 (high keeps its
                // value when only the low fails), so the texts read 0 degrees.
                try {
                    day.highTemp = Integer.valueOf(temperatureFormatter.toTemperatureInfo(forecastList.get(i)).high);
                    day.lowTemp = Integer.valueOf(temperatureFormatter.toTemperatureInfo(forecastList.get(i)).low);
                } catch (Exception ex) {
                }

                // A high of 21 becomes "21" followed by the degree sign.
                day.highText = day.highTemp + "\u00B0";
                day.lowText = day.lowTemp + "\u00B0";
                day.date = dateFormatter.formatWithPattern(dateFormat, forecastList.get(i).date);
                day.weekday = dateFormatter.formatWithPattern("EEE", forecastList.get(i).date);
                day.iconCode = forecastList.get(i).conditionIcon;

                rows.add(day);
            }
		}

		return rows;
	}
}
