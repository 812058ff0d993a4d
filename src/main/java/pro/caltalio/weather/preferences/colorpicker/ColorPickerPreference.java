/*
 * A preference holding one ARGB colour int, white until set. The XML default may be a "#..."
 * string or an int, and a first-time default is persisted at once. On OK the dialog passes the
 * parsed text through setColor, which stores and redraws only when the change listener accepts it;
 * text that cannot be parsed is ignored.
 */
package pro.caltalio.weather.preferences.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A colour setting, stored as an int. A click opens a dialog that takes the colour as
 * "#AARRGGBB" or "#RRGGBB".
 */
public class ColorPickerPreference extends Preference {
	private int value = Color.WHITE;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String text = a.getString(index);
		// "#FF0000" gives 0xFFFF0000; a "#..." string that cannot be parsed throws here.
		return text != null && text.startsWith("#") ? Color.parseColor(text) : a.getInt(index, Color.WHITE);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, the current value (white) is the fallback if nothing is stored yet.
		value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
		if (!restoreValue) {
			persistInt(value);
		}
	}

	@Override
	protected void onClick() {
		final EditText input = new EditText(getContext());
		input.setText(convertToARGB(value));
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							setColor(Color.parseColor(input.getText().toString().trim()));
						} catch (IllegalArgumentException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	public void setColor(int color) {
		if (callChangeListener(color)) {
			value = color;
			persistInt(color);
			notifyChanged();
		}
	}

	public static String convertToARGB(int color) {
		// %08X prints the int's two's-complement bits, so opaque red 0xFFFF0000 becomes
		// "#FFFF0000", which parseColor reads back unchanged.
		return String.format("#%08X", color);
	}
}
