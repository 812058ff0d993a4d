/*
 * Feeds the configuration ViewPager one WidgetLayoutFragment per title, pairing page i with layout
 * adapter i. The fragments are created in the constructor. getItem and instantiateItem both bind
 * the page's adapter, so a page shows it whether its fragment was made fresh or restored.
 */
package pro.caltalio.weather.widgets.config;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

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
		// Page count follows the titles, not the adapters, so the adapter list needs at least as
		// many entries as there are titles. With one title, only the first adapter is shown.
		this.pageCount = this.titles.length;

		for(int i = 0; i < this.pageCount; i++){
			this.fragments.add(new WidgetLayoutFragment());
		}
	}

	public Fragment getItem(int i){
		this.currentFragment = fragments.get(i);
		this.currentFragment.setAdapter(layoutAdapters.get(i));
		return currentFragment;
	}

	/**
	 * After a restart the fragment manager hands back the restored fragments without calling
	 * getItem, so the page's adapter is bound here too.
	 */
	public Object instantiateItem(ViewGroup container, int i){
		WidgetLayoutFragment fragment = (WidgetLayoutFragment) super.instantiateItem(container, i);
		fragment.setAdapter(layoutAdapters.get(i));
		return fragment;
	}

	public int getCount(){
		return pageCount;
	}

	/**
	 * The modulo keeps any page index inside the titles array.
	 */
	public String getPageTitle(int i){ return titles[i % titles.length]; }
}
