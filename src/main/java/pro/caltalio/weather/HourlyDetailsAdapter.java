/*
 * Lists hourly forecast entries grouped by day, each with time, condition, temperature, wind and
 * an icon. The constructor stores the list and precomputes one date header per row, blank for
 * every row after the first of its day, plus the time pattern. getView reuses rows through
 * HourViewHolder and shows a header only where it is non-blank. It picks a background from the
 * neighbouring headers so each day reads as one block. getCount and getItem read the stored list
 * rather than the one passed to the superclass.
 */
package pro.caltalio.weather;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.DailyForecast;
import pro.caltalio.weather.preferences.Preferences;

public class HourlyDetailsAdapter extends ArrayAdapter {

    private Context context;
    private WindFormatter windHelper;
    private TemperatureFormatter temperatureHelper;
    private DateFormatter dateHelper;
    private Preferences preferences;
    private String timeFormat;
    private List<DailyForecast> hours;
    /**
     * hours and dateHeaders are index-aligned: dateHeaders has one entry per hour, blank where the
     * row continues the previous header's day.
     */
    private List<String> dateHeaders;

    private ForecastBundle forecastBundle;

    /**
     * The list passed to the superclass is also kept here. updateHours runs once, so the headers
     * and time pattern reflect the preferences at construction.
     */
    public HourlyDetailsAdapter(Context context, List<DailyForecast> hours) {
        super(context, R.layout.act_hourly_details_item, hours);
        this.context = context;
        this.preferences = Preferences.getInstance();
        this.temperatureHelper = new TemperatureFormatter();
        this.windHelper = new WindFormatter();
        this.dateHelper = new DateFormatter();

        this.updateHours(hours);
    }

    /**
     * Builds a header per row from the date text of getDate(), then clears all repeats. It also
     * picks the time pattern.
     */
    private void updateHours(List<DailyForecast> hours) {
        this.hours = hours;

        String format;
        String dateFormat = this.preferences.getDateFormat();
        // The day-month-year choice and the fallback use the same pattern. Only the month-day-year
        // setting puts the month before the day.
        if (dateFormat.equals("date_format_dmy")) {
            format = "EEEE, d MMMM";
        } else if (dateFormat.equals("date_format_mdy")) {
            format = "EEEE, MMMM d";
        } else {
            format = "EEEE, d MMMM";
        }

        this.dateHeaders = new ArrayList<String>();
        for (int i = 0; i < this.hours.size(); i++) {
            String date = this.dateHelper.formatWithPattern(format, this.hours.get(i).getDate());
            this.dateHeaders.add(date);
        }

        // only the first entry of each day keeps its header
        for (int i = 0; i < this.dateHeaders.size(); i++) {
            for (int j = i + 1; j < this.dateHeaders.size(); j++) {
                if (this.dateHeaders.get(j).equals(this.dateHeaders.get(i))) {
                    this.dateHeaders.set(j, "");
                }

            }
        }

        // "h:mma" gives e.g. "3:00PM". android.text.format.DateFormat reads "k" as hours 0–23, so
        // midnight shows as "0:00".
        this.timeFormat = this.preferences.getTimeFormat12h() ? "h:mma" : "k:mm";
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
     */
    public DailyForecast getHour(int position) {
        return this.hours.get(position);
    }

    public void setForecastBundle(ForecastBundle forecastBundle) {
        this.forecastBundle = forecastBundle;
    }

    @Override
    public int getCount() {
        return this.hours.size();
    }

    @Override
    public Object getItem(int position) {
        return this.getHour(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its HourViewHolder as its tag, so the view lookups happen
        // only when a row is inflated.
        if (convertView == null) {

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.act_hourly_details_item, parent, false);

            HourViewHolder hdHolder = new HourViewHolder();

            hdHolder.separatorHeader = (LinearLayout) convertView
                    .findViewById(R.id.separator_header_hd);
            hdHolder.separatorText = (TextView) convertView.findViewById(R.id.separator_text);
            hdHolder.itemLayout = (RelativeLayout) convertView
                    .findViewById(R.id.app_list_layout);
            hdHolder.description = (TextView) convertView.findViewById(R.id.hd_desc);
            hdHolder.time = (TextView) convertView.findViewById(R.id.hd_time);
            hdHolder.temperature = (TextView) convertView.findViewById(R.id.hd_temp);
            hdHolder.wind = (TextView) convertView.findViewById(R.id.hd_wind);
            hdHolder.icon = (ImageView) convertView.findViewById(R.id.hd_icon);

            convertView.setTag(hdHolder);
        }

        if (this.hours != null && this.hours.size() != 0) {
            HourViewHolder holder = (HourViewHolder) convertView.getTag();
            String separatorText = this.dateHeaders.get(position);
            // The same date text that produced the header is formatted again with the time pattern
            // to give the row's time.
            String time = this.dateHelper.formatWithPattern(this.timeFormat, this.hours.get(position).getDate());
            String temperature = this.temperatureHelper.formatTemperature(this.hours.get(position)) + "°";
            String[] windSpeed = this.windHelper.getWindSpeedWithUnits(this.hours.get(position));
            String speed = windSpeed[0];
            String unit = windSpeed[1];


            holder.separatorHeader
                    .setVisibility(separatorText.isEmpty() ? View.GONE : View.VISIBLE);

            // Background by place within the day. A row without a header ends its block when it is
            // the last row or the next row starts a new day; otherwise it is in the middle. A row
            // with a header starts a block when the next row continues its day; otherwise it
            // stands alone. For headers A, blank, B this gives first, last and single.
            if (separatorText.isEmpty()) {

                if (position == this.hours.size() - 1
                        || (position < this.hours.size() - 1 && !this.dateHeaders.get(position + 1).isEmpty()))
                    holder.itemLayout
                            .setBackgroundResource(R.drawable.v5_preference_last_item_bg);
                else
                    holder.itemLayout
                            .setBackgroundResource(R.drawable.v5_preference_middle_item_bg);
            } else {
                if (position < this.hours.size() - 1
                        && this.dateHeaders.get(position + 1).isEmpty())
                    holder.itemLayout
                            .setBackgroundResource(R.drawable.v5_preference_first_item_bg);
                else
                    holder.itemLayout
                            .setBackgroundResource(R.drawable.v5_preference_single_item_bg);
            }

            holder.separatorText.setText(separatorText);
            holder.description.setText(this.hours.get(position).getCondition());
            holder.time.setText(time);
            holder.temperature.setText(temperature);
            // The wind label, direction, speed and unit are joined with no space between speed and
            // unit.
            holder.wind.setText(this.context.getResources().getString(R.string.weather_wind) + this.windHelper.translateWindDirection(this.hours.get(position).getWindDirection()) + ", " + speed + unit);

            String hdTime = this.hours.get(position).getDate();
            // The date text is parsed with "yyyy-MM-dd k:mm:ss" to choose the icon.
            // setForecastBundle must be called before rows render, since getCity() is read
            // here.
            Date gmtDate = this.dateHelper.parseDate(hdTime, "yyyy-MM-dd k:mm:ss");
            WeatherIcons icons = new WeatherIcons();
            Uri iconUri = icons.getIconUri(this.hours.get(position).getConditionIcon(),
                    this.forecastBundle.getCity(),
                    WeatherIcons.ForecastType.HOURLY,
                    gmtDate);
            holder.icon.setImageURI(iconUri);

            if (WidgetUtils.isWhiteIconsThemeActive()) {
                holder.icon.setColorFilter(Color.BLACK);
            }
        }


        return convertView;
    }

    /**
     * Caches the row's views so getView does not repeat findViewById on recycled rows.
     */
    class HourViewHolder {
        public LinearLayout separatorHeader;
        public TextView separatorText;
        public RelativeLayout itemLayout;
        public TextView description;
        public TextView time;
        public TextView temperature;
        public TextView wind;
        public ImageView icon;
    }

}
