/*
 * A dialog preference for a start and an end time of day. The pickers are built fresh in
 * onCreateDialogView from startTime and endTime. onDialogClosed reads them back only on OK,
 * storing the result and refreshing the summary; Cancel leaves both fields untouched. The setters
 * change only the fields and the summary, not storage, so the saved values must be passed to them
 * before the dialog opens.
 */
package pro.caltalio.weather.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Locale;

/**
 * Quiet hours range. Start and end are minutes since midnight (0..1439), picked as hour and minute
 * of each end and written to the int prefs quiet_hours_start and quiet_hours_end that
 * Preferences.isInQuietHours reads. The summary shows "HH:mm – HH:mm".
 */
public class TimeRangePreference extends DialogPreference {
    /**
     * Pads picker labels to two digits, so 5 shows as 05.
     */
    private static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
        public String format(int value) {
            return String.format(Locale.US, "%02d", value);
        }
    };

    private int startTime;
    private int endTime;
    private NumberPicker startHour, startMinute, endHour, endMinute;

    public TimeRangePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStartTime(int minutesOfDay) {
        startTime = minutesOfDay;
        updateSummary();
    }

    public void setEndTime(int minutesOfDay) {
        endTime = minutesOfDay;
        updateSummary();
    }

    private void updateSummary() {
        // Example: start 1350 and end 420 give 1350 / 60 = 22 and 1350 % 60 = 30, shown as "22:30
        // – 07:00".
        setSummary(String.format(Locale.US, "%02d:%02d \u2013 %02d:%02d", startTime / 60, startTime % 60, endTime / 60, endTime % 60));
    }

    private NumberPicker addPicker(LinearLayout row, int max, int value) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setFormatter(TWO_DIGITS);
        picker.setValue(value);
        row.addView(picker);
        return picker;
    }

    private void addText(LinearLayout row, String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        row.addView(view);
    }

    /**
     * One row: start hour : minute – end hour : minute.
     */
    @Override
    protected View onCreateDialogView() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER);
        // Hours run 0..23 and minutes 0..59, each preset from the current field.
        startHour = addPicker(row, 23, startTime / 60);
        addText(row, ":");
        startMinute = addPicker(row, 59, startTime % 60);
        addText(row, " \u2013 ");
        endHour = addPicker(row, 23, endTime / 60);
        addText(row, ":");
        endMinute = addPicker(row, 59, endTime % 60);
        return row;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Hour 22 and minute 30 give 22 * 60 + 30 = 1350. No order is enforced, so an end
            // earlier than the start is stored as given.
            setStartTime(startHour.getValue() * 60 + startMinute.getValue());
            setEndTime(endHour.getValue() * 60 + endMinute.getValue());
            // The same file Preferences reads, whatever file this screen's manager uses.
            getContext().getSharedPreferences("caltalio_weather", 0).edit()
                    .putInt("quiet_hours_start", startTime)
                    .putInt("quiet_hours_end", endTime)
                    .apply();
        }
    }
}
