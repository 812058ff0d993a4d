/*
 * Shows a captured screenshot with a share text and sends both to another app. onCreate reads the
 * city id, screenshot file name and a flag from intent extras, and sets a default path in the
 * screenshot cache directory. Each onResume sets the share text and starts a background task that
 * polls SharedState.screenshotState. The result is posted to messageHandler on the main thread,
 * which loads the image and makes the share layout clickable. Tapping the layout calls shareImage,
 * and onDestroy deletes the file at the current screenshot path.
 */
package pro.caltalio.weather;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import pro.caltalio.weather.contentprovider.WeatherStore;
import pro.caltalio.weather.helpers.ScreenCapture;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.helpers.TemperatureFormatter;
import pro.caltalio.weather.helpers.WindFormatter;
import pro.caltalio.weather.model.CurrentWeather;

public class ActivityShare extends AppCompatActivity {
    private static final String logTag = ActivityShare.class.getName();

    private String cityId;
    private String shotName;
    private String shotPath;
    private int flag;

    private Context context;

    private Bitmap screenShot;
    private TextView shareContent;
    private ImageView shareView;
    private LinearLayout shareLayout;

    private WindFormatter windHelper;
    private TemperatureFormatter temperatureHelper;

    /**
     * Created on the main thread with the no-argument Handler constructor, so handleMessage runs
     * there and may touch views. Message 3000 loads the image from the current shot path, which
     * the poll may have just changed, and leaves the preview unchanged if decoding returns null.
     * Both 3000 and 3001 enable the share layout.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // screen shot saved
                case 3000:
                    screenShot = decodeBitmap(getShotPath());
                    if (screenShot != null) {
                        shareView.setImageBitmap(screenShot);
                    }
                    shareLayout.setClickable(true);
                    break;
                // screen shot failed
                case 3001:
                    shareLayout.setClickable(true);
                    Toast.makeText(context, getString(R.string.save_screen_shot_failed), Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

    /**
     * The directory and name are joined with no separator added, so the directory must already end
     * with a path separator.
     */
    private void setShotPath(String shotCacheDirectory, String shotName) {
        this.shotPath = shotCacheDirectory + shotName;
    }

    /**
     * Reads the first CurrentWeather stored for the city. When none is stored, or any step throws,
     * the default text set by prepareShare stays in place.
     */
    private void showWeatherText(String cityId) {
        WeatherStore store = new WeatherStore(this.context);
        List<CurrentWeather> results = store.getWeather(cityId);
        if (results == null || results.size() == 0)
            return;
        // flag 3002 fills in the weather text, any other flag keeps the default text
        CurrentWeather currentWeather = results.get(0);
        if (this.flag == 3002) {
            try {
                String location = currentWeather.getLocation();
                String condition = currentWeather.getCondition();
                String windDirection = windHelper.translateWindDirection(currentWeather.getWindDirection());
                String[] windSpeed = windHelper.getWindSpeedWithUnits(currentWeather);
                TemperatureFormatter.TemperatureInfo info = temperatureHelper.toTemperatureInfo(currentWeather);

                // With a high of 25 and a low of 18, this gives 25°~18°.
                String temperatureText = info.high + "\u00b0~" + info.low + "\u00b0";
                // The localized wind label has its colons removed and is lowercased. It is then
                // followed by the direction, and by the speed value and unit from
                // getWindSpeedWithUnits.
                String windText = getString(R.string.weather_wind).replace(":", "").toLowerCase(Locale.getDefault()) + " " + windDirection + ", " + windSpeed[0] + " " + windSpeed[1];
                String date = currentWeather.getDate();

                // The argument order must match the placeholders of share_weather_content:
                // location, condition, temperature, wind, date.
                String result = this.getResources().getString(R.string.share_weather_content, location, condition, temperatureText, windText, date);
                shareContent.setText(result);
                return;
            } catch (Exception e) {
                // No text prepared
                return;
            }
        }
    }

    private String getShotPath() {
        return this.shotPath;
    }

    /**
     * Runs on every resume. The default text is set first, so showWeatherText replaces it only
     * when it succeeds; then a new poll starts.
     */
    private void prepareShare() {
        shareContent.setText(R.string.share_content);
        this.showWeatherText(cityId);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // At most 100 checks 40 ms apart, about 4 seconds. If neither state appears in
                // that time, or the sleep is interrupted, no message is sent and the share layout
                // stays unclickable.
                int timeOut = 100;
                int timeInterval = 40;
                for (int i = 0; i < timeOut; i++) {
                    // 0: screen shot saved, 1: saving failed
                    if (SharedState.screenshotState == 0) {
                        // When the capture reports a saved path, the shot path moves to that
                        // directory, and the flag is cleared so it is consumed once. Otherwise the
                        // cache-directory path from onCreate is kept.
                        if (ScreenCapture.saved) {
                            setShotPath(ScreenCapture.savedPath, shotName);
                            ScreenCapture.saved = false;
                        }
                        Message msg = messageHandler.obtainMessage(3000);
                        messageHandler.sendMessage(msg);
                        break;
                    } else if (SharedState.screenshotState == 1) {
                        Log.e(logTag, "Save screen shot is failed !");
                        Message msg = messageHandler.obtainMessage(3001);
                        messageHandler.sendMessage(msg);
                        break;
                    } else {
                        try {
                            Thread.sleep(timeInterval);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                return null;
            }
        }.execute(new Void[0]);

    }

    /**
     * Sends the text currently shown. When a shot path is set, it also attaches the file as
     * EXTRA_STREAM through a file Uri.
     */
    private void shareImage() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("image/*");
        String content = shareContent.getText().toString();
        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        String shotPath = this.getShotPath();
        if (!TextUtils.isEmpty(shotPath)) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(shotPath)));
        }
        startActivity(intent);
    }

    /**
     * Returns 0 when the platform has no status_bar_height dimension, so the toolbar then gets no
     * extra padding.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns null when the file does not exist or BitmapFactory cannot decode it. The file is
     * closed either way.
     */
    public Bitmap decodeBitmap(String path) {
        Bitmap bitmap = null;
        try (FileInputStream fStream = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(fStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler's Toast and WeatherStore use this context.
        context = this;
        this.cityId = getIntent().getStringExtra("intent_key_city_id");
        this.shotName = getIntent().getStringExtra("intent_share_shot_name");
        // The flag defaults to 0 when the extra is absent. showWeatherText fills in the weather
        // text only for 3002.
        this.flag = getIntent().getIntExtra("intent_share_flag", 0);
        // Sets the path that the poll may later replace and that onDestroy deletes.
        this.setShotPath(ScreenCapture.cacheDirectory, this.shotName);
        setContentView(R.layout.act_share);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                Window window = this.getWindow();
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                int statusBarHeight = this.getStatusBarHeight();
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }
        }
        shareContent = (TextView) findViewById(R.id.share_content);
        shareView = (ImageView) findViewById(R.id.share_view);
        shareLayout = (LinearLayout) findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(shareClickListener);
        // Kept unclickable until messageHandler reports the screenshot as saved or failed, so
        // sharing cannot start before the path is final.
        shareLayout.setClickable(false);
        temperatureHelper = new TemperatureFormatter();
        windHelper = new WindFormatter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes whichever path is current when the activity ends: either the cache path or the
        // saved path set by the poll.
        File shotFile = new File(this.getShotPath());
        if (shotFile.exists()) {
            shotFile.delete();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.prepareShare();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Field initializers run before onCreate, so this listener exists when onCreate attaches it.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        public void onClick(View arg0) {
            shareImage();
        }
    };
}
