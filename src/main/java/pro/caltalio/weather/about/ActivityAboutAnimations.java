/*
 * Shows a pager of weather animation styles. Each page is a title text. When a swipe settles, the
 * matching animation cross-fades between two frame containers. A RenderThread and a
 * WeatherViewCache supply the animated views. onResume creates or resumes them through
 * loadAnimation, onPause pauses the thread, and onDestroy stops it and releases the cache. Each
 * style name is mapped to a code by WeatherCodeMapper, and that code goes to updateWeather. A
 * static Resources field lets the adapter's static getAboutText read strings, so that method needs
 * an instance to have run initViews first.
 */
package pro.caltalio.weather.about;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.caltalio.maml.RenderThread;
import pro.caltalio.weather.R;
import pro.caltalio.weather.miui.WeatherCodeMapper;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeUtils;
import pro.caltalio.weather.themes.base.BaseThemeInfo;
import pro.caltalio.weather.views.ViewPageBar;
import pro.caltalio.weather.views.WeatherViewCache;

public class ActivityAboutAnimations extends Activity {
	
	/**
	 * Set in initViews; getAboutText reads it, so calling getAboutText before any instance has run
	 * initViews dereferences null.
	 */
	private static Resources resources;
	
	/**
	 * Read from preferences in initViews and again on every resume; loadAnimation compares it with
	 * loadedThemeId to decide whether to reload.
	 */
	private long animationThemeId = 1;
	/** The theme id loadAnimation last loaded views for; -1 before the first load. */
	private long loadedThemeId = -1;
	
	private Preferences preferences;
	
	private Context context;
	private TextView versionText;
	private String appVersion;
	private TextView copyrightText;
	
	private RenderThread renderThread;
	/**
	 * Code of the style shown last; -1 makes the next switchStyle animate unless the new code is
	 * also -1.
	 */
	private int lastStyleIndex = -1;
	/**
	 * View 0 of the cache goes into this container and view 1 into nextStyleContainer once loading
	 * finishes.
	 */
	private FrameLayout currentStyleContainer;
	private FrameLayout nextStyleContainer;
	private WeatherViewCache animationView;
	private WeatherViewCache.Listener loadListener;
	
	private ViewPager pager;
	private int currentIndex = 0;
	
	/**
	 * Set when a page is selected and cleared when scrolling goes idle, so the style switches once
	 * per settled swipe, not during the drag.
	 */
	boolean pageChanged = false;
	
	private WeatherCodeMapper miuiIndexMapper;
	/**
	 * The position in this array is the page index; the same index picks the page title in
	 * getAboutText (cases 0 to 18 for these 19 names), and the name is the key for the mapper.
	 */
	private String[] styleNames = {"sunny", "cloudy", "overcast", "fog", "rainstorm",
			"t_storms", "rain_showers", "heavy_rain", "moderate_rain",
			"light_rain", "sleet", "blizzard", "snow_showers",
			"heavy_snow", "moderate_snow", "light_snow", "dust",
			"hailstone", "haze" };
	private AnimationPagerAdapter adapter;
	private ViewPageBar pageBar;
	
	/**
	 * True until onResume; switchStyle does nothing while it is set.
	 */
	private boolean paused = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_about_animation);
		
		initViews();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
	}
	
	private void initViews() {
		
		context = this;
		preferences = Preferences.getInstance();
		
		resources = getResources();
		
		appVersion = getVersionName(context);
		
		versionText = (TextView) findViewById(R.id.app_about_1);
		versionText.setText("v" + appVersion);
		
		copyrightText = (TextView) findViewById(R.id.app_about_2);
		copyrightText.setGravity(Gravity.CENTER_HORIZONTAL);
		copyrightText.setTextSize(12);
		copyrightText.setText("Copyright" + ' ' + '\u00A9' + " 2012-2015 sampledev.example" + '\n' + "All Rights Reserved");
		
		currentStyleContainer = (FrameLayout) findViewById(R.id.about_cur_style);
		nextStyleContainer = (FrameLayout) findViewById(R.id.about_next_style);
		miuiIndexMapper = new WeatherCodeMapper(context);
		
		adapter = new AnimationPagerAdapter(styleNames);
		pager = (ViewPager) findViewById(R.id.about_gallery);
		pager.setAdapter(adapter);
		pager.setCurrentItem(0, true);
		
		pageBar = (ViewPageBar) this.findViewById(R.id.about_page_ind);
		// The page bar shows one mark per style name, 19 in all.
		pageBar.setNums(styleNames.length);
		pageBar.setAlignMode(1);
		pageBar.setMax(25);
		pageBar.setCurrentIndex(currentIndex);
		pageBar.invalidate();
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				pageChanged = true;
				currentIndex = index;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
					// For example, a swipe from page 0 to page 3 marks 3 on the page bar and calls
					// switchStyle(3) once the pager stops.
					case ViewPager.SCROLL_STATE_IDLE:
						if (pageChanged) {
							pageBar.setCurrentIndex(currentIndex);
							switchStyle(currentIndex);
							pageChanged = false;
						}
						break;
				}
			}
		});
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Stops parent views from taking the touch stream, so horizontal swipes stay with
				// the pager; returning false still lets the pager handle the event.
				pager.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		
		animationThemeId = preferences.getAnimationThemeId();
		
	}
	
	/**
	 * Runs updateWeather off the UI thread, then on the UI thread shows a container and starts the
	 * animation on currentStyleContainer. With index 0 the current container is shown and fades
	 * in. With any other index the next container is shown beneath while the current one fades
	 * out.
	 */
	private void fadeSwap(final AlphaAnimation anim, final int index,
			final int styleIndex) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				// Skipped when loadAnimation has not yet created the cache.
				if (animationView != null)
					animationView.updateWeather(index, styleIndex, 0);
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				if (currentStyleContainer == null
						|| nextStyleContainer == null)
					return;
				if (index == 0) {
					currentStyleContainer.setVisibility(View.VISIBLE);
				} else
					nextStyleContainer.setVisibility(View.VISIBLE);
				currentStyleContainer.startAnimation(anim);
			}
		}.execute();
	}
	
	/**
	 * One render thread serves the screen: the first resume starts it and loads the views, later
	 * ones take it out of the pause set in onPause, and reload the views on it only when the theme
	 * id changed.
	 */
	private void loadAnimation() {
		if (renderThread == null)
			renderThread = new RenderThread();
		if (!renderThread.isStarted() || loadedThemeId != animationThemeId) {
			try {
				// A Thread can be started only once, so the state check lets a theme reload reuse
				// the running thread without an IllegalThreadStateException.
				if (renderThread.getState() == Thread.State.NEW)
					renderThread.start();
				renderThread.setPaused(false);
				BaseThemeInfo newTheme = ThemeUtils.loadBaseTheme(animationThemeId, this.context);
				// Falls back to a fixed archive path when no theme is found for the id.
				String pkg = newTheme != null ? newTheme.getArchivePath()
						: "/data/data/pro.caltalio.weather/files/weather_ani.zip";
				animationView = WeatherViewCache.recreateInstance(
						context, renderThread, pkg);
				// Recorded so later resumes with the same theme id only unpause the thread.
				loadedThemeId = animationThemeId;
				loadListener = new WeatherViewCache.Listener() {
					@Override
					public void onLoaded() {
						// Once loading finishes, the two views are placed in their containers and
						// the style for the page bar's current index is shown.
						currentStyleContainer.addView(animationView.getView(0));
						nextStyleContainer.addView(animationView.getView(1));
						switchStyle(pageBar.getIndex());
					}
				};
				animationView.setListener(loadListener);
			} catch (Exception e) {
			}
		} else if (renderThread != null) {
			renderThread.setPaused(false);
		}
	}
	
	private void switchStyle(int index) {
		// Prevents fades while the activity is not resumed, including a load callback that arrives
		// after onPause.
		if (paused) return;
		int styleIndex = -1;
		try {
			String cond = styleNames[index];
			// The mapper's code is parsed as an int; any failure, such as an out-of-range index or
			// a non-numeric code, leaves styleIndex at -1.
			styleIndex = Integer.valueOf(miuiIndexMapper.getCode(cond));
		} catch (Exception e) {
			// ignored
		}
		// Pages whose names map to the same code do not trigger a fade, and when the code is -1
		// and lastStyleIndex is already -1, nothing happens.
		if (lastStyleIndex != styleIndex) {
			lastStyleIndex = styleIndex;
			// Both fades use a 1000 ms accelerating alpha change: out goes from 1 to 0, and in
			// goes from 0 to 1.
			final AlphaAnimation out = new AlphaAnimation(1.0f, 0.0f);
			out.setInterpolator(new AccelerateInterpolator());
			out.setDuration(1000);
			final AlphaAnimation in = new AlphaAnimation(0.0f, 1.0f);
			in.setInterpolator(new AccelerateInterpolator());
			in.setDuration(1000);
			out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// ignored
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// After the fade-out the current container is GONE and view 0 is paused and
					// finished, so the next switch takes the fade-in branch.
					currentStyleContainer.clearAnimation();
					currentStyleContainer.setVisibility(View.GONE);
					animationView.getView(0).onPause();
					animationView.getView(0).getRoot().finish();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// ignored
				}
			});
			in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// ignored
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// After the fade-in the next container is hidden and view 1 is paused and
					// finished, so the next switch takes the fade-out branch.
					currentStyleContainer.clearAnimation();
					nextStyleContainer.setVisibility(View.GONE);
					animationView.getView(1).onPause();
					animationView.getView(1).getRoot().finish();
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// ignored
				}
			});
			// Cross-fade: the current container fades out over the next one, or fades back in over it
			if (currentStyleContainer.getVisibility() == View.VISIBLE) {
				fadeSwap(out, 1, lastStyleIndex);
			}
			// Visibility changes only later, in fadeSwap's post-execute step, so at most one
			// branch runs per call; an INVISIBLE container matches neither branch.
			if (currentStyleContainer.getVisibility() == View.GONE) {
				fadeSwap(in, 0, lastStyleIndex);
			}
		}
	}
	
	@Override
	protected void onPause() {
		// The flag is set before the thread pauses, so switchStyle stops starting fades first.
		paused = true;
		if (renderThread != null) renderThread.setPaused(true);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Reset so the first settled page after a resume always fades in its style.
		lastStyleIndex = -1;
		// Re-read on every resume, so a theme chosen elsewhere causes loadAnimation to rebuild the
		// views.
		animationThemeId = preferences.getAnimationThemeId();
		loadAnimation();
		View bg = findViewById(R.id.about_default_bg);
		bg.setBackgroundResource(R.drawable.bg_0);
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		
		// The thread is stopped and the cache released before the activity is torn down.
		if (renderThread != null)
			renderThread.setStop();
		if (animationView != null)
			animationView.release();
		
		super.onDestroy();
	}
	
	/**
	 * Returns the package's versionName, or "0" when the lookup throws.
	 */
	private String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = "0";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}
	
	/**
	 * Maps a page index to its localised description; any index outside 0 to 18 gets the sunny
	 * text, for example 25 returns the same string as 0.
	 */
	public static String getAboutText(int style) {
		String about = null;
		switch(style){
	    case 0:
	    	about = resources.getString(R.string.about_sunny);
		break;
	    case 1:
	    	about = resources.getString(R.string.about_cloudy);
		break;
	    case 2:
	    	about = resources.getString(R.string.about_overcast);
		break;
	    case 3:
	    	about = resources.getString(R.string.about_fog);
		break;
	    case 4:
	    	about = resources.getString(R.string.about_rainstorm);
		break;
	    case 5:
	    	about = resources.getString(R.string.about_t_storms);
		break;
	    case 6:
	    	about = resources.getString(R.string.about_rain_drizzle);
		break;
	    case 7:
	    	about = resources.getString(R.string.about_heavy_rain);
		break;
	    case 8:
	    	about = resources.getString(R.string.about_moderate_rain);
		break;
	    case 9:
	    	about = resources.getString(R.string.about_light_rain);
		break;
	    case 10:
	    	about = resources.getString(R.string.about_sleet);
		break;
	    case 11:
	    	about = resources.getString(R.string.about_blizzard);
		break;
	    case 12:
	    	about = resources.getString(R.string.about_snow_showers);
		break;
	    case 13:
	    	about = resources.getString(R.string.about_heavy_snow);
		break;
	    case 14:
	    	about = resources.getString(R.string.about_moderate_snow);
		break;
	    case 15:
	    	about = resources.getString(R.string.about_light_snow);
		break;
	    case 16:
	    	about = resources.getString(R.string.about_dust);
		break;
	    case 17:
	    	about = resources.getString(R.string.about_hailstone);
		break;
	    case 18:
	    	about = resources.getString(R.string.about_haze);
		break;
	    default:
	    	about = resources.getString(R.string.about_sunny);
		}
		return about;
	}
	
}
