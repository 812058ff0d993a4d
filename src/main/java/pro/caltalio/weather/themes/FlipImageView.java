package pro.caltalio.weather.themes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Image view that swaps its image in two stages. animationState is 0 at rest, 1 while turning
 * away, and 2 while turning back.
 */
public class FlipImageView extends ImageView implements com.a.a.a_2.a_3 {

    private int animationState = 0;
    private int resourceId = 0;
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
        // Clearing pendingDrawable makes b() fall back to resourceId.
        this.resourceId = resourceId;
        pendingDrawable = null;
        com.a.a.g animator = com.a.a.g.a(this, "rotationY", 90.0f);
        animator.a(new AccelerateInterpolator(1.0f));
        animator.a(500L);
        animator.d(startDelay);
        animator.a(this);
        animator.a();
        animationState = 1; // Stage 1.
    }

    public void flipToDrawable(Drawable drawable, long startDelay) {
        // A pending drawable takes priority over resourceId in b(), so resourceId is reset to 0.
        pendingDrawable = drawable;
        this.resourceId = 0;
        com.a.a.g animator = com.a.a.g.a(this, "rotationY", 90.0f);
        animator.a(new AccelerateInterpolator(1.0f));
        animator.a(500L);
        animator.d(startDelay);
        animator.a(this);
        animator.a();
        animationState = 1; // Stage 1.
    }


    @Override
    public void a(com.a.a.a_2 animation) {

    }

    @Override
    public void b(com.a.a.a_2 animation) {

        // Stage 1 ends at rotationY 90, where the view is edge-on, so the image change is not
        // seen. Stage 2 then turns from 270 to 360 so the view ends up facing front again.
        if (animationState == 1) {

            // On stage 1.
            if (pendingDrawable != null) {
                setImageDrawable(pendingDrawable);
                pendingDrawable = null;
            } else {
                setImageResource(resourceId);
            }
            // Handle rotation animation of stage 2.
            com.a.a.g animator = com.a.a.g.a(this, "rotationY", 270.0f, 360.0f);
            animator.a(new DecelerateInterpolator(1.0f));
            animator.a(500L);
            animator.a(this);
            animator.a();
            animationState = 2; // Stage 2.
        } else if (animationState == 2) {
            // On stage 2.
            animationState = 0; // Stage 0 = resting.
        }
    }

    @Override
    public void c(com.a.a.a_2 animation) {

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
