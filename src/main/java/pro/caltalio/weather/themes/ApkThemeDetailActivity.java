/*
 * Shows one installed APK weather theme pack and lets the user make it the current weather theme.
 * onCreate loads the ThemeInfo for the "theme_id" extra, builds a resource URI for each of the
 * pack's weather icons, fills the text rows and hands the URIs to PreviewAdapter in a Gallery
 * whose selection moves the ViewPageBar. Applying saves the id in Preferences behind progress
 * dialog 0 and closes the screen. themeReceiver, registered from onResume to onPause, also
 * dismisses that dialog when an applied or not-applied broadcast arrives. Each preview ImageView
 * is built once, filled by a ThumbLoader task and released in onDestroy.
 */
package pro.caltalio.weather.themes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pro.caltalio.weather.R;
import pro.caltalio.weather.WeatherApp;
import pro.caltalio.weather.helpers.WidgetUtils;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.views.ViewPageBar;

public class ApkThemeDetailActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Spinner built by onCreateDialog for dialog id 0; showDialog(0) and dismissDialog(0) drive
     * it.
     */
    private ProgressDialog progressDialog;
    private Gallery previewGallery = null;
    private Preferences preferences;
    /**
     * One URI per weather icon; its length sets both the adapter's item count and the page bar's
     * dot count, so it must be set before PreviewAdapter is built.
     */
    private String[] previewUrls = null;
    private PreviewAdapter previewAdapter = null;
    private ThemeInfo theme = null;
    private ViewPageBar pageBar;
    private Button applyButton;
    /**
     * Read only in onCreate, so the page bar always starts at index 0.
     */
    private int selectedIndex = 0;

    // Builds resource URIs for every weather icon drawable of the theme package.
    private String[] loadPreviewUris(String packageName) {
        // Stays null if any step below throws, for example when no package has this name.
        String[] previewUris = null;
        try {
            Resources resources = WeatherApp.getAppContext().getPackageManager().getResourcesForApplication(packageName);
            // The app's own R.drawable fields supply the list of icon names to look for, and the
            // pack supplies the images under the same names.
            Field[] fields = R.drawable.class.getFields();
            List<String> uris = new ArrayList<>();
            for (Field field : fields) {
                // Only fields of R.drawable whose names start with "weather_icon_"
                // count. Each is looked up as a drawable of the same name in the theme package.
                if (field.getName().startsWith("weather_icon_")) {
                    uris.add("android.resource://" + packageName + "/"
                            + resources.getIdentifier(field.getName(), "drawable", packageName));
                }
            }
            // The array keeps the order in which reflection returned the fields, which is the
            // order the previews appear in.
            previewUris = new String[uris.size()];
            uris.toArray(previewUris);
        } catch (Exception ex) {
            // ignore
        }
        return previewUris;
    }

    /**
     * Shows the spinner, stores the new id and finishes; if any of these steps throws, the dialog
     * is taken down and the activity stays open.
     */
    private void applyTheme(long themeId) {
        try {
            showDialog(0);
            preferences.setWeatherThemeId(themeId);
            finish();
        } catch (Exception ex) {
            try {
                // dismissDialog throws when dialog 0 was never shown, so here and below the call
                // is wrapped and the exception ignored.
                dismissDialog(0);
            } catch (Exception ex1) {
                // ignore
            }
            return;
        }
        try {
            dismissDialog(0);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Either broadcast ends the wait, whatever the outcome; any other action is ignored.
     */
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("pro.caltalio.weather.action.THEME_APPLIED".equals(action)) {
                dismissDialog(0);
            } else if ("pro.caltalio.weather.action.THEME_NOT_APPLIED".equals(action)) {
                dismissDialog(0);
            }
        }
    };

    /**
     * Its single View parameter matches the form Android uses for layout onClick handlers; it
     * applies the theme shown on this screen.
     */
    public void applyTheme(View v) {
        applyTheme(theme.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_theme_detail);

        preferences = Preferences.getInstance();

        long themeId = getIntent().getLongExtra("theme_id", -1);
        theme = ThemeUtils.loadApkTheme(themeId, this);

        // With no theme for this id there is nothing to show, so the activity closes before
        // touching any view.
        if (theme == null) {
            finish();
            return;
        }

        // The previews come from the theme's package. A pack removed outside the app keeps its
        // row but has no resources, and then the activity closes as for a missing theme.
        previewUrls = loadPreviewUris(theme.getPackageName());
        if (previewUrls == null) {
            finish();
            return;
        }

        String date = theme.getDate();

        TextView textView = (TextView) findViewById(R.id.theme_name);
        textView.setText(theme.getName());

        textView = (TextView) findViewById(R.id.theme_author);
        textView.setText(getString(R.string.theme_author) + theme.getAuthor());

        textView = (TextView) findViewById(R.id.theme_version);
        textView.setText(getString(R.string.theme_version) + theme.getVersion());

        textView = (TextView) findViewById(R.id.theme_date);
        textView.setText(getString(R.string.theme_date) + date);
        // String concatenation turns a null date into the text "null", so the row is hidden in
        // that case.
        textView.setVisibility(date == null ? View.GONE : View.VISIBLE);

        applyButton = (Button) findViewById(R.id.btn_apply);
        // The button is disabled when this pack is already the stored weather theme, so reapplying
        // it is not offered.
        applyButton.setEnabled(theme.getId() != preferences.getWeatherThemeId());

        previewAdapter = new PreviewAdapter(this);
        previewGallery = (Gallery) findViewById(R.id.previews);
        previewGallery.setAdapter(previewAdapter);
        previewGallery.setSpacing(20);
        previewGallery.setAnimationDuration(1000);

        pageBar = (ViewPageBar) findViewById(R.id.theme_page_ind);
        pageBar.setNums(previewUrls.length);
        pageBar.setAlignMode(1);
        pageBar.setMax(36);
        pageBar.setCurrentCircleColor(Color.GRAY);
        pageBar.setTextColor(Color.GRAY);
        pageBar.setCurrentIndex(selectedIndex);
        pageBar.invalidate();

        // Keeps the page bar's highlighted index equal to the gallery's selected preview.
        previewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                pageBar.setCurrentIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only id 0 builds a dialog, a spinner the user cannot cancel while the theme is being
        // applied; any other id yields null.
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getText(R.string.applying_theme));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
                return progressDialog;
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ThemeManager", "onDestroy() called");

        // previewAdapter is still null when onCreate returned early, hence the check.
        if (previewAdapter != null) {
            // Clears each thumbnail's drawable and its callback so the drawables stop referring
            // back to the ImageViews.
            previewAdapter.releaseImages();
        }
        previewAdapter = null;

        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(themeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Takes down a spinner still showing from before the pause; when none is showing, the
            // exception is ignored.
            dismissDialog(0);
        } catch (Exception ex) {
            // ignore
        }
        previewAdapter.notifyDataSetChanged();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pro.caltalio.weather.action.THEME_APPLIED");
        intentFilter.addAction("pro.caltalio.weather.action.THEME_NOT_APPLIED");
        // Registered here and unregistered in onPause, so broadcasts dismiss the dialog only while
        // the activity is in the foreground.
        registerReceiver(themeReceiver, intentFilter);
    }

    /**
     * Serves one cached ImageView per preview URI; convertView is never reused, and each position
     * keeps its own view for the activity's lifetime.
     */
    public class PreviewAdapter extends BaseAdapter {
        private Context context;
        private ImageView[] thumbnails;

        public PreviewAdapter(Context context) {
            this.context = context;
            if (thumbnails == null) {
                thumbnails = new ImageView[previewUrls.length];
            }
        }

        public void releaseImages() {
            // Slots the gallery never asked for are still null and are skipped.
            for (int i = 0; (thumbnails != null) && (i < thumbnails.length); i++) {
                if (thumbnails[i] == null)
                    continue;
                if (thumbnails[i].getDrawable() != null) {
                    thumbnails[i].getDrawable().setCallback(null);
                }
                thumbnails[i].setImageDrawable(null);
            }
        }

        public int getCount() {
            return previewUrls.length;
        }

        /**
         * Items are identified only by position; the URI itself lives in the view's tag.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // On the first request for a position, the view is built with a placeholder, tagged
            // with its URI and loaded in the background; later requests return that same view.
            if (thumbnails[position] == null) {
                thumbnails[position] = new ImageView(context);
                thumbnails[position]
                        .setLayoutParams(new Gallery.LayoutParams(
                                Gallery.LayoutParams.WRAP_CONTENT,
                                Gallery.LayoutParams.WRAP_CONTENT));
                thumbnails[position]
                        .setImageResource(R.drawable.resource_thumb_empty);
                thumbnails[position].setScaleType(ImageView.ScaleType.FIT_CENTER);
                thumbnails[position].setTag(previewUrls[position]);
                new ThumbLoader(thumbnails[position]).execute();
            }

            return thumbnails[position];
        }

        /**
         * Parses the tag's URI string in doInBackground, off the UI thread, and applies the result
         * in onPostExecute on the UI thread.
         */
        class ThumbLoader extends AsyncTask<Object, Integer, Object> {
            private ImageView imageView;
            private String tag;

            public ThumbLoader(ImageView imageView) {
                this.imageView = imageView;
                // Captured now so the result can be matched against the view's tag when the task
                // finishes.
                tag = imageView.getTag().toString();
            }

            protected Uri parseUri(Object... params) {
                return Uri.parse(tag);
            }

            protected void applyUri(Uri uri) {
                // Applies the image only if the view still carries the URI this task was started
                // for.
                if (imageView.getTag().toString().equals(tag)) {
                    if ((uri == null) || (imageView == null)) {
                        imageView
                                .setImageResource(R.drawable.resource_thumb_empty);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageURI(uri);
                        // MULTIPLY with DKGRAY scales each color channel by 0x44/0xFF, so a white
                        // pixel becomes 0x444444 and darker pixels get darker still.
                        if (WidgetUtils.hasWhiteIcons(theme.getPackageName())) {
                            ColorFilter filter = new PorterDuffColorFilter(
                                    Color.DKGRAY, PorterDuff.Mode.MULTIPLY);

                            imageView.setColorFilter(filter);
                        }
                    }
                    notifyDataSetChanged();
                }
            }

            @Override
            protected Object doInBackground(Object... params) {
                return parseUri(params);
            }

            @Override
            protected void onPostExecute(Object uri) {
                applyUri((Uri) uri);
            }
        }
    }
}
