package pro.caltalio.weather.widgets.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Holds one fragment per title. Page i uses layoutAdapters.get(i), so the adapter list must be at
 * least as long as the title list.
 */
public class WidgetPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<WidgetLayoutFragment> fragments = new ArrayList<WidgetLayoutFragment>();
	private WidgetLayoutFragment currentFragment;
	private String[] titles;
	private int pageCount;
	private ArrayList<WidgetLayoutAdapter> layoutAdapters = new ArrayList<>();


	public WidgetPagerAdapter(FragmentManager fragmentManager, String[] titles, ArrayList<WidgetLayoutAdapter> adapters){
		super(fragmentManager);

		this.layoutAdapters = adapters;
		this.titles = titles;
		this.pageCount = this.titles.length;

		// Fragments are created up front and reused each time a page is requested.
		for(int i = 0; i < this.pageCount; i++){
			this.fragments.add(new WidgetLayoutFragment());
		}
	}

	/**
	 * Binds the page's adapter every time, so the fragment always shows the adapter at the same
	 * index.
	 */
	public Fragment getItem(int i){
		this.currentFragment = fragments.get(i);
		this.currentFragment.setAdapter(layoutAdapters.get(i));
		return currentFragment;
	}

	public int getCount(){
		return pageCount;
	}

	public String getPageTitle(int i){ return titles[i % titles.length]; }
}
