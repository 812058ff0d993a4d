/*
 * Draws a multi-day temperature trend as a custom view: a line of highs with a weather icon per
 * day above, a line of lows below, and date and weekday captions along the bottom. setWeatherData
 * turns a ForecastBundle into ForecastRow objects through ForecastBuilder. Once onLayout has
 * recorded the size, computePositions maps each row's temperatures to pixel coordinates, and
 * drawDiagram paints them. The coordinates live in the shared xPositions, yPositions and icon
 * position arrays, which are rebuilt on every onDraw, so nothing is drawn until forecasts are set
 * and layout has happened. Only the first WeatherConstants.MAX_COUNT rows are shown.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.forecast.ForecastBuilder;
import pro.caltalio.weather.forecast.ForecastBuilder.ForecastRow;
import pro.caltalio.weather.forecast.ForecastBundle;
import pro.caltalio.weather.helpers.DateFormatter;
import pro.caltalio.weather.helpers.WeatherConstants;
import pro.caltalio.weather.helpers.WeatherIcons;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeUtils;

public class ViewTrend extends View {
    private float weekOffsetBottom;
    private Context context;
    /**
     * Rows from ForecastBuilder; stays null until setWeatherData gets a non-null list, and drawing
     * does nothing while it is null.
     */
    private ArrayList<ForecastRow> forecasts;
    private DateFormatter dateParser;
    /**
     * Icon for the row being drawn, replaced on every row inside drawDiagram.
     */
    private Bitmap dayBitmap;
    /**
     * Marker bitmaps drawn on the high and low points; the yellow one's size also sets the marker
     * offsets in computePositions.
     */
    private Bitmap yellowBitmap;
    private Bitmap blueBitmap;

    private int textColor;
    private int defaultColor;
    private int yellowLineColor;
    private int blueLineColor;
    private int horizontalColor;

    private int viewWidth = 0;
    private int viewHeight = 0;
    private boolean isNight = true;
    /**
     * Set by the first onLayout; before that viewWidth and viewHeight are 0 and no positions are
     * computed.
     */
    private boolean laidOut = false;

    private float edgeValue;
    private float tempTextSize;
    private float dateTextSize;
    private float weekTextSize;
    private float lineStrokeWidth;
    private float horizontalLineStrokeWidth;
    private float maxDegreeHeight;
    private float dateHeight;
    private float betweenMid;
    private float highTempOffsetTop;
    private float minHighOffsetMid;
    private float maxLowOffsetMid;
    private float dateOffsetBottom;
    private float highTempOffsetCircle;
    private float lowTempOffsetCircle;

    /**
     * One x per column for MAX_COUNT columns; the icon variant is shifted left by half the marker
     * width so the marker is centred on the point.
     */
    private float[] xPositions = null;
    private float[] iconXPositions = null;
    /**
     * Indexed [row][0] for the high point and [row][1] for the low point, with MAX_COUNT rows,
     * which is why drawDiagram caps its row count at that value.
     */
    private float[][] yPositions = null;
    private float[][] iconYPositions = null;

    public ViewTrend(Context context) {
        super(context);
        this.context = context;
        initResources(context);
    }

    public ViewTrend(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initResources(context);
    }

    public ViewTrend(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        this.context = context;
        initResources(context);
    }

    /**
     * getDimension returns values already scaled to pixels for the device. The casts require both
     * marker drawables to be bitmap resources; otherwise a ClassCastException ends construction.
     */
    private void initResources(Context context) {
        Resources res = context.getResources();
        textColor = res.getColor(R.color.diagram_view_text_color);
        yellowLineColor = res.getColor(R.color.diagram_view_yellow_line_color);
        blueLineColor = res.getColor(R.color.diagram_view_blue_line_color);
        horizontalColor = res.getColor(R.color.diagram_view_horizontal_color);
        defaultColor = res.getColor(R.color.diagram_view_default_color);

        edgeValue = res.getDimension(R.dimen.weather_diagram_edge_value);
        tempTextSize = res.getDimension(R.dimen.weather_diagram_temp_text_size);
        dateTextSize = res.getDimension(R.dimen.weather_diagram_date_text_size);
        weekTextSize = res.getDimension(R.dimen.weather_diagram_week_text_size);
        horizontalLineStrokeWidth = res
                .getDimension(R.dimen.weather_diagram_horizontal_line_stroke_width);
        lineStrokeWidth =
                res.getDimension(R.dimen.weather_diagram_line_stroke_width);
        maxDegreeHeight =
                res.getDimension(R.dimen.weather_diagram_max_degree_height);
        dateHeight = res.getDimension(R.dimen.weather_diagram_date_height);
        minHighOffsetMid =
                res.getDimension(R.dimen.weather_diagram_min_high_offset_mid);
        maxLowOffsetMid =
                res.getDimension(R.dimen.weather_diagram_max_low_offset_mid);
        highTempOffsetTop =
                res.getDimension(R.dimen.weather_diagram_high_temp_offset_top);
        dateOffsetBottom =
                res.getDimension(R.dimen.weather_diagram_date_offset_bottom);
        weekOffsetBottom =
                res.getDimension(R.dimen.weather_diagram_week_offset_bottom);
        yellowBitmap = ((BitmapDrawable) res
                .getDrawable(R.drawable.diagram_view_yellow)).getBitmap();
        blueBitmap = ((BitmapDrawable) res
                .getDrawable(R.drawable.diagram_view_blue)).getBitmap();
        betweenMid =
                res.getDimension(R.dimen.weather_diagram_between_mid);
        highTempOffsetCircle =
                res.getDimension(R.dimen.weather_diagram_high_temp_offset_circle);
        lowTempOffsetCircle =
                res.getDimension(R.dimen.weather_diagram_low_temp_offset_circle);
        dateParser = new DateFormatter();
    }

    /**
     * Paints each visible row in one pass: high text, theme icon and high segment, high marker,
     * low text, low segment and marker, then date and weekday. It returns without drawing until
     * both forecasts and layout exist, because the position arrays are filled only after layout.
     */
    private void drawDiagram(Canvas canvas) {
        isNight = isNightTime();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        int forecastCount = WeatherConstants.MAX_COUNT;
        if (this.forecasts == null || !this.laidOut) {
            return;
        }
        int forecastsSize = this.forecasts.size();
        // Caps the loop at MAX_COUNT so indexing the position arrays stays in range; for example,
        // 10 rows with a cap of 7 draw 7.
        if (forecastsSize > 0 && forecastsSize >= forecastCount) {
            forecastsSize = forecastCount;
        }
        for (int i = 0; i < forecastsSize; i++) {
            ForecastRow forecast = this.forecasts.get(i);
            paint.setColor(this.horizontalColor);
            paint.setStrokeWidth(this.horizontalLineStrokeWidth);
            // A high shown as empty or as the literal text "null" gets no high text, icon or high
            // segment; the high marker below is decided by highTemp instead.
            if (!TextUtils.isEmpty(forecast.highText) && !forecast.highText.equals("null")) {
                paint.setColor(this.yellowLineColor);
                paint.setTextSize(this.tempTextSize);
                // Highlighted rows skip the high value text but still get the icon and segment.
                if (!forecast.highlighted) {
                    int width = (int) paint.measureText(forecast.highText);
                    canvas.drawText(forecast.highText, this.xPositions[i] - (width / 2),
                            this.yPositions[i][0] - this.highTempOffsetCircle, paint);
                }
                // Any failure while loading or drawing the icon is swallowed, so the rest of the
                // row still draws.
                try {
                    String pkg = ThemeUtils.getActiveThemePackage(context);
                    Resources themeResources = WeatherApp.getInstance().getResources();
                    try {
                        // If the active theme package cannot be resolved, the app's own resources
                        // set just above are kept.
                        themeResources = WeatherApp.getInstance().getPackageManager()
                                .getResourcesForApplication(pkg);
                    } catch (Exception exception) {
                    }
                    String date = forecast.date;
                    Date forecastDate = dateParser.parseDate(date, "yyyy-MM-dd k:mm:ss");
                    int dayRes = new WeatherIcons().getIconResourceIdForTheme(forecast.iconCode,
                            null, WeatherIcons.ForecastType.DAYLY, forecastDate);
                    this.dayBitmap = ((BitmapDrawable) themeResources.getDrawable(dayRes))
                            .getBitmap();
                    paint.setColor(defaultColor);
                    Preferences preferences = Preferences.getInstance();
                    if (WidgetUtils.isWhiteIconsThemeActive()) {
                        paint.setColorFilter(new PorterDuffColorFilter(Color.DKGRAY,
                                PorterDuff.Mode.MULTIPLY));
                    }
                    int width = this.dayBitmap.getWidth();
                    int height = this.dayBitmap.getHeight();
                    // The icon slot is half a column, and viewWidth / forecastCount is integer
                    // division: 620 / 5 = 124, so value = 62.
                    float value = (this.viewWidth / forecastCount) / 2;
                    float resizeFactor = width / value;
                    // Scales the bitmap height by the ratio that brings its width to value,
                    // keeping the aspect: a 64x48 bitmap with value 62 gives resizer = 48 * 62 /
                    // 64 = 46.5.
                    float resizer = ((float) height) / resizeFactor;
                    // The width is value * 5/4 and the height resizer * 5/4, so drawBitmap
                    // stretches the icon to 1.25 times that size with its aspect kept. It starts a
                    // quarter slot left of the marker x and a quarter of highTempOffsetTop down
                    // from the top.
                    Rect r = new Rect((int) (this.iconXPositions[i] - value / 4),
                            (int) (this.highTempOffsetTop / 4),
                            (int) (value + this.iconXPositions[i]),
                            (int) (resizer / 4 + (this.highTempOffsetTop / 4 + resizer)));
                    canvas.drawBitmap(this.dayBitmap, null, r, paint);
                    // Clears the multiply filter so the markers and text drawn next keep their own
                    // colours.
                    paint.setColorFilter(null);
                } catch (Exception e2) {
                }
                // Each segment joins this point to the next one, so the last row starts no line. A
                // missing high (-999) has no point, so no segment starts or ends there.
                if (i < forecastsSize - 1 && forecast.highTemp != -999
                        && this.forecasts.get(i + 1).highTemp != -999) {
                    paint.setStrokeWidth(this.lineStrokeWidth);
                    paint.setColor(this.yellowLineColor);
                    if ((i == 0 && !isNight) || forecast.highlighted) {
                        canvas.drawLine(this.xPositions[i], this.yPositions[i][0],
                                this.xPositions[i + 1], this.yPositions[i + 1][0], paint);
                    } else {
                        canvas.drawLine(this.xPositions[i], this.yPositions[i][0],
                                this.xPositions[i + 1], this.yPositions[i + 1][0], paint);
                    }
                }
            }
            paint.setColor(defaultColor);
            // The high marker depends only on highTemp, whether or not highText was shown.
            if (forecast.highTemp != -999) {
                canvas.drawBitmap(yellowBitmap, this.iconXPositions[i], this.iconYPositions[i][0],
                        paint);
            }
            if (!TextUtils.isEmpty(forecast.lowText) && !forecast.lowText.equals("null")) {
                paint.setColor(this.blueLineColor);
                paint.setTextSize(this.tempTextSize);
                int width = (int) paint.measureText(forecast.lowText);
                canvas.drawText(forecast.lowText, this.xPositions[i] - (width / 2),
                        this.yPositions[i][1] + this.lowTempOffsetCircle, paint);
                // The last row has no next point, so it starts no low segment.
                if (i < forecastsSize - 1) {
                    paint.setStrokeWidth(this.lineStrokeWidth);
                    paint.setColor(this.blueLineColor);
                    canvas.drawLine(this.xPositions[i], this.yPositions[i][1],
                            this.xPositions[i + 1], this.yPositions[i + 1][1], paint);
                }
                paint.setColor(defaultColor);
                canvas.drawBitmap(blueBitmap, this.iconXPositions[i], this.iconYPositions[i][1], paint);
            }
            paint.setColor(textColor);
            paint.setTextSize(this.dateTextSize);
            int date_width = (int) paint.measureText(forecast.date);
            // Captions are centred on the column x at fixed distances up from the bottom edge:
            // dates at dateOffsetBottom, weekdays at weekOffsetBottom.
            canvas.drawText(forecast.date, this.xPositions[i] - (date_width / 2),
                    this.viewHeight - this.dateOffsetBottom, paint);
            paint.setColor(textColor);
            paint.setTextSize(this.weekTextSize);
            int week_width = (int) paint.measureText(forecast.weekday);
            canvas.drawText(forecast.weekday, this.xPositions[i] - (week_width / 2),
                    this.viewHeight - this.weekOffsetBottom, paint);
        }
    }

    private boolean isNightTime() {
        Calendar calendarNow = Calendar.getInstance();
        calendarNow.setTimeInMillis(System.currentTimeMillis());
        int i = calendarNow.get(Calendar.HOUR_OF_DAY);
        if (i > 23 || i < 18) {
            return true;
        }
        return false;
    }

    /**
     * Returns {high spread, low spread, lowest high, highest low} over all rows, not only the
     * drawn ones. The seeds -99 and 99 start the max and min searches; for example, highs 25, 28,
     * 22 and lows 12, 15, 10 give {6, 5, 22, 15}.
     */
    private int[] computeRanges(ArrayList<ForecastRow> list) {
        int maxHigh = -99;
        int minLow = 99;
        int maxLow = -99;
        int minHigh = 99;

        int[] ranges = new int[4];
        ranges[0] = ranges[1] = ranges[2] = ranges[3] = 0;

        for (int i = 0, size = list.size(); i < size; i++) {
            ForecastRow row = list.get(i);
            int high = row.highTemp;
            int low = row.lowTemp;

            if (high > maxHigh) {
                maxHigh = high;
            }
            // A missing high (-999) gets no position, so it takes no part in the range.
            if (high < minHigh && high != -999) {
                minHigh = high;
            }

            if (low > maxLow) {
                maxLow = low;
            }
            if (low < minLow) {
                minLow = low;
            }
        }

        ranges[0] = Math.abs(maxHigh - minHigh);
        ranges[1] = Math.abs(maxLow - minLow);
        ranges[2] = minHigh;
        ranges[3] = maxLow;
        return ranges;
    }

    /**
     * Fills an x for every column and a y for each row up to MAX_COUNT. Highs rise above the
     * middle band as they exceed the lowest high, and lows fall below it as they drop under the
     * highest low.
     */
    private void computePositions() {
        int forecastCount = WeatherConstants.MAX_COUNT;
        if (this.forecasts == null) {
            return;
        }
        this.iconXPositions = new float[forecastCount];
        this.xPositions = new float[forecastCount];
        // With these offsets the marker is centred horizontally on the point and sits 6 px lower
        // than vertically centred, since iconY = y - h/2 + 6.
        int icon_size_top = this.yellowBitmap.getHeight() / 2 - 6;
        int icon_size_left = this.yellowBitmap.getWidth() / 2;

        for (int i = 0; i < forecastCount; i++) {
            // Spreads the columns evenly between the two edge margins: edgeValue 20, viewWidth 620
            // and 5 columns give a step of (620 - 40) / 4 = 145, so x = 20, 165, 310, 455, 600.
            this.xPositions[i] =
                    this.edgeValue + (((float) this.viewWidth - 2 * this.edgeValue) / (float) (forecastCount - 1)) * i;
            this.iconXPositions[i] = this.xPositions[i] - icon_size_left;
        }

        int[] ranges = computeRanges(this.forecasts);
        int diffHigh = ranges[0];
        int diffLow = ranges[1];
        int minHigh = ranges[2];
        int maxLow = ranges[3];
        this.yPositions = new float[forecastCount][2];
        this.iconYPositions = new float[forecastCount][2];

        // The band centre is halfway down the area above the date strip, pushed 20 px lower.
        float middle = 20 + (this.viewHeight - this.dateHeight) / 2;

        if (this.forecasts != null) {
            float stepHigh = this.maxDegreeHeight;
            float stepLow = this.maxDegreeHeight;
            // Pixels per degree is the available distance divided by the range, capped at
            // maxDegreeHeight. For example, diffMiddle 90 and diffHigh 6 give 15 px per degree
            // unless the cap is lower. A zero range keeps the cap, which then only multiplies zero
            // offsets.
            float diffMiddle = Math.abs(middle - this.betweenMid);
            if (diffHigh != 0) {
                stepHigh = diffMiddle / ((float) diffHigh);
                if (stepHigh > this.maxDegreeHeight) {
                    stepHigh = this.maxDegreeHeight;
                }
            }
            if (diffLow != 0) {
                stepLow = diffMiddle / ((float) diffLow);
                if (stepLow > this.maxDegreeHeight) {
                    stepLow = this.maxDegreeHeight;
                }
            }

            int size = this.forecasts.size();
            if (this.forecasts.size() > forecastCount) {
                size = forecastCount;
            }

            for (int i = 0; i < size; i++) {
                ForecastRow row = this.forecasts.get(i);
                if ((this.forecasts.get(i)).highTemp != -999) {
                    // The lowest high sits at middle - minHighOffsetMid, and warmer highs sit
                    // (highTemp - minHigh) * stepHigh above it, since a smaller y is higher on
                    // screen.
                    this.yPositions[i][0] = ((middle - this.minHighOffsetMid) - ((float) (row.highTemp - minHigh)) * stepHigh);
                    // The highest low sits at middle + maxLowOffsetMid, and colder lows sit
                    // (maxLow - lowTemp) * stepLow below it.
                    this.yPositions[i][1] = ((middle + this.maxLowOffsetMid) + ((float) (maxLow - row.lowTemp)) * stepLow);
                    this.iconYPositions[i][0] = this.yPositions[i][0] - icon_size_top;
                    this.iconYPositions[i][1] = this.yPositions[i][1] - icon_size_top;
                } else {
                    // A missing high leaves the [i][0] entries at 0 and places only the low point.
                    this.yPositions[i][1] = ((middle + this.maxLowOffsetMid) + ((float) (maxLow - row.lowTemp)) * stepLow);
                    this.iconYPositions[i][1] = this.yPositions[i][1] - icon_size_top;
                }
            }
        }
    }

    /**
     * A null bundle is passed on as an empty weather list. Returns false only when the builder
     * yields null.
     */
    public boolean setWeatherData(ForecastBundle weather) {
        List days = weather == null ?
                new ArrayList<>() : weather.getWeather();

        ForecastBuilder builder = new ForecastBuilder();
        ArrayList<ForecastRow> forecasts = builder.buildDays(days, context);
        this.forecasts = forecasts;
        if (this.forecasts == null) {
            return false;
        }
        // Before layout the size is unknown, so positions wait for the first onDraw after layout.
        if (this.laidOut) {
            computePositions();
        }
        // postInvalidate only requests a redraw, and it may be called from a non-UI thread.
        postInvalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Recomputed on every draw, so the latest laid-out size and data are always used.
        if (this.laidOut) {
            this.computePositions();
        }
        this.drawDiagram(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Records the laid-out size used by computePositions and by the icon and caption
        // placement.
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();
        this.laidOut = true;

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the given spec sizes whatever their mode, so the view fills what its parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
