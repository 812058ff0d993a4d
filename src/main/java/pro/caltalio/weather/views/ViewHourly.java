/*
 * ListView that shows a ForecastBundle's hourly forecasts through HourlyDetailsAdapter.
 * setDataSource stores the bundle and its hourly list, then initialize builds a fresh adapter over
 * them, so each new bundle replaces the adapter rather than updating it. Fading edges are painted
 * with fadeColor through getSolidColor.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.HourlyDetailsAdapter;
import pro.caltalio.weather.R;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.model.DailyForecast;

public class ViewHourly extends ListView
{
    private List<DailyForecast> items;
    private HourlyDetailsAdapter adapter;
    private ForecastBundle dataSource;
    private Context context;
    private int fadeColor = -1447447;


    public ViewHourly(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public ViewHourly(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public ViewHourly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    public void initialize() {
        // A null list, as after setDataSource(null), is swapped for an empty one so the adapter
        // never receives null; an empty list is replaced as well.
        if (items == null || items.size() == 0) {
            items = new ArrayList<>();
        }

        adapter = new HourlyDetailsAdapter(context, items);
        adapter.setForecastBundle(dataSource);
        adapter.notifyDataSetChanged();
        setAdapter(adapter);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(30);
        setScrollingCacheEnabled(true);
        setDivider(getResources().getDrawable(R.drawable.listview_divider));
    }

    public void setDataSource(ForecastBundle bundle) {
        dataSource = bundle;
        if (bundle == null)
            items = null;
        else
            items = bundle.getHourly();
        initialize();
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
        // After a child loses focus, the list takes focus back when an item is selected and items
        // can hold focus.
        if ((getSelectedItemPosition() != -1) && getItemsCanFocus())
            requestFocus();
    }

    public int getFadeColor() {
        return fadeColor;
    }

    /**
     * A non-zero solid colour makes the view paint its fading edges in that colour.
     */
    @Override
    public int getSolidColor() {
        return fadeColor;
    }

    public void setFadeColor(int fadeColor) {
        // Takes effect on the next draw; nothing is invalidated here.
        this.fadeColor = fadeColor;
    }
}
