/*
 * Swaps an ImageView's picture behind a two-stage flip around the Y axis, driven by
 * NineOldAndroids ObjectAnimators on the rotationY property. A flip call stores the next image and
 * animates to 90 degrees, where the view is edge-on. onAnimationEnd, the listener for both stages,
 * then swaps the picture and animates from 270 to 360 degrees. animationState records which stage
 * just ended, so the same callback knows whether to start stage 2 or return to rest.
 */
package pro.caltalio.weather.themes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class FlipImageView extends ImageView implements com.nineoldandroids.animation.Animator.AnimatorListener {

    /**
     * 0 is resting, 1 is turning away, 2 is turning back.
     */
    private int animationState = 0;
    private int resourceId = 0;
    /**
     * Takes priority over resourceId when stage 1 ends, and is cleared once applied.
     */
    private Drawable pendingDrawable = null;

    public FlipImageView(Context context) {
        this(context, null);
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void flipToResource(int resourceId, long startDelay) {
        // Clearing pendingDrawable makes onAnimationEnd() fall back to resourceId.
        this.resourceId = resourceId;
        pendingDrawable = null;
        // Given one value, the animator starts from the current rotationY (0 at rest) and
        // accelerates to 90 over 500 ms after the given delay.
        com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(this, "rotationY", 90.0f);
        animator.setInterpolator(new AccelerateInterpolator(1.0f));
        animator.setDuration(500L);
        animator.setStartDelay(startDelay);
        animator.addListener(this);
        animator.start();
        animationState = 1; // Stage 1.
    }

    public void flipToDrawable(Drawable drawable, long startDelay) {
        // A pending drawable takes priority over resourceId in onAnimationEnd(), so resourceId is reset to 0.
        pendingDrawable = drawable;
        this.resourceId = 0;
        com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(this, "rotationY", 90.0f);
        animator.setInterpolator(new AccelerateInterpolator(1.0f));
        animator.setDuration(500L);
        animator.setStartDelay(startDelay);
        animator.addListener(this);
        animator.start();
        animationState = 1; // Stage 1.
    }


    @Override
    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {

        // Stage 1 ended with the view edge-on, so the image swap itself is not seen.
        if (animationState == 1) {

            // On stage 1.
            if (pendingDrawable != null) {
                setImageDrawable(pendingDrawable);
                pendingDrawable = null;
            } else {
                setImageResource(resourceId);
            }
            // Handle rotation animation of stage 2.
            com.nineoldandroids.animation.ObjectAnimator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(this, "rotationY", 270.0f, 360.0f);
            animator.setInterpolator(new DecelerateInterpolator(1.0f));
            animator.setDuration(500L);
            animator.addListener(this);
            animator.start();
            animationState = 2; // Stage 2.
        } else if (animationState == 2) {
            // On stage 2.
            animationState = 0; // Stage 0 = resting.
        }
    }

    @Override
    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

    }

    @Override
    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

    }

    /**
     * Sets an image drawable, but animated.
     */
    public void setImageDrawableAnimated(Drawable drawable) {
        flipToDrawable(drawable, 0L);
    }

    public void setImageResourceAnimated(int resId) {
        flipToResource(resId, 0L);
    }

}
