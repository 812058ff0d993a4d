/*
 * Builds the grid view of installed theme packs on top of ThemeListFragment. It inflates the tab
 * layout and opens the detail screen when a cell is clicked. It then starts a ThemeLoader, whose
 * reload makes the grid visible once an adapter is set.
 */
package pro.caltalio.weather.themes.apk;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import pro.caltalio.weather.R;
import pro.caltalio.weather.themes.ApkThemeDetailActivity;

//Displays all installed themes
public class ThemeGridFragment extends ThemeListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.act_themes_tab, container, false);
        gridView = (GridView) view.findViewById(R.id.coverflow);
        registerForContextMenu(gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(android.widget.AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ApkThemeDetailActivity.class);
                // Position indexes themeItems directly, because the adapter builds one view per
                // item in the same order.
                intent.putExtra("theme_id", themeItems.get(position).getTheme().getId());
                startActivity(intent);
            }
        }
        );
        // Hidden until reloadHandler attaches an adapter and makes it visible.
        gridView.setVisibility(android.view.View.GONE);

        themeLoader = new ThemeLoader();
        themeLoader.execute();

        return view;
    }
}
