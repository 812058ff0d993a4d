/*
 * Builds vertical TranslateAnimation objects that slide a view in from below or out downward,
 * either by a fixed 200 px or by a caller-given offset. Each call returns a new animation with the
 * same fill settings, so callers can start it on any view without sharing state.
 */
package pro.caltalio.weather.views;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

public class SlideAnimations {
    public static Animation slideInFromBottom() {
        long duration = 400;
        // The float constructor takes pixel deltas, so the view starts 200 px below its layout
        // position and ends on it; over 400 ms at linear speed that is 0.5 px per ms.
        Animation ret = new TranslateAnimation(0, 0, 200, 0);
        ret.setDuration(duration);
        ret.setInterpolator(new LinearInterpolator());

        // Fill before and after keep the start offset applied until the animation runs and the end
        // offset applied once it ends, so the view does not jump back to its layout position.
        ret.setFillEnabled(true);
        ret.setFillBefore(true);
        ret.setFillAfter(true);

        return ret;
    }

    public static Animation slideInFromOffset(float offset) {
        long duration = 300;
        // A negative offset starts the view above its final position instead of below it.
        Animation ret = new TranslateAnimation(0, 0, offset, 0);
        ret.setDuration(duration);
        ret.setInterpolator(new DecelerateInterpolator());

        ret.setFillEnabled(true);
        ret.setFillBefore(true);
        ret.setFillAfter(true);

        return ret;
    }

    public static Animation slideOutToBottom() {
        long duration = 300;

        Animation ret = new TranslateAnimation(0, 0, 0, 200);
        ret.setDuration(duration);
        ret.setInterpolator(new LinearInterpolator());

        ret.setFillEnabled(true);
        ret.setFillBefore(true);
        ret.setFillAfter(true);

        return ret;
    }

    public static Animation slideOutByOffset(float offset) {
        long duration = 300;

        Animation ret = new TranslateAnimation(0, 0, 0, offset);
        ret.setDuration(duration);
        ret.setInterpolator(new DecelerateInterpolator());

        ret.setFillEnabled(true);
        ret.setFillBefore(true);
        ret.setFillAfter(true);

        return ret;
    }
}
