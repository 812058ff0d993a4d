/*
 * One page of the configuration pager. It builds, in code, a two-column GridView wrapped in a
 * centered LinearLayout and shows whatever WidgetLayoutAdapter it was given. The grid is the
 * wrapper's first child, and setAdapter relies on that position when the view already exists.
 */
package pro.caltalio.weather.widgets.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import pro.caltalio.weather.helpers.ResourceUtils;

public class WidgetLayoutFragment extends Fragment{
	private WidgetLayoutAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		final int offset = ResourceUtils.toPixels(18);

		final GridView widgetLayoutGrid = new GridView(getActivity());
		widgetLayoutGrid.setGravity(Gravity.CENTER);
		widgetLayoutGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Side padding and column spacing both equal offset. These are the three gaps that
		// WidgetLayoutAdapter subtracts when it sizes a cell.
		widgetLayoutGrid.setPadding(offset, 0, offset, 0);
		widgetLayoutGrid.setHorizontalSpacing(offset);
		widgetLayoutGrid.setNumColumns(2);
		// This is null if setAdapter has not run yet; a later setAdapter call binds the grid then.
		widgetLayoutGrid.setAdapter(adapter);

		LinearLayout insideLayout = new LinearLayout(getActivity());
		insideLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		insideLayout.setGravity(Gravity.CENTER);
		insideLayout.addView(widgetLayoutGrid);

		return insideLayout;
	}

	/**
	 * Set before the view is built, the adapter goes to the grid when it is built. A fragment
	 * restored after a restart has built its grid already, so the grid takes it here.
	 */
	public void setAdapter(WidgetLayoutAdapter adapter){
		this.adapter = adapter;
		if (getView() != null)
			((GridView) ((ViewGroup) getView()).getChildAt(0)).setAdapter(adapter);
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
}
