package pro.caltalio.weather.themes.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import pro.caltalio.weather.R;
import pro.caltalio.weather.preferences.Preferences;
import pro.caltalio.weather.themes.ThemeConstants;
import pro.caltalio.weather.themes.ThemeDao;
import pro.caltalio.weather.themes.ThemeUtils;

/**
 * Weather animation page of ThemesActivity. Imports the bundled default archive and the theme
 * archives found in the theme folder, then shows every stored animation theme in a grid with its
 * first preview and title; the active one carries the in-use flag. A tap opens
 * BaseThemeDetailActivity; the context menu deletes a theme that is not the default, and the
 * default is in use again when the deleted theme was.
 */
public class AnimationThemeFragment extends Fragment {
    private GridView gridView;
    private List<BaseThemeInfo> themes;
    private Bitmap[] previews;
    private Preferences preferences;
    private int cellSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_themes_tab, container, false);
        preferences = Preferences.getInstance();
        // Three square cells across the screen, as on the icon page.
        cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        gridView = (GridView) view.findViewById(R.id.coverflow);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), BaseThemeDetailActivity.class);
                intent.putExtra("theme_id", themes.get(position).getId());
                startActivity(intent);
            }
        });
        registerForContextMenu(gridView);
        if (themes != null) {
            gridView.setAdapter(new ThemeAdapter());
        }
        return view;
    }

    /**
     * Loads on first show, and again after a theme was applied (the apply raises the base-theme
     * flag), so the in-use flag moves.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (themes == null || preferences.getBaseThemeChanged()) {
            preferences.setBaseThemeChanged(false);
            new ThemeLoader(getActivity().getApplicationContext()).execute();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, 1001, 0, getString(R.string.menu_delete_theme));
    }

    /**
     * Item 1001 is this page's own; the icon page's items pass through to it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() != 1001) {
            return super.onContextItemSelected(item);
        }
        BaseThemeInfo theme = themes.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (!theme.isDefaultTheme()) {
            ThemeUtils.deleteBaseTheme(theme, getActivity());
            if (theme.getId() == preferences.getAnimationThemeId()) {
                preferences.setAnimationThemeId(1);
            }
            new ThemeLoader(getActivity().getApplicationContext()).execute();
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        gridView = null;
    }

    /**
     * The bundled default, which the main screen copies into the app's files, is offered first, so
     * it gets id 1, the animation theme setting's default. Then every file in the theme folder is
     * offered to importTheme, which skips archives already stored and unchanged and rejects what
     * is not a theme archive. Previews are extracted once per cache folder; importTheme clears
     * that folder when the archive is newer.
     */
    private class ThemeLoader extends AsyncTask<Void, Void, List<BaseThemeInfo>> {
        private final Context context;
        private Bitmap[] bitmaps;

        ThemeLoader(Context context) {
            this.context = context;
        }

        protected List<BaseThemeInfo> doInBackground(Void... args) {
            ThemeUtils.createCacheDirectory();
            importArchive(new File(context.getFilesDir(), "weather_ani.zip"), true);
            File[] files = new File(ThemeConstants.themeDir).listFiles();
            if (files != null) {
                for (File file : files) {
                    importArchive(file, false);
                }
            }
            ThemeDao dao = new ThemeDao(context);
            dao.open();
            List<BaseThemeInfo> result = dao.getAllBaseThemes();
            dao.close();
            bitmaps = new Bitmap[result.size()];
            for (int i = 0; i < bitmaps.length; i++) {
                bitmaps[i] = loadPreview(ThemeConstants.cacheDir + "/" + result.get(i).getFolderName());
            }
            return result;
        }

        private void importArchive(File file, boolean isDefault) {
            String folder = ThemeUtils.stripExtension(file.getName());
            if (file.isFile() && ThemeUtils.importTheme(folder, file.getAbsolutePath(), context, isDefault)
                    && !ThemeUtils.themeCacheExists(folder)) {
                ThemeUtils.extractPreviews(folder, file.getAbsolutePath());
            }
        }

        protected void onPostExecute(List<BaseThemeInfo> result) {
            themes = result;
            previews = bitmaps;
            if (gridView != null) {
                gridView.setAdapter(new ThemeAdapter());
            }
        }

        /**
         * First preview by name, scaled down to about the cell width; null when there is none.
         */
        private Bitmap loadPreview(String folder) {
            String[] files = PreviewFiles.listPreviewFiles(folder);
            if (files == null || files.length == 0) {
                return null;
            }
            Arrays.sort(files);
            String path = folder + "/" + files[0];
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, options.outWidth / cellSize);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, options);
        }
    }

    private class ThemeAdapter extends BaseAdapter {
        public int getCount() {
            return themes.size();
        }

        public Object getItem(int position) {
            return themes.get(position);
        }

        public long getItemId(int position) {
            return themes.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.theme_preview, parent, false);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.findViewById(R.id.preview_layout).getLayoutParams();
                params.width = cellSize;
                params.height = cellSize;
                view.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            }
            BaseThemeInfo theme = themes.get(position);
            ((TextView) view.findViewById(R.id.theme_name)).setText(theme.getTitle());
            ImageView preview = (ImageView) view.findViewById(R.id.preview_image);
            if (previews[position] != null) {
                preview.setImageBitmap(previews[position]);
            } else {
                preview.setImageResource(R.drawable.resource_preview_empty_square);
            }
            view.findViewById(R.id.flag_using).setVisibility(
                    theme.getId() == preferences.getAnimationThemeId() ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
