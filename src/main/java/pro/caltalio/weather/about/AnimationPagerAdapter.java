/*
 * Supplies the about-animation pager with one inflated title page per style name. The page count
 * is the array length, and each title comes from ActivityAboutAnimations.getAboutText for that
 * position, which needs that activity's static Resources to be set. Pages are added to and removed
 * from the ViewPager here, and since instantiateItem returns the page view itself,
 * isViewFromObject can compare by identity.
 */
package pro.caltalio.weather.about;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pro.caltalio.weather.R;

/**
 * Pager adapter showing one title page per animation style.
 */
public class AnimationPagerAdapter extends PagerAdapter {

    /**
     * Kept as passed in; getCount follows its length.
     */
    String[] styles;

    public AnimationPagerAdapter(final String[] styles) {
        super();
        this.styles = styles;
    }
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return styles.length;
	}

	@Override
	public Object instantiateItem(final View collection, final int position) {
		final LayoutInflater inflater = (LayoutInflater) collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.act_about_animation_listitem, null);
        // The tag on each page is the layout's resource id.
        view.setTag(R.layout.act_about_animation_listitem);

        final TextView name = (TextView) view.findViewById(R.id.name);
        // The page's position picks the description text, so the array order must match
        // getAboutText's cases.
        name.setText(ActivityAboutAnimations.getAboutText(position));
        
        ((ViewPager) collection).addView(view, 0);
        return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object is the page view itself, so an identity check is enough.
		return (view == object);
	}

	@Override
	public Parcelable saveState() {
		// Returning null means no adapter state is saved.
		return null;
	}
}
