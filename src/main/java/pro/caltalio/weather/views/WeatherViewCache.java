/*
 * Keeps one process-wide cache of two MiAdvancedView objects, one built on a day root and one on a
 * night root. Each root has its own ResourceManager over the same zip. The static instance is
 * created on the first getInstance call, from the given zip path if it exists on disk, or else
 * from a bundled asset zip copied into app storage. Construction at once starts a background
 * preload of both views. Callers then push the weather id and night flag through updateWeather,
 * and release frees resources and drops the singleton. getView, updateWeather and release
 * synchronize on the instance, so the preload and UI calls cannot build the same view twice.
 */
package pro.caltalio.weather.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import pro.caltalio.maml.MiAdvancedView;
import pro.caltalio.maml.RenderThread;
import pro.caltalio.maml.ResourceManager;
import pro.caltalio.maml.ScreenContext;
import pro.caltalio.maml.ScreenElementRoot;
import pro.caltalio.maml.util.Utils;
import pro.caltalio.maml.util.ZipResourceLoader;

public class WeatherViewCache {

    private int weatherId;
    private static WeatherViewCache instance;
    private Listener listener;

    private Context appContext;
    /**
     * Keyed by theme; entries are added only by loadView, which runs under the instance lock.
     */
    private HashMap<Integer, MiAdvancedView> viewCache;

    private ResourceManager dayResourceManager;
    private ResourceManager nightResourceManager;

    private RenderThread renderThread;
    private String zipFileName;

    private ScreenElementRoot dayRoot;
    private ScreenElementRoot nightRoot;

    public interface Listener {
        void onLoaded();
    }

    /**
     * Once an instance exists it is returned as is, and the arguments, including a different
     * zipName, are ignored.
     */
    public static WeatherViewCache getInstance(Context context, RenderThread renderThread, String zipName) {
        File zipFile = new File(zipName);
        if (!zipFile.exists()) {
            if (instance == null) {
                instance = new WeatherViewCache(context, renderThread);
            }
        } else {
            if (instance == null) {
                instance = new WeatherViewCache(context, renderThread, zipName);
            }
        }
        return instance;
    }

    /**
     * Always builds a new instance and replaces the singleton; the previous instance is not
     * released here.
     */
    public static WeatherViewCache recreateInstance(Context context, RenderThread renderThread, String zipName) {
        File zipFile = new File(zipName);
        if (!zipFile.exists()) {
            instance = new WeatherViewCache(context, renderThread);
        } else {
            instance = new WeatherViewCache(context, renderThread, zipName);
        }
        return instance;
    }

    private WeatherViewCache(Context context, RenderThread renderThread) {
        appContext = context.getApplicationContext();
        // Without a usable path this falls back to the bundled asset, which is copied into the
        // files directory on every construction of this kind.
        zipFileName = "weather_ani.zip";
        this.renderThread = renderThread;

        copyZipFromAssets();

        ZipResourceLoader dayLoader = new ZipResourceLoader(appContext.getFilesDir() +
                File.separator + zipFileName);
        dayResourceManager = new ResourceManager(dayLoader.setLocal(appContext.getResources()
                .getConfiguration().locale));

        // A separate loader and manager for night, so the two roots do not share one
        // ResourceManager.
        ZipResourceLoader nightLoader = new ZipResourceLoader(appContext.getFilesDir() +
                File.separator + zipFileName);
        nightResourceManager = new ResourceManager(nightLoader.setLocal(appContext.getResources()
                .getConfiguration().locale));

        dayRoot = new ScreenElementRoot(new ScreenContext(appContext, dayResourceManager));
        nightRoot = new ScreenElementRoot(new ScreenContext(appContext, nightResourceManager));

        viewCache = new HashMap<Integer, MiAdvancedView>();
        // Runs last because the preload needs viewCache and both roots to be ready.
        preloadViews();
    }

    private WeatherViewCache(Context context, RenderThread renderThread, String zipName) {
        appContext = context.getApplicationContext();
        this.renderThread = renderThread;

        ZipResourceLoader dayLoader = new ZipResourceLoader(zipName);
        dayResourceManager = new ResourceManager(dayLoader.setLocal(appContext.getResources()
                .getConfiguration().locale));

        ZipResourceLoader nightLoader = new ZipResourceLoader(zipName);
        nightResourceManager = new ResourceManager(nightLoader.setLocal(appContext.getResources()
                .getConfiguration().locale));

        dayRoot = new ScreenElementRoot(new ScreenContext(appContext, dayResourceManager));
        nightRoot = new ScreenElementRoot(new ScreenContext(appContext, nightResourceManager));

        viewCache = new HashMap<Integer, MiAdvancedView>();
        preloadViews();
    }

    private void preloadViews() {
        // Builds both views off the main thread. onPostExecute runs on the main thread, and a
        // listener set after it has run never gets onLoaded.
        AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                getView(0);
                getView(1);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (listener != null) {
                    listener.onLoaded();
                }
            }
        };
        loader.execute();
    }

    private boolean loadView(int theme) {
        // Theme 1 selects the night root; any other value uses the day root but is cached under
        // its own key.
        ScreenElementRoot root = theme == 1 ? nightRoot : dayRoot;
        root.setKeepResource(true);
        root.load();
        // Seeds weather_id with -1 and night with 0 until updateWeather sets real values.
        Utils.putVariableNumber("weather_id", root.getContext().mVariables, Double.valueOf(-1.0));
        Utils.putVariableNumber("night", root.getContext().mVariables, Double.valueOf(0.0));
        viewCache.put(theme, new MiAdvancedView(appContext, root, renderThread));
        return true;
    }

    private void copyZipFromAssets() {
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = appContext.getAssets().open(zipFileName);
            fos = appContext.openFileOutput(zipFileName, Context.MODE_PRIVATE);

            // Copies in 1 KB chunks, and openFileOutput in MODE_PRIVATE overwrites any earlier
            // copy. Failures are only logged, so the constructor goes on with whatever file is
            // present.
            byte[] buf = new byte[1024];
            int i;
            while ((i = is.read(buf)) != -1) {
                fos.write(buf, 0, i);
            }

        } catch (Exception e) {
            Log.e("WeatherZip", "error when writing theme zip to files: " + e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e("WeatherZip", "error when writing theme zip to files: " + e.toString());
            }
        }
    }

    /**
     * A view not yet cached is loaded synchronously on the calling thread, or waited for while the
     * preload is loading it.
     */
    public synchronized MiAdvancedView getView(int theme) {
        if (!viewCache.containsKey(theme)) {
            loadView(theme);
        }
        return viewCache.get(theme);
    }

    public synchronized void release() {
        if (dayResourceManager != null) {
            dayResourceManager.clear();
        }
        if (nightResourceManager != null) {
            nightResourceManager.clear();
        }
        if (viewCache != null) {
            viewCache.clear();
        }
        // Clearing the singleton, while this instance still is it, makes the next getInstance build a
        // fresh cache.
        if (instance == this) {
            instance = null;
        }
    }

    public synchronized void updateWeather(int theme, int weatherId, int isNight) {
        this.weatherId = weatherId;
        if (!viewCache.containsKey(theme)) {
            loadView(theme);
        }
        // isNight reaches the view as a number, so 1 becomes 1.0. init and onResume come after
        // both writes, so they run with the new values in place.
        Utils.putVariableNumber("weather_id", viewCache.get(theme).getRoot().getContext().mVariables,
                Double.valueOf(weatherId));
        Utils.putVariableNumber("night", viewCache.get(theme).getRoot().getContext().mVariables,
                Double.valueOf(isNight));
        viewCache.get(theme).getRoot().init();
        viewCache.get(theme).onResume();
    }

    /**
     * Must be set before the preload finishes to receive onLoaded.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
