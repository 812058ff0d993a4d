/*
 * Gallery that skips layout passes arriving within 250 ms of the last scroll callback and passes
 * on only scroll steps larger than 2.5 pixels.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ThemeGallery extends Gallery
{
	private long lastScrollTime;

	public ThemeGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(Math.abs(SystemClock.uptimeMillis() - this.lastScrollTime) > 250)
			super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		lastScrollTime = SystemClock.uptimeMillis();
		// Every scroll callback, even one ignored below, restarts the 250 ms window in which
		// onLayout is skipped.
		if (Math.abs(distanceX) > 2.5)
			return super.onScroll(e1, e2, distanceX, distanceY);
		return false;
	}
}
