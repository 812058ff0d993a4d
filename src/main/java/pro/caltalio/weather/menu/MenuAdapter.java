/*
 * Backs a list of five menu entries, each an icon drawable paired with a localised title. The
 * entries are built once in the constructor from two parallel resource-id arrays. getView inflates
 * a row or reuses a recycled one, then fills its text and image from the entry at that position.
 * getItem returns the MenuItem itself, and the item id is just the position.
 */
package pro.caltalio.weather.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pro.caltalio.weather.R;

public class MenuAdapter extends BaseAdapter {
	
	/**
	 * Parallel arrays: the same index pairs an icon with its title; buildItems loops over
	 * iconIds.length, so titleIds must be at least as long.
	 */
	private int[] iconIds = {R.drawable.app_menu_icon_share, R.drawable.app_menu_icon_moonphase, R.drawable.app_menu_icon_locations, R.drawable.app_menu_icon_themes, R.drawable.app_menu_icon_settings};
	private int[] titleIds = {R.string.share, R.string.menu_moon_phases, R.string.menu_locations, R.string.menu_themes, R.string.menu_settings};
	
	private Context context;
	private LayoutInflater inflater;
	
	private ArrayList<MenuItem> items;
	
	public class MenuItem {
		
		int iconId;
		String title;
		
		MenuItem(int iconId, String title) {
			this.iconId = iconId;
			this.title = title;
		}

		public int getIconId() {
			return iconId;
		}
	}
	
	public MenuAdapter(Context ctx) {
		context = ctx;
		buildItems();
	}
	
	private void buildItems() {
		// Titles are resolved to strings once, here, through the constructor's context.
		items = new ArrayList<MenuItem>();
		for (int i = 0; i < iconIds.length; i++) {
			MenuItem menuItem = new MenuItem(iconIds[i], getTitleText(i));
			items.add(menuItem);
		}
	}
	
	private String getTitleText(int index) {
		return context.getString(titleIds[index]);
	}
	
	/**
	 * Delegates to ArrayList.get, so any position outside 0 to 4 throws IndexOutOfBoundsException.
	 */
	public MenuItem getMenuItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	@Override
	public long getItemId(int position) {
		// For example, the third entry has id 2.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The inflater is fetched on every call and used only when no recycled row is given.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = convertView;
			// A recycled convertView is reused, and only a missing one causes a new inflate.
			if (v == null) {
				v = inflater.inflate(R.layout.menu_list_item, parent, false);
			}

			MenuItem e = findMenuItem(position);
			TextView text = (TextView) v.findViewById(R.id.menu_item_text);
			// A row without the text or image child is left unfilled, with no error.
			if (text != null) {
				text.setText(e.title);
			}
			ImageView image = (ImageView) v.findViewById(R.id.menu_item_image);
			if (image != null) {
				image.setImageResource(e.iconId);
			}

			return v;
	}
	
	
	/**
	 * Same lookup as getMenuItem, with package access.
	 */
	MenuItem findMenuItem(int position) {
			return getMenuItem(position);
     }
}
