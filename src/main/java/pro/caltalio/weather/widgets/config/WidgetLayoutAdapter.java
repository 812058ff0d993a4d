/*
 * Supplies the cells of one configuration page's grid, one cell per layout resource id. Each cell
 * shows a thumbnail, a flag on the layout the widget uses now, and OK and cancel controls once
 * tapped. A tap marks that one cell as selected and redraws the grid. OK stores the cell position
 * as the widget's theme and the page index as its style through Preferences, then closes the
 * activity with RESULT_OK. The selection lives in the selected array, one flag per layout.
 */
package pro.caltalio.weather.widgets.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import pro.caltalio.weather.R;
import pro.caltalio.weather.helpers.ResourceUtils;
import pro.caltalio.weather.preferences.Preferences;

public class WidgetLayoutAdapter extends BaseAdapter {

	private class ViewHolder {
		 TextView nameText;
		 ImageView thumbImage;
		 ImageView useFlag;
		 RelativeLayout thumbBack;

		 LinearLayout cancelImage;
		 LinearLayout okImage;
		 LinearLayout chosenLayout;
		 RelativeLayout displayLayout;
		 LinearLayout gridLayout;
	}

	Context context;
	LayoutInflater inflater;
	int pageIndex;
	int selectedLayout;
	int currentStyle;
	int widgetId;
	private Preferences preferences;
	boolean loaded = false;
	int renderCount = 0;
	ArrayList<Integer> layoutIds = new ArrayList<>();
	/**
	 * At most one entry is true at a time. All start false, so no cell shows its OK/cancel bar
	 * until it is tapped.
	 */
	boolean[] selected = null;
	int selectedIndex = -1;

	public WidgetLayoutAdapter(Context context, int[] layoutIds, int selectedLayout, int widgetId, int pageIndex) {
		this.context = context;
		this.preferences = Preferences.getInstance();
		this.selectedLayout = selectedLayout;
		this.widgetId = widgetId;
		this.pageIndex = pageIndex;
		this.currentStyle = this.preferences.getWidgetStyleById(widgetId);
		this.inflater = LayoutInflater.from(context);

		final int size = layoutIds.length;
		if (size >= 0) {
			this.selected = new boolean[size];
		}
		
		for(int n = 0; n < size; n++){
			this.layoutIds.add(layoutIds[n]);
			selected[n] = false;
		}
	}

	@Override
	public int getCount() {
		return this.layoutIds.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		final int offset = ResourceUtils.toPixels(18);
		final int topPadding = ResourceUtils.toPixels(10);
		// Cells are sized for two columns with three gaps of offset pixels, matching the
		// fragment's two side paddings and one column spacing. Width is (screen width - 3 *
		// offset) / 2 and height is three quarters of that. For example, on a 1080-pixel screen
		// with offset 54, width is (1080 - 162) / 2 = 459 and height is 344.
		final int cellHeight = (int)(0.75 * (((((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE))
				.getDefaultDisplay())
				.getWidth() - offset * 3)/2));

		renderCount++;
		// A recycled view is reused as it is; its children are looked up again and every listener
		// and state is reset below, so nothing carries over from its old position.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.widget_config_item, null);
		}

		holder.nameText = ((TextView) convertView.findViewById(R.id.widget_layout_name));
		holder.thumbImage = ((ImageView) convertView.findViewById(R.id.widget_layout_thumb));
		holder.useFlag = ((ImageView) convertView.findViewById(R.id.widget_layout_use_flag));
		holder.thumbBack = ((RelativeLayout) convertView.findViewById(R.id.widget_layout_thumb_back));

		holder.cancelImage = ((LinearLayout) convertView.findViewById(R.id.widget_layout_cancel_image));
		holder.okImage = ((LinearLayout) convertView.findViewById(R.id.widget_layout_ok_image));
		holder.chosenLayout = ((LinearLayout) convertView.findViewById(R.id.widget_layout_choosen_layout));
		holder.displayLayout = ((RelativeLayout) convertView.findViewById(R.id.widget_layout_display_layout));
		holder.gridLayout = ((LinearLayout) convertView.findViewById(R.id.widget_layout_grid_layout));

		holder.displayLayout.setLayoutParams(new LinearLayout.LayoutParams(
				((((WindowManager)
						context.getSystemService(
								Context.WINDOW_SERVICE))
						.getDefaultDisplay())
						.getWidth()-offset*3)/2, cellHeight));

		holder.gridLayout.setPadding(0, topPadding, 0 ,0);

		convertView.setTag(holder);

		holder.nameText.setText("" + position);
		holder.thumbImage.setBackgroundResource(this.layoutIds.get(position));
		// The in-use flag needs both the stored theme to equal this position and the stored style
		// to equal this page. The same position on the other page therefore stays unflagged.
		if ((this.selectedLayout != position) || (this.currentStyle != this.pageIndex))
			holder.useFlag.setImageBitmap(null);
		else {
			holder.useFlag.setImageResource(R.drawable.flag_using);
		}
		holder.displayLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    // Enforces single selection: this cell is set, every other is cleared, and the
			    // whole grid redraws.
			    selected[position] = true;
			    for (int i = 0; i < getCount(); i++) {
			        if (i != position)
			        	selected[i] = false;

			    	Log.e("CLICK", "displayLayout-"+position);
			    }
			    notifyDataSetChanged();
			}
		});
		holder.okImage.setOnClickListener(new View.OnClickListener() {
			// Saves this cell as the widget's layout and this page as its style, then answers OK.
			public void onClick(View v) {
				preferences.setWidgetThemeById(position, widgetId);
				preferences.setWidgetStyleById(pageIndex, widgetId);
				((Activity) context).setResult(Activity.RESULT_OK, new Intent().putExtra("appWidgetId", widgetId));
				((Activity) context).finish();
			}
		});
		holder.cancelImage.setOnClickListener(new View.OnClickListener() {
			// The activity already holds RESULT_CANCELED for the widget.
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});

		// An unselected cell shows the in-use flag and hides the OK/cancel bar. The selected cell
		// swaps the two and gets the highlighted background.
		if (selected[position] == false) {
			holder.thumbBack.setBackgroundResource(R.drawable.widget_config_item_bg);
			holder.useFlag.setVisibility(View.VISIBLE);
			holder.chosenLayout.setVisibility(View.GONE);
		} else {
			holder.thumbBack.setBackgroundResource(R.drawable.widget_config_item_bg_selected);
			holder.useFlag.setVisibility(View.GONE);
			holder.chosenLayout.setVisibility(View.VISIBLE);
		}

		return convertView;
	}
}
