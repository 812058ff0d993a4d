/*
 * Hosts a two-page ViewPager for choosing themes: page 0 holds AnimationThemeFragment and page 1
 * holds ThemeGridFragment, with titles from string resources. onCreate wires a
 * FragmentPagerAdapter, opens the first page and, on KitKat and later, makes the status bar
 * translucent. onStart and onStop report the activity to EasyTracker analytics.
 */
package pro.caltalio.weather.themes;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.WindowManager;

import com.google.analytics.tracking.android.EasyTracker;

import pro.caltalio.weather.R;
import pro.caltalio.weather.themes.base.AnimationThemeFragment;
import pro.caltalio.weather.themes.apk.ThemeGridFragment;

public class ThemesActivity extends FragmentActivity {

    private PagerAdapter pagerAdapter;
    private ViewPager pager;

    private PagerAdapter createPagerAdapter() {
        return new ThemesPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_themes);

        pager = (ViewPager) findViewById(R.id.act_themes_gallery);

        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        // The translucent status bar is set only from KitKat on; older versions keep the default
        // window flags.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    @Override
    protected void onStart() {
        // The tracker is started before super.onStart and stopped after super.onStop, bracketing
        // the activity's visible lifetime.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    /**
     * Pager adapter for the themes tabs.
     */
    private class ThemesPagerAdapter extends FragmentPagerAdapter {
        Context context = null;

        public ThemesPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        /**
         * Must match the cases handled in getItem and getTitleText.
         */
        @Override
        public int getCount() {
            // return the number of tabs we want
            return 2;
        }

        /**
         * FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
         * each page's fragment is normally created once.
         */
        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            android.support.v4.app.Fragment fragment = null;
            switch (i) {
                case 0:
                    // weather animation
                    fragment = new AnimationThemeFragment();
                    break;

                case 1:
                    // weather icons
                    fragment = new ThemeGridFragment();
                    break;
                // Positions outside 0 and 1 fall back to the animation page, as getTitleText does
                // for their titles.
                default:
                    fragment = new AnimationThemeFragment();
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getTitleText(position);
        }

        /**
         * Title order must match the page order in getItem(int).
         */
        public String getTitleText(int position) {
            String text = null;
            switch (position) {
                case 0:
                    // weather animation
                    text = getString(R.string.themes_weather_animation);
                    break;

                case 1:
                    text = getString(R.string.themes_weather_icons);
                    break;

                default:
                    text = getString(R.string.themes_weather_animation);
                    break;
            }
            return text;
        }
    }
}
