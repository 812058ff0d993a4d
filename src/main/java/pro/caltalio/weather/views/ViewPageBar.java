/*
 * Page indicator that draws a row of dots with the current page highlighted or, when the page
 * count exceeds maxCircles, the one-based page number between two dots. The height is fixed at 18
 * pixels and the width taken from the parent's spec. Setters only store values; setCurrentIndex
 * alone requests a redraw, so other changes show on the next draw.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewPageBar extends View {
    /**
     * 1 centres the dots; any other value starts them at x = 5 and draws a grey line from after
     * the last dot to the right edge.
     */
    private int alignMode = 0;
    private int circleColor = Color.LTGRAY;
    private int count = 0;
    private int currentCircleColor = Color.WHITE;
    private int currentIndex = 0;
    private int maxCircles = 5;
    private Paint paint = new Paint();
    private int textColor = Color.WHITE;
    private int viewHeight;
    private int viewWidth;


    public ViewPageBar(Context context) {
        super(context);
    }

    public ViewPageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void drawCircle(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawCircle(x, y, 5.0f, paint);
    }

    public int getIndex() {
        return this.currentIndex;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until onMeasure has set a non-zero size, nor while count is 0.
        if (this.viewWidth != 0 && this.viewHeight != 0) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            if (this.count >= 1) {
                int i;
                if (this.count > this.maxCircles) {
                    // The number's slot is measured from "0000" at the Paint's default text size,
                    // before size 24 is set below; the number is centred in that slot starting at
                    // x = 24, between a dot at x = 5 and one at textWidth + 43.
                    int textWidth = (int) paint.measureText("0000");
                    int x = (textWidth + 9) + 38;
                    paint.setColor(this.circleColor);
                    drawCircle(canvas, 5.0f, (float) (this.viewHeight / 2), paint);
                    paint.setColor(this.textColor);
                    paint.setTextSize(24.0f);
                    String number = "" + (this.currentIndex + 1);
                    canvas.drawText(number, (float) (((textWidth - ((int) paint.measureText(number))) / 2) + 24), (float) ((this.viewHeight / 2) + 8), paint);
                    paint.setColor(this.circleColor);
                    drawCircle(canvas, (float) (textWidth + 43), (float) (this.viewHeight / 2), paint);
                } else {
                    // Dots sit 19 pixels apart with radius 5, so allSpace is the run they occupy
                    // from startpos.
                    int allSpace = this.count * 19;
                    int startpos = 5;
                    switch (this.alignMode) {
                        case 1:
                            // Centres the span from first to last dot plus 5: width 200 with 4
                            // dots gives (200 - 62) / 2 = 69, so centres at 69, 88, 107 and 126.
                            startpos = (this.viewWidth - (((this.count - 1) * 19) + 5)) / 2;
                            break;
                    }
                    for (i = 0; i < this.count; i++) {
                        float pos = (float) ((i * 19) + startpos);
                        float top = (float) (this.viewHeight / 2);
                        if (this.currentIndex == i) {
                            paint.setColor(this.currentCircleColor);
                        } else {
                            paint.setColor(this.circleColor);
                        }
                        drawCircle(canvas, pos, top, paint);
                        if (this.alignMode != 1) {
                            paint.setColor(Color.LTGRAY);
                            // The line from startpos + allSpace to the right edge is redrawn once
                            // per dot; with 3 dots it starts at 5 + 57 = 62.
                            canvas.drawLine((float) (startpos + allSpace), (float) (this.viewHeight / 2), (float) this.viewWidth, (float) (this.viewHeight / 2), paint);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // A fixed height of 18 puts the dots' centres at y = 9.
        this.viewHeight = 18;
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    public void setAlignMode(int mode) {
        this.alignMode = mode;
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setCurrentCircleColor(int color) {
        this.currentCircleColor = color;
    }

    public void setCurrentIndex(int index) {
        // An index past the last page wraps to 0: with count 3, index 3 becomes 0.
        if (index > this.count - 1) {
            index = 0;
        }
        this.currentIndex = index;
        postInvalidate();
    }

    public void setMax(int max) {
        this.maxCircles = max;
    }

    public void setNums(int nums) {
        // Changing the count resets the selection to the first page but requests no redraw.
        this.count = nums;
        this.currentIndex = 0;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
