/*
 * Shows the details and preview images of one stored base theme and lets the user make it the
 * animation theme. onCreate loads the theme from the theme_id extra through ThemeUtils and
 * finishes at once if none comes back. It lists the preview PNGs in the theme's cache folder and
 * feeds them to a Gallery through PreviewAdapter, while a ViewPageBar follows the selected page.
 * Each preview ImageView is created on first request and filled by a background PreviewLoader,
 * which uses the view's tag as the file path. A broadcast receiver, registered in onResume and
 * removed in onPause, dismisses the progress dialog when the apply outcome is broadcast.
 */
package pro.caltalio.weather.themes.base;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import pro.caltalio.weather.R;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeConstants;
import pro.caltalio.weather.themes.ThemeUtils;
import pro.caltalio.weather.views.ViewPageBar;

public class BaseThemeDetailActivity extends android.support.v7.app.AppCompatActivity {
    private Gallery gallery = null;
    /**
     * Previews live under this directory plus "/.cache/" plus the theme's folder name; onCreate
     * and getView build the same path.
     */
    private static final String themeDir = ThemeConstants.themeDir;
    /**
     * File names in the order File.list returns them, which is not guaranteed to be sorted;
     * gallery positions index this array.
     */
    private String[] previewFiles = null;
    private PreviewAdapter previewAdapter = null;
    private Preferences preferences;
    private ProgressDialog progressDialog;
    private BaseThemeInfo theme = null;
    private Button applyButton;
    private ViewPageBar pageBar;
    private int selectedIndex = 0;
    /**
     * Both the applied and the not-applied actions only close the progress dialog.
     */
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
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
     * Shows dialog 0, stores the id as the animation theme and finishes the activity. The dismiss
     * in finally runs on every path, and errors from dismissDialog are swallowed, so the spinner
     * closes whether or not the store succeeded.
     */
    private void applyTheme(long id) {
        try {
            showDialog(0);
            preferences.setAnimationThemeId(id);
            finish();
        } catch (Exception ex) {
            try {
                dismissDialog(0);
            } catch (Exception ignored) {
            }
        } finally {
            try {
                dismissDialog(0);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; applies the theme loaded in onCreate.
     */
    public void applyTheme(View v) {
        applyTheme(theme.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_theme_detail);

        preferences = Preferences.getInstance();
        // Defaults to -1 when the extra is absent; loadBaseTheme then decides, and a null result
        // ends the activity below.
        long themeId = getIntent().getLongExtra("theme_id", -1);
        theme = ThemeUtils.loadBaseTheme(themeId, this);

        if (theme == null) {
            this.finish();
            // Returning here stops the rest of setup from running on a null theme.
            return;
        }

        previewFiles = PreviewFiles.listPreviewFiles(themeDir + "/.cache/" + theme.getFolderName());

        String themeDate = theme.getDate();

        ((TextView) findViewById(R.id.theme_name)).setText(theme.getTitle());
        ((TextView) findViewById(R.id.theme_author)).setText(getString(R.string.theme_author) + theme.getAuthor());
        ((TextView) findViewById(R.id.theme_version)).setText(getString(R.string.theme_version) + theme.getVersion());
        ((TextView) findViewById(R.id.theme_date)).setText(getString(R.string.theme_date) + themeDate);
        ((TextView) findViewById(R.id.theme_date)).setVisibility(themeDate == null ? View.GONE : View.VISIBLE);


        applyButton = (Button) findViewById(R.id.btn_apply);
        // Disabled when this theme is already the stored animation theme.
        applyButton.setEnabled(theme.getId() != preferences.getAnimationThemeId());

        previewAdapter = new PreviewAdapter(this);
        gallery = (Gallery) findViewById(R.id.previews);
        gallery.setAdapter(previewAdapter);
        gallery.setSpacing(20);

        gallery.setAnimationDuration(1000);

        pageBar = (ViewPageBar) findViewById(R.id.theme_page_ind);
        // One indicator dot per preview file.
        pageBar.setNums(previewFiles.length);
        pageBar.setAlignMode(1);
        pageBar.setMax(25);
        pageBar.setCurrentCircleColor(Color.GRAY);
        pageBar.setTextColor(Color.GRAY);
        pageBar.setCurrentIndex(selectedIndex);
        pageBar.invalidate();

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Keeps the page indicator in step with the gallery selection.
                pageBar.setCurrentIndex(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only id 0 is supported: a non-cancelable spinner. The activity keeps a managed dialog once
     * created, so this runs the first time showDialog(0) is called.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getResources().getText(R.string.applying_theme));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setProgress(0);
                progressDialog.show();
                dialog = progressDialog;
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    protected void onDestroy() {
        super.onDestroy();
        Log.d("ThemeManager", "onDestroy() called");
        if (previewAdapter != null) {
            previewAdapter.release();
        }
        previewAdapter = null;
        System.gc();
    }

    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(themeReceiver);
    }

    protected void onResume() {
        super.onResume();
        try {
            // dismissDialog throws when dialog 0 was never shown; the exception is ignored so that
            // any spinner left over from an earlier apply is closed on resume.
            dismissDialog(0);
        } catch (Exception ignored) {
        }

        previewAdapter.notifyDataSetChanged();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("pro.caltalio.weather.action.THEME_APPLIED");
        intentFilter.addAction("pro.caltalio.weather.action.THEME_NOT_APPLIED");
        registerReceiver(themeReceiver, intentFilter);
    }

    /**
     * Creates one ImageView per preview on first request and keeps it, so getView ignores
     * convertView and each position maps to a fixed view.
     */
    public class PreviewAdapter extends BaseAdapter {
        private Context context;
        private ImageView[] views;


        public PreviewAdapter(Context c) {
            context = c;

            // The field is always null at this point, so the array always matches the number of
            // preview files.
            if (views == null) {
                views = new ImageView[previewFiles.length];
            }
        }

        public void release() {
            if (views != null) {
                for (int i = 0; i < views.length; i++) {
                    if (views[i] != null) {
                        if (views[i].getDrawable() != null) {
                            // Clearing the drawable's callback stops it holding a reference back
                            // to the view after release.
                            views[i].getDrawable().setCallback(null);
                        }
                        views[i].setImageDrawable(null);
                    }
                }
            }
            return;
        }

        public int getCount() {
            return previewFiles.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, final View convertView, ViewGroup parent) {
            // A new view starts with the empty placeholder and gets its image later from a
            // PreviewLoader.
            if (views[position] == null) {
                views[position] = new ImageView(context);
                views[position].setLayoutParams(new Gallery.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
                views[position].setImageResource(R.drawable.resource_preview_empty);
                views[position].setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The tag carries the full file path; PreviewLoader reads it when created and
                // compares it again before showing the result.
                views[position].setTag(themeDir + "/.cache/" + theme.getFolderName() + "/" + previewFiles[position]);

                new PreviewLoader(views[position]).execute();
            }
            return views[position];
        }

        /**
         * Declared as a raw AsyncTask: doInBackground returns a Bitmap as an Object and
         * onPostExecute casts it back.
         */
        class PreviewLoader extends AsyncTask {
            private String path;
            private ImageView imageView;

            public PreviewLoader(ImageView imageView) {
                super();
                this.imageView = imageView;
                this.path = imageView.getTag().toString();
            }

            protected Bitmap loadBitmap(Object... args) {
                Bitmap bitmap = null;
                FileInputStream stream = null;

                // A missing file leaves stream null, so the decode is skipped and a null bitmap is
                // returned.
                try {
                    stream = new FileInputStream(path);
                } catch (FileNotFoundException ignored) {
                }

                if (stream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4. Previews are treated as high
                    // density (240 dpi) and scaled to the device density, so a 600 by 400 file on
                    // a 480 dpi screen decodes at 1200 by 800.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inDensity = DisplayMetrics.DENSITY_HIGH;
                    options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    options.inScaled = true;
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }

                return bitmap;
            }

            protected void showBitmap(Bitmap bitmap) {
                // The image is applied only if the view's tag still equals the path this loader
                // was created with.
                if (imageView.getTag().toString().equals(path)) {
                    if (bitmap == null || imageView == null) {
                        // A missing or undecodable file falls back to the empty placeholder.
                        imageView.setImageResource(R.drawable.resource_preview_empty);
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }

            protected Object doInBackground(Object[] args) {
                return loadBitmap(args);
            }

            protected void onPostExecute(Object result) {
                showBitmap((Bitmap) result);
            }
        }
    }
}
