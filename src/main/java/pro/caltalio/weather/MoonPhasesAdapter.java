/*
 * Shows a list of moon phase items whose rows cannot be selected. The superclass is built without
 * items, and the adapter keeps its own list, which starts empty and is swapped whole by
 * setMoonPhases. getCount, getItem and getView read only that list. Rows are recycled through
 * MoonViewHolder.
 */
package pro.caltalio.weather;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pro.caltalio.weather.astro.MoonPhaseItem;

public class MoonPhasesAdapter extends ArrayAdapter {
    private Context context;
    private ArrayList<MoonPhaseItem> moonPhases;

    public MoonPhasesAdapter(Context context) {
        super(context, R.layout.act_moon_phases_item);
        this.context = context;
        this.moonPhases = new ArrayList<MoonPhaseItem>();
    }

    public MoonPhaseItem getMoonPhase(int position) {
        return this.moonPhases.get(position);
    }

    /**
     * Replaces the list reference without a change notification. A list already showing this
     * adapter updates only when it re-reads it, as ActivityMoonPhases does by setting the adapter
     * again.
     */
    public void setMoonPhases(ArrayList<MoonPhaseItem> moonPhases) {
        this.moonPhases = moonPhases;
    }

    @Override
    public int getCount() {
        return moonPhases.size();
    }

    @Override
    public Object getItem(int position) {
        return getMoonPhase(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false for every position makes the rows unselectable and unclickable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // View.inflate with a null parent builds the row without parent layout params.
            convertView = View.inflate(this.context, R.layout.act_moon_phases_item, null);
            MoonViewHolder holder = new MoonViewHolder();
            holder.item = (LinearLayout) convertView.findViewById(R.id.moon_item);
            holder.icon = (ImageView) convertView.findViewById(R.id.moon_icon);
            holder.name = (TextView) convertView.findViewById(R.id.moon_name);
            holder.illuminated = (TextView) convertView.findViewById(R.id.moon_illuminated);
            holder.age = (TextView) convertView.findViewById(R.id.moon_age);
            holder.zodiac = (TextView) convertView.findViewById(R.id.moon_zodiac);
            holder.date = (TextView) convertView.findViewById(R.id.moon_date);
            convertView.setTag(holder);
        }
        MoonViewHolder holder = (MoonViewHolder) convertView.getTag();
        MoonPhaseItem moonPhase = getMoonPhase(position);
        // With more than one item, the first row gets the first-item background and the last row
        // the last-item one. Every other row, including a lone row, gets the middle one. For three
        // items: first, middle, last; for one item: middle.
        int background = position == 0 && this.moonPhases.size() > 1 ? R.drawable.v5_preference_first_item_bg : this.moonPhases.size() > 1 && position == this.moonPhases.size() - 1 ? R.drawable.v5_preference_last_item_bg : R.drawable.v5_preference_middle_item_bg ;
        holder.item.setBackgroundResource(background);

        holder.icon.setImageDrawable(context.getResources().getDrawable(moonPhase.getIconResId()));
        holder.name.setText(context.getString(moonPhase.getNameResId()));
        holder.illuminated.setText(context.getResources().getString(R.string.moon_illuminated) + " " + moonPhase.getIlluminated() + "%");
        holder.age.setText(String.format(context.getResources().getString(R.string.moon_age), moonPhase.getAge()));
        holder.zodiac.setText(moonPhase.getZodiac());
        holder.date.setText(moonPhase.getDate());
        return convertView;
    }

    class MoonViewHolder {
        public LinearLayout item;
        public ImageView icon;
        public TextView name;
        public TextView illuminated;
        public TextView age;
        public TextView zodiac;
        public TextView date;
    }
}
