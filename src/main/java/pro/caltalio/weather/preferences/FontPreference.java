/*
 * Offers the asset fonts in a single-choice dialog, draws each row in its own typeface, and stores
 * the chosen asset file name under the preference key. Each time the dialog is prepared, the name
 * and typeface lists are rebuilt with a default row first. FontAdapter reads those lists by
 * position, and onClick maps a tapped position back to a name. Tapping the default row stores its
 * label text.
 */
package pro.caltalio.weather.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pro.caltalio.weather.R;

public class FontPreference extends DialogPreference implements DialogInterface.OnClickListener {
    /**
     * These are parallel lists: m_typefaces[i] is the typeface for m_fontPaths[i]. Both are
     * rebuilt each time the dialog opens.
     */
    private List<Typeface> m_typefaces;
    private List<String> m_fontPaths;

    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns an empty string when nothing has been stored yet.
     */
    public String getName() {
       return getSharedPreferences().getString(getKey(), "");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Saves and dismisses as soon as a row is tapped. Positions outside the list are ignored.
        if (which >= 0 && which < m_fontPaths.size()) {
            String name = m_fontPaths.get(which);
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(getKey(), name);
            editor.apply();
            dialog.dismiss();
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Read fresh on every opening, so fonts added to the assets show up the next time.
        HashMap<String, Typeface> fonts = FontManager.enumerateAssetsFonts();

        m_fontPaths = new ArrayList<String>();
        m_typefaces = new ArrayList<Typeface>();
        try{
            m_fontPaths.add(getContext().getString(R.string.settings_widgets_widget_clock_font_default));
            // A null typeface for the default row leaves that row in the view's normal font.
            m_typefaces.add(null);
        }
        catch (Exception ignored)
        {}
        String picked = getSharedPreferences().getString(getKey(), "");
        // The rows follow the HashMap's iteration order, which is not fixed. preselect is i + 1 to
        // skip the default row. For example, if the saved name is the third key, i is 2 and row 3
        // is checked. An unknown or empty saved name leaves row 0 checked.
        int preselect = 0, i = 0;
        for (String key : fonts.keySet()) {
            if (key.equals(picked)) {
                preselect = i + 1;
            }
            m_fontPaths.add(key);
            m_typefaces.add(fonts.get(key));
            i++;
        }
        builder.setSingleChoiceItems(new FontAdapter(), preselect, this);
        // No confirm button is shown, because onClick already saves the choice.
        builder.setPositiveButton(null, null);
    }

    /**
     * Reads the outer lists on each call, so it only works after onPrepareDialogBuilder has filled
     * them.
     */
    public class FontAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_fontPaths.size();
        }

        @Override
        public Object getItem(int i) {
            return m_fontPaths.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            if (view != null) {
                CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
                text.setTypeface(m_typefaces.get(i));
                text.setText(m_fontPaths.get(i));
            }
            return view;
        }
    }
}
