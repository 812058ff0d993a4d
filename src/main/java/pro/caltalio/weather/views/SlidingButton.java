/*
 * A CheckBox drawn as a sliding switch: a thumb moves over a background, and behind it a masked
 * window into a wide strip bitmap scrolls with the thumb. onTouchEvent either drags the thumb
 * directly or starts a fling, and a Handler drives the fling in 16 ms ticks until the thumb
 * reaches an end. At that point setChecked fixes the state and the listener is told. When a
 * finished fling changes the state, a second Handler message chain cross-fades the two strip
 * paints over 20 steps. thumbOffset is the shared position read by drawing, touch handling and
 * both animations.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.CheckBox;

import pro.caltalio.weather.R;

/**
 * Custom toggle switch button class to support visually-pleasing, animated sliding
 * motion.
 */
public class SlidingButton extends CheckBox {

  /** 
   * A listener interface used to notify others of the current status of this
   * sliding button. It is called with the resulting on/off state whenever a
   * slide animation of the thumb finishes. 
   */
  public interface OnCheckedChangedListener {
    void onCheckedChanged(boolean isOn);
  }

  // Handler messages driving the thumb slide and the on/off blend.
  private static final int MESSAGE_TICK = 1000;
  private static final int MESSAGE_BLEND = 1001;

  /**
   * Fling speed in pixels per second; startFling gets it positive to move toward maxOffset and
   * negative to move toward minOffset.
   */
  private static final float EDGE_VELOCITY = 150;
  
  /**
   * True only while a touch that began on the thumb is down; only such touches drag the thumb.
   */
  private boolean pressed;

  /**
   * Set once a pressed touch has moved at least touchSlop from where it went down; on release it
   * decides between tap and drag.
   */
  private boolean dragging;
  
  private BitmapDrawable thumb;
  private BitmapDrawable currentThumb;
  private Drawable background;
  private Drawable frame;
  private BitmapDrawable disabledOnDrawable;
  private BitmapDrawable disabledOffDrawable;
  private Bitmap offBitmap;
  private Bitmap onBitmap;
  private Paint onPaint;
  private Paint offPaint;
  /**
   * Frame alpha per pixel and a scratch copy of the visible strip window, both row-major with
   * bgWidth * bgHeight entries.
   */
  private int [] maskPixels;
  private int [] pixelBuffer;
  private int lastX;
  private int downX;
  private int touchSlop;

  /**
   * Left edge of the thumb in pixels, kept within minOffset..maxOffset by moveThumb; maxOffset
   * means checked.
   */
  private int thumbOffset;
  private int minOffset, maxOffset;
  private int thumbWidth;
  private BitmapDrawable pressedThumb;
  private int bgWidth, bgHeight;
  private long animStartTime;

  /**
   * Set by animationTick just before it calls setChecked, so that call cross-fades instead of
   * snapping the paints; fadeStep clears it again.
   */
  private boolean settled = false;
  private boolean flinging = false;
  /**
   * Pixels accumulated since the fling started; each tick moves the thumb by this whole amount,
   * not by the last increment.
   */
  private float travel;
  private long lastFrameTime;
  private long nextFrameTime;
  private final Handler handler = new MessageHandler();
  private float velocity = EDGE_VELOCITY;
  private OnCheckedChangedListener listener = null;

  public SlidingButton(Context context) {
    this(context, null);
  }

  public SlidingButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlidingButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(context, attrs, defStyle);
  }


  private void animateOff() {
    startFling(-EDGE_VELOCITY);
    invalidate();
  }

  
  /**
   * Restarts the tick chain. Removing any pending tick keeps a single chain alive, and the first
   * tick is booked 16 ms ahead on the uptime clock that updateOffset also reads.
   */
  private void startFling(float velocity) {
    flinging = true;
    travel = 0;
    this.velocity = velocity;
    lastFrameTime = SystemClock.uptimeMillis();
    nextFrameTime = lastFrameTime + 16;
    handler.removeMessages(MESSAGE_TICK);
    handler.sendMessageAtTime(handler.obtainMessage(MESSAGE_TICK), nextFrameTime);
  }

  
  /**
   * Runs one of 20 blend steps and books the next one 16 ms after the previous, so a full
   * cross-fade spans about 320 ms; step 10, for example, becomes 11 and gives stageAlpha 11 * 255
   * / 20 = 140. When both strips are the same bitmap nothing is blended. Removing pending blend
   * messages first lets a new fade replace one in progress.
   */
  private void fadeStep(int step) {
    if (offBitmap != onBitmap) {
      handler.removeMessages(MESSAGE_BLEND);
      
      if (step == 0) {
        animStartTime = SystemClock.uptimeMillis();
      }
      if (step < 20) {
        step++;
        int stageAlpha = step * 255 / 20;
        if (isChecked()) {
          onPaint.setAlpha(255 - stageAlpha);
          offPaint.setAlpha(stageAlpha);
        } else {
          onPaint.setAlpha(stageAlpha);
          offPaint.setAlpha(255 - stageAlpha);
        }
        animStartTime += 16;
        handler.sendMessageAtTime(handler.obtainMessage(MESSAGE_BLEND, step, 0), 
            animStartTime);
        invalidate();
      }
      settled = false;
    }
  }


  // Scales the alpha of every pixel by the alpha of the frame mask.
  private void applyAlphaMask(int width, int height, int[] pixels) {
    int i;
    for (i = width * height - 1; i >= 0; --i) {
      // The mask term puts the product alpha in the top byte and keeps the low 24 bits set, so the
      // AND leaves the colour as is and can only lower alpha: alpha 255 under mask alpha 128
      // becomes 255 * 128 / 255 = 128. Both arrays need at least width * height entries.
      pixels[i] &= ((pixels[i] >>> 24) * (maskPixels[i] >>> 24) / 255 << 24) + 0xFFFFFF;
    }
  }

  
  /**
   * Reads the styled attributes by index (0 and 1 the two strips, 2 background, 3 frame, 4 and 5
   * the disabled off and on images, 6 and 7 thumb and pressed thumb) and derives every size from
   * the background's intrinsic size. All but the background are cast to BitmapDrawable, so the
   * style must supply bitmaps there.
   */
  private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.SlidingButton, defStyle, R.style.V5_Widget_SlidingButton);

    setDrawingCacheEnabled(false);
    
    // Six density-independent pixels, rounded: density 2.0 gives (int) 12.5 = 12 pixels.
    touchSlop = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);

    Drawable b = a.getDrawable(2);
    background = b;
    thumb = (BitmapDrawable) a.getDrawable(6);
    pressedThumb = (BitmapDrawable) a.getDrawable(7);
    disabledOnDrawable =
        (BitmapDrawable) a.getDrawable(5);
    disabledOffDrawable =
        (BitmapDrawable) a.getDrawable(4);

    bgWidth = b.getIntrinsicWidth();
    bgHeight = b.getIntrinsicHeight();
    currentThumb = thumb;
    // Capping the thumb at the background width keeps maxOffset from going negative; a 100 px
    // background with a 40 px thumb allows offsets 0..60.
    thumbWidth = Math.min(bgWidth, thumb.getIntrinsicWidth());
    minOffset = 0;
    maxOffset = bgWidth - thumbWidth;
    // A layout can mark the button checked before this runs.
    thumbOffset = isChecked() ? maxOffset : minOffset;

    final TypedValue onValue = new TypedValue();
    a.getValue(0, onValue);
    final TypedValue offValue = new TypedValue();
    a.getValue(1, offValue);

    Bitmap bitmap = ((BitmapDrawable) a.getDrawable(0))
        .getBitmap();
    // Each strip is scaled to bgWidth * 2 - thumbWidth pixels wide, 160 in the example above, so a
    // bgWidth-wide window fits at every start from 0 to maxOffset.
    onBitmap = Bitmap.createScaledBitmap(bitmap, bgWidth * 2 - thumbWidth, bgHeight, true);

    // Equal type, data and resource id mean both attributes name the same value, so one bitmap
    // serves both and fadeStep then skips the blend.
    if (onValue.type != offValue.type
        || onValue.data != offValue.data
        || onValue.resourceId != offValue.resourceId) {
      bitmap = ((BitmapDrawable) a.getDrawable(1)).getBitmap();
      offBitmap = Bitmap.createScaledBitmap(bitmap, bgWidth * 2 - thumbWidth, bgHeight, true);
    } else {
      offBitmap = onBitmap;
    }
    frame = a.getDrawable(3);
    
    background.setBounds(0, 0, bgWidth, bgHeight);
    disabledOnDrawable.setBounds(0, 0, bgWidth, bgHeight);
    disabledOffDrawable.setBounds(0, 0, bgWidth, bgHeight);

    maskPixels = new int[bgWidth * bgHeight];
    bitmap = ((BitmapDrawable) frame).getBitmap();
    // The frame is scaled unfiltered to the background size and its pixels become the alpha mask.
    // createScaledBitmap can return the source bitmap itself, which the drawable still owns, so
    // only a distinct copy is recycled.
    Bitmap maskMap = Bitmap.createScaledBitmap(bitmap, bgWidth, bgHeight, false);
    maskMap.getPixels(maskPixels, 0, bgWidth, 0, 0, bgWidth, bgHeight);
    if (maskMap != bitmap) {
      maskMap.recycle();
    }
    pixelBuffer = new int[bgWidth * bgHeight];
    onPaint = new Paint();
    offPaint = new Paint();
    // Checked by its layout, the button shows the strip for on alone.
    onPaint.setAlpha(isChecked() ? 0 : 255);
    // The TypedArray is released only after every value has been read from it.
    a.recycle();
  }
  
  
  /**
   * Copies the bgWidth-wide window starting at maxOffset - thumbOffset out of each strip, masks it
   * with the frame alpha and draws it with that strip's paint, skipping a strip whose paint alpha
   * is 0. With maxOffset 60, the thumb at 60 reads from x 0 and the thumb at 0 reads from x 60.
   * The shared pixelBuffer is refilled before each use.
   */
  private void drawBitmaps(Canvas canvas) {
    final int x = maxOffset - thumbOffset;
    if (offPaint.getAlpha() != 0) {
      offBitmap.getPixels(pixelBuffer, 0, bgWidth, x, 0, bgWidth, bgHeight);
      applyAlphaMask(bgWidth, bgHeight, pixelBuffer);
      canvas.drawBitmap(pixelBuffer, 0, bgWidth, 0, 0, bgWidth, bgHeight, true, offPaint);
    }
    if (onPaint.getAlpha() != 0) {
      onBitmap.getPixels(pixelBuffer, 0, bgWidth, x, 0, bgWidth, bgHeight);
      applyAlphaMask(bgWidth, bgHeight, pixelBuffer);
      canvas.drawBitmap(pixelBuffer, 0, bgWidth, 0, 0, bgWidth, bgHeight, true, onPaint);
    }
  }


  private void animateOn() {
    startFling(EDGE_VELOCITY);
    invalidate();
  }

  
  /**
   * Clamping after the add stops a drag or fling past either end at that end; animationTick relies
   * on this to detect arrival.
   */
  private void moveThumb(int delta) {
    thumbOffset += delta;
    if (thumbOffset < minOffset) {
      thumbOffset = minOffset;
    } else if (thumbOffset > maxOffset) {
      thumbOffset = maxOffset;
    }
    invalidate();
  }

  
  /**
   * Flings toward the end opposite the current checked state.
   */
  private void animateToggle() {
    boolean on = isChecked();
    if (on) {
      animateOff();
    } else {
      animateOn();
    }
  }

  
  /**
   * Moves the thumb by all travel since the fling began, so steps grow each frame: at 16 ms frames
   * and 150 px/s travel reads 2.4, 4.8, 7.2, moving 2, 4 and 7 pixels. Reaching either end stops
   * the chain and sets the state from the end reached; otherwise the next tick is booked 16 ms
   * after the previous slot.
   */
  private void animationTick() {
    if (flinging) {
      updateOffset();
      moveThumb((int) travel);
      if (thumbOffset <= minOffset || thumbOffset >= maxOffset) {
        handler.removeMessages(MESSAGE_TICK);
        flinging = false;
        settled = true;
        setChecked(thumbOffset >= maxOffset);
        if (listener != null) {
          listener.onCheckedChanged(isChecked());
        }
      } else {
        nextFrameTime += 16;
        handler.sendMessageAtTime(handler.obtainMessage(MESSAGE_TICK), nextFrameTime);
      }
    }
  }

  
  private void updateOffset() {
    long time = SystemClock.uptimeMillis();
    // Elapsed milliseconds become seconds, since velocity is in pixels per second.
    float delta = (time - lastFrameTime) / 1000f;
    travel += delta * velocity;
    lastFrameTime = time;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Disabled, only the state's disabled image is drawn. Enabled, the masked strips go down
    // first, then background, frame and thumb in that order; the thumb's bounds are refreshed from
    // thumbOffset on each draw.
    super.onDraw(canvas);
    if (!isEnabled()) {
      if (isChecked()) {
        disabledOnDrawable.draw(canvas);
      } else {
        disabledOffDrawable.draw(canvas);
      }
    } else {
      drawBitmaps(canvas);
      background.draw(canvas);
      frame.draw(canvas);
      currentThumb.setBounds(thumbOffset, 0, thumbOffset + thumbWidth, bgHeight);
      currentThumb.draw(canvas);
    }
  }

  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The parent's constraints are ignored; the view is always exactly the background's intrinsic
    // size.
    setMeasuredDimension(bgWidth, bgHeight);
  }

  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Every event is reported handled while enabled; a disabled button returns false.
    boolean handled = false;
    if (isEnabled()) {
      int action = event.getAction();
      int x = (int) event.getX();
      int y = (int) event.getY();
      
      // Only a down inside the thumb's current rectangle presses it and shows the pressed image.
      Rect thumbRect = new Rect(thumbOffset, 0, thumbOffset + thumbWidth, bgHeight);
      switch (action) {
        case MotionEvent.ACTION_DOWN:
          if (thumbRect.contains(x, y)) {
            pressed = true;
            currentThumb = pressedThumb;
            invalidate();
          } else {
            pressed = false;
          }
          lastX = x;
          downX = x;
          dragging = false;
          handled = true;
          break;

        case MotionEvent.ACTION_MOVE:
          if (pressed) {
            // The thumb follows the finger by the change since the previous event. Once the finger
            // is touchSlop from the down point the gesture counts as a drag, and the parent is
            // asked not to intercept the rest of it.
            moveThumb(x - lastX);
            lastX = x;
            if (Math.abs(x - downX) >= touchSlop) {
              dragging = true;
              getParent().requestDisallowInterceptTouchEvent(true);
            }
          }
          handled = true;
          break;

        case MotionEvent.ACTION_UP:
          // A tap, on the thumb or elsewhere, flings to the other end. After a drag the thumb
          // flings toward the half it sits in: with maxOffset 60, offset 31 goes on and 30 goes
          // off.
          if (pressed) {
            if (!dragging) {
              animateToggle();
            } else {
              if (thumbOffset < minOffset || thumbOffset > maxOffset / 2) {
                animateOn();
              } else {
                animateOff();
              }
            }
          } else {
            animateToggle();
          }
          pressed = false;
          dragging = false;
          handled = true;
          break;

        case MotionEvent.ACTION_CANCEL:
          // Cancel only clears the gesture flags and starts no fling.
          pressed = false;
          dragging = false;
          handled = true;
          break;

        default:
          handled = true;
          break;
      }
    }
    return handled;
  }

  
  /**
   * Ignoring this keeps CheckBox from installing its own check mark image; onDraw paints the whole
   * control.
   */
  @Override
  public void setButtonDrawable(Drawable d) {}

  
  @Override
  public void setChecked(boolean checked) {
    // The thumb always snaps to the matching end. Paints change only when the state actually
    // changes, and not while the base constructor sets a layout's checked state before they exist.
    boolean notify = isChecked() != checked;
    super.setChecked(checked);
    currentThumb = thumb;
    thumbOffset = checked ? maxOffset : minOffset;
    if (notify && onPaint != null) {
      // After a fling the paints cross-fade through fadeStep; any other state change sets them at
      // once.
      if (!settled) {
        offPaint.setAlpha(checked ? 255 : 0);
        onPaint.setAlpha(checked ? 0 : 255);
        invalidate();
      } else {
        fadeStep(0);
      }
    }
  }

  public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
    this.listener = listener;
  }

  //
  // Private helper classes.
  //

  private class MessageHandler extends Handler {
    @Override
    public void handleMessage(Message m) {
      // Ticks and blend steps both run on the looper of the thread that built the view; a blend
      // message carries its step count in arg1.
      switch (m.what) {
        case MESSAGE_TICK:
          animationTick();
          break;
        case MESSAGE_BLEND:
          fadeStep(m.arg1);
          break;
        default:
          break;
      }
    }
  }
}
