package pro.caltalio.weather.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * ListPreference that stores several entry values in one string joined by separator; for example,
 * values "a" and "c" are stored as "a#c".
 */
public class ListPreferenceMultiSelect extends ListPreference {
    private static final String DEFAULT_SEPARATOR = "#";

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String checkAllKey = null;
    private String separator = DEFAULT_SEPARATOR;

    /**
     * Field initialisers run after super(context, attrs), so the XML entries are already read.
     * With no entries yet (none in XML, or the one-argument constructor) the array starts empty,
     * and setEntries sizes it.
     */
    private boolean[] mClickedDialogEntryIndices = new boolean[this.getEntries() == null ? 0 : this.getEntries().length];

    /**
     * Updates each list row and its backing flag together, so the saved result matches what is
     * shown.
     */
    private void checkAll(DialogInterface dialog, boolean isChecked){
        ListView listView = ((AlertDialog) dialog).getListView();
        int count = listView.getCount();
        for(int i=0; i<count; i++){
            listView.setItemChecked(i,isChecked);
            mClickedDialogEntryIndices[i] = isChecked;
        }

    }

    /**
     * Whether the entry at the given position toggles all entries; no entry does.
     * @param position
     */
    private boolean isCheckAllValue(int position){
        return false;
    }

    /**
     * Each element is written with String.valueOf. Null or empty input gives "". For example, [a,
     * b, c] with "#" gives "a#b#c".
     */
    protected static String join(Iterable<? extends Object> pColl, String separator)
    {
        Iterator<? extends Object> oIter;
        if (pColl == null || (!(oIter = pColl.iterator()).hasNext()))
            return "";
        StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
        while (oIter.hasNext())
            oBuilder.append(separator).append(oIter.next());
        return oBuilder.toString();

    }


    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder){

        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Checked each time the dialog opens, before any index into the flags.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Initialize the values for mClickedDialogEntryIndices
        restoreCheckedEntries();
        // The listener below keeps this array in step with the ticks, and onDialogClosed reads it.
        builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices, localOnMultiChoiceClickListener);

    }

    private DialogInterface.OnMultiChoiceClickListener localOnMultiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which, boolean val) {


            if(isCheckAllValue(which)){
                checkAll(dialog, val);
            }
            // Records the clicked row's state whether or not it toggled all rows.
            mClickedDialogEntryIndices[which] = val;



        }
    };

    /**
     * Returns null, not an empty array, for a null or empty value. separator is a regular
     * expression, and val must be a String for the cast.
     */
    public String[] parseStoredValue(CharSequence val, String separator) {
        if (val == null || "".equals(val))
            return null;

        else {
            return ((String) val).split(separator);
        }
    }

    private void restoreCheckedEntries() {
        CharSequence[] entryValues = getEntryValues();

        // split takes a regular expression, so the separator is escaped; "\\#" matches a literal
        // '#'.
        String[] vals = parseStoredValue(getValue(), "\\" + separator);

        // Every flag is first cleared, so only the saved values are ticked, not those of an
        // earlier opening.
        Arrays.fill(mClickedDialogEntryIndices, false);
        if (vals != null) {

            List<String> myList = Arrays.asList(vals);
            for (int j = 0; j < entryValues.length; j++) {

                CharSequence entry = entryValues[j];
                if (myList.contains(entry)) {
                    mClickedDialogEntryIndices[j] = true;
                }
            }
        }
    }

    /**
     * Splits on separator as a regular expression. "#" has no special meaning, but a separator
     * such as "|" would need escaping. Returns false when name is absent.
     */
    public boolean contains(String name, String controlString) {

        boolean found = false;
        if(separator == null){
            separator = DEFAULT_SEPARATOR;
        }
        String[] values = controlString.split(separator);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(name)) {
                found = true; // 値があった場合
                break;
            }
        }

        return found; // 戻り値

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        ArrayList<String> checkedValues = new ArrayList<>();

        CharSequence[] entryValues = getEntryValues();

        // A cancelled dialog leaves the saved value unchanged.
        if (positiveResult && entryValues != null) {

            for (int i = 0; i < entryValues.length; i++) {
                if (mClickedDialogEntryIndices[i] == true) {

                    String val = (String) entryValues[i];

                    // checkAllKey is never assigned in this class, so every ticked value is kept.
                    if((checkAllKey == null || !val.equals(checkAllKey))){
                        checkedValues.add(val);
                    }

                }
            }


            // This allows the client to ignore the user value.
            if (callChangeListener(checkedValues)) {

                // Values are saved in entry order, not in the order they were ticked.
                setValue(join(checkedValues, separator));

            }

        }

    }

    /**
     * Sets the human-readable entries to be shown in the list. This will be shown in subsequent dialogs.
     *
     * Each entry must have a corresponding index in entryValues.
     *
     * @param entries The entries.
     * @see #setEntryValues(CharSequence[])
     */
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        // Clears all ticks. entries must be non-null and match entryValues in length.
        mClickedDialogEntryIndices = new boolean[entries.length];
    }


}
