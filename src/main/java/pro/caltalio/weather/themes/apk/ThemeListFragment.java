/*
 * Keeps a list of installed weather-pack packages in sync with the theme database and shows it in
 * a grid. A ThemeLoader background task scans installed packages and saves each match through
 * ThemeUtils, then posts reloadThemes to the UI. The reload handler reads the saved APK themes
 * back from ThemeDao, pairs each with its package icon and builds a ThemeAdapter that inflates
 * every cell up front. themeItems is shared by the adapter, the grid click handler and the context
 * menu, which all index it by position. Actions posted while resumed is false are queued and run
 * later in onActivityCreated.
 */
package pro.caltalio.weather.themes.apk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pro.caltalio.weather.R;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.services.CentralReceiver;
import pro.caltalio.weather.themes.FlipImageView;
import pro.caltalio.weather.themes.ThemeDao;
import pro.caltalio.weather.themes.ThemeInfo;
import pro.caltalio.weather.themes.ThemeItem;
import pro.caltalio.weather.themes.ThemeUtils;
import pro.caltalio.weather.themes.ThemeViewHolder;

public class ThemeListFragment extends Fragment {
    /**
     * Replaced on every reload; adapter views, their ids and menu handlers all index into the
     * current list, so it must match the adapter being shown.
     */
    protected List<ThemeItem> themeItems;
    private Preferences preferences;
    /**
     * Assigned by subclasses in onCreateView and nulled in onDestroyView; reloadHandler calls it
     * without a null check, so it must be set whenever a reload runs.
     */
    protected GridView gridView = null;
    protected ThemeAdapter adapter = null;
    protected ThemeLoader themeLoader = null;
    /**
     * Set false in onDetach and true again in onActivityCreated; while false, postToUi queues
     * actions instead of running them.
     */
    protected boolean resumed = true;
    protected List<Runnable> pendingRunnables = new LinkedList<Runnable>();
    // The application context, for the scan, which can outlive the activity.
    private Context context;

    /**
     * Scans every installed package for the weather-pack meta-data key. A package is listed
     * whenever the key is present, even when its boolean is false, and that boolean becomes the
     * theme's default flag. Returns an empty list when nothing matches.
     */
    private List<ThemeItem> findInstalledThemes() {
        Log.d("ThemeManager", "Returning theme list for weather icons");

        List<ThemeItem> themeItems = new ArrayList<>();
        // GET_META_DATA is needed for applicationInfo.metaData to be filled in; without it no
        // package would pass the key check below.
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);

        for (PackageInfo info : packages) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo.metaData != null && appInfo.metaData.containsKey("pro.caltalio.weather.theme.pack.weather")) {
                boolean isWeatherPack = appInfo.metaData.getBoolean("pro.caltalio.weather.theme.pack.weather");
                String author = appInfo.metaData.getString("theme.pack.weather.author");
                String version = appInfo.metaData.getString("theme.pack.weather.version");
                String title = appInfo.metaData.getString("theme.pack.weather.title");
                String date = appInfo.metaData.getString("theme.pack.weather.date");
                Drawable icon = appInfo.loadIcon(context.getPackageManager());

                ThemeItem item = new ThemeItem();
                ThemeInfo theme = new ThemeInfo();
                theme.setPackageName(info.packageName);
                theme.setName(title);
                theme.setAuthor(author);
                theme.setVersion(version);
                theme.setDate(date);
                theme.setDefaultTheme(isWeatherPack);
                item.setDrawable(icon);
                item.setTheme(theme);
                themeItems.add(item);
            }
        }
        return themeItems;
    }

    /**
     * Looks up the launcher icon of an installed package by name; any failure, such as the package
     * no longer being installed, is printed and yields null, which is then handed to the flip view
     * as the drawable.
     */
    private Drawable getPackageIcon(String packageName) {
        Drawable drawable = null;
        try {
            PackageManager pm = getActivity().getPackageManager();
            drawable = pm.getApplicationIcon(pm.getApplicationInfo(packageName, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so handleMessage runs there
     * and may touch the grid; the message content is ignored. Each message rebuilds themeItems
     * from the database rather than from the scan result, so only themes saved by ThemeUtils
     * appear.
     */
    private Handler reloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            final ThemeDao dao = new ThemeDao(getActivity());
            dao.open();
            themeItems = new ArrayList<ThemeItem>();
            List<ThemeInfo> themes = dao.getAllApkThemes();
            for (ThemeInfo theme : themes) {
                ThemeItem item = new ThemeItem();
                item.setTheme(theme);
                item.setDrawable(getPackageIcon(theme.getPackageName()));
                themeItems.add(item);
            }
            // The DAO is closed before the adapter is built; everything needed has already been
            // copied into themeItems.
            dao.close();

            adapter = new ThemeAdapter(getActivity());
            gridView.setAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Defers the rebuild to reloadHandler instead of running it inline, so it happens in a later
     * pass of the handler's message loop.
     */
    void reloadThemes() {
        reloadHandler.sendEmptyMessage(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 201 is matched in onOptionsItemSelected to rescan installed packages.
        menu.add(Menu.NONE, 201, 0, getString(R.string.menu_update));
    }

    /**
     * Runs the action on the activity's UI thread while resumed is true; otherwise appends it to
     * pendingRunnables, which onActivityCreated drains in insertion order.
     */
    public void postToUi(Runnable action) {
        if (resumed) {
            getActivity().runOnUiThread(action);
        } else {
            pendingRunnables.add(action);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case 201: {
                // A fresh loader is created each time because an AsyncTask instance can be
                // executed only once.
                themeLoader = new ThemeLoader();
                themeLoader.execute();
                handled = true;
                break;
            }
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled;
        switch (item.getItemId()) {
            case 2001: {
                // The target view's id is its index in themeItems, set in ThemeAdapter.buildViews,
                // so it maps straight back to the theme.
                int id = info.targetView.getId();
                ThemeInfo theme = themeItems.get(id).getTheme();
                // Only themes whose default flag is false are uninstalled and reloaded. The item
                // counts as handled either way.
                if (!theme.isDefaultTheme()) {
                    ThemeUtils.uninstallTheme(theme, getActivity());
                    // Rebuilds the list from the database right after the uninstall call.
                    reloadHandler.sendEmptyMessage(0);
                }
                handled = true;
                break;
            }
            default:
                // Any other id is left to the base Fragment handling.
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        // Retaining the instance keeps fields such as themeItems and pendingRunnables across
        // activity recreation.
        this.setRetainInstance(true); // declare we want to use a menu
        // Without this flag onCreateOptionsMenu is never called and the update item does not
        // appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        preferences = Preferences.getInstance();
        this.resumed = true;
        // run the tasks queued while the fragment was paused
        int size = pendingRunnables.size();
        // The count is read before the loop, so only actions queued before this point run; each is
        // taken from the head to keep order.
        while (size-- > 0) {
            getActivity().runOnUiThread(pendingRunnables.remove(0));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (preferences == null) {
            preferences = Preferences.getInstance();
        }
        // Rescans only when the theme-changed flag is set; ThemeLoader.onPreExecute clears it, so
        // one flagged change leads to one scan.
        if (preferences.getWeatherThemeChanged()) {
            themeLoader = new ThemeLoader();
            themeLoader.execute();
            CentralReceiver.refreshNotification();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the adapter drops its context, and both grid and adapter are cleared so the
        // retained fragment holds no views after its view is gone.
        if (adapter != null) {
            adapter.release();
        }
        adapter = null;
        gridView = null;
        System.gc();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on, loader completions are queued by postToUi instead of calling getActivity.
        resumed = false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Id 2001 is matched in onContextItemSelected to uninstall the selected theme.
        menu.add(Menu.NONE, 2001, 0, getString(R.string.menu_delete_theme));
    }

    protected class ThemeLoader extends AsyncTask<String, Void, Boolean> {
        int attempts = 0;

        protected Boolean doInBackground(String... args) {
            List<ThemeItem> tItems = findInstalledThemes();
            for (ThemeItem item : tItems) {
                // The app's own package is saved with the flag true and every other pack with
                // false; how the flag is used is up to ThemeUtils.saveApkTheme.
                if (item.getTheme().getPackageName().equalsIgnoreCase(context.getPackageName())) {
                    ThemeUtils.saveApkTheme(item, context, true);
                } else {
                    ThemeUtils.saveApkTheme(item, context, false);
                }
            }
            return true;
        }

        protected void onPostExecute(final Boolean success) {
            // Routed through postToUi so a loader that finishes after onDetach waits in the queue
            // instead of reaching for a missing activity.
            postToUi(new Runnable() {
                public void run() {
                    reloadThemes();
                }
            });
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (preferences == null) {
                preferences = Preferences.getInstance();
            }
            // Cleared before the scan starts, so a change flagged while the scan runs triggers
            // another scan on the next resume.
            preferences.setWeatherThemeChanged(false);
        }
    }

    /**
     * Inflates and fills every cell once in its constructor and returns them from getView by
     * position, never using convertView. The views array is sized from themeItems at construction,
     * so the list must not grow while this adapter is shown.
     */
    public class ThemeAdapter extends BaseAdapter {
        private Context context;
        private View[] views;
        private int itemWidth, itemHeight;

        public ThemeAdapter(Context c) {
            context = c;
            // Square cells one third of the screen width; on a 1080-pixel-wide screen each cell is
            // 360 by 360.
            itemWidth = context.getResources().getDisplayMetrics().widthPixels / 3;
            itemHeight = itemWidth;
            buildViews();
        }

        private void buildViews() {
            views = new View[themeItems.size()];
            for (int i = 0; i < views.length; i++) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                views[i] = inflater.inflate(R.layout.theme_preview, null);
                // The view id doubles as the index into themeItems, read back by
                // onContextItemSelected.
                views[i].setId(i);

                RelativeLayout relativeLayout = (RelativeLayout) views[i].findViewById(R.id.preview_layout);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                relativeLayout.setLayoutParams(params);

                ThemeViewHolder holder = new ThemeViewHolder();

                holder.flipView = (FlipImageView) views[i].findViewById(R.id.preview_image);
                holder.titleText = (TextView) views[i].findViewById(R.id.theme_name);
                holder.inUseFlag = (ImageView) views[i].findViewById(R.id.flag_using);
                holder.loadingIndicator = views[i].findViewById(R.id.loading_indicator);
                holder.index = i;
                views[i].setTag(holder);

                //set data in layout
                holder.titleText.setText(themeItems.get(i).getTheme().getName());
                holder.flipView.setImageResource(R.drawable.resource_preview_empty_square);
                // Starts from the empty placeholder and animates to the package icon.
                holder.flipView.setImageDrawableAnimated(themeItems.get(i).getDrawable());
                holder.loadingIndicator.setVisibility(View.GONE);

                // The in-use flag shows when the item's id equals the stored weather theme id, or
                // when it is the only item. In that single-item case its id is also stored; for
                // example, one item with id 7 and a stored id of 3 shows the flag and changes the
                // stored id to 7.
                if (themeItems.get(i).getTheme().getId() == preferences.getWeatherThemeId() || themeItems.size() == 1) {
                    holder.inUseFlag.setVisibility(View.VISIBLE);
                    if (themeItems.size() == 1) {
                        preferences.setWeatherThemeId(themeItems.get(i).getTheme().getId());
                    }
                } else {
                    holder.inUseFlag.setVisibility(View.GONE);
                }
            }
        }

        public void release() {
            // Only the context is dropped; the inflated views stay in the array.
            context = null;
        }

        public int getCount() {
            return themeItems.size();
        }

        /**
         * Returns the position itself, boxed, rather than the ThemeItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            return views[position];
        }
    }
}
