/*
 * Tests the themes screen for zipped animation themes and installed icon packs. Each test opens
 * the main screen with AsyncTasks run inline, then opens the themes screen from its menu and reads
 * a fragment's grid. Cells are turned into strings that mark the theme in use and any decoded
 * preview. Tests then open detail screens, apply and delete themes, and check that the main screen
 * reloads the chosen theme. Open file descriptors under /proc/self/fd are counted to check that
 * decoding and importing close their files.
 */
package pro.caltalio.weather.themes;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pro.caltalio.weather.UserSteps.fromContextMenu;
import static pro.caltalio.weather.UserSteps.fromMainMenu;
import static pro.caltalio.weather.UserSteps.idle;
import static pro.caltalio.weather.UserSteps.started;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import pro.caltalio.weather.ActivityWeatherRoot;
import pro.caltalio.weather.R;
import pro.caltalio.weather.themes.apk.ThemeGridFragment;
import pro.caltalio.weather.themes.base.AnimationThemeFragment;
import pro.caltalio.weather.themes.base.BaseThemeDetailActivity;
import pro.caltalio.weather.views.WeatherViewCache;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    private ActivityController<ActivityWeatherRoot> main;
    private ActivityController<ThemesActivity> themes;

    @Before
    public void openThemes() {
        // Runs each AsyncTask at once on the calling thread, so scans finish before the next line
        // reads their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As in a new process, the main screen's first animation copies the bundled default.
        ReflectionHelpers.setStaticField(WeatherViewCache.class, "instance", null);
        main = Robolectric.buildActivity(ActivityWeatherRoot.class).setup();
    }

    /**
     * Also sets the themes field, which later steps pause, resume and query.
     */
    private GridView page(Class<? extends Fragment> type) {
        themes = Robolectric.buildActivity(ThemesActivity.class,
                fromMainMenu(main.get(), R.drawable.app_menu_icon_themes)).setup();
        idle();
        for (Fragment fragment : themes.get().getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                // Matches the exact class, not subclasses; the fragment's root view is taken to be
                // its grid.
                return (GridView) fragment.getView();
            }
        }
        // Fails with the class when the themes screen holds no fragment of that type.
        throw new AssertionError(type);
    }

    /** Each cell's title, with "*" after the one flagged in use and "+" after one showing a decoded preview. */
    private static List<String> cells(GridView grid) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            // A null convert view builds a fresh cell, so the result does not depend on views the
            // grid reuses.
            View cell = grid.getAdapter().getView(i, null, grid);
            cells.add(((TextView) cell.findViewById(R.id.theme_name)).getText()
                    + (((ImageView) cell.findViewById(R.id.preview_image)).getDrawable() instanceof BitmapDrawable ? "+" : "")
                    + (cell.findViewById(R.id.flag_using).getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return cells;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many files this process holds open whose path ends with the given name. */
    private static int openFiles(String name) {
        int open = 0;
        // On Linux, each entry here is a symbolic link from a descriptor to the file it holds
        // open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open += Files.readSymbolicLink(fd.toPath()).toString().endsWith(name) ? 1 : 0;
            } catch (IOException closed) {
            }
        }
        return open;
    }

    private static Intent click(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
        // Returns the intent the click started, to be handed to the detail activity.
        return started();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void animationThemeIsListedAppliedLoadedAndDeleted() throws Exception {
        // Writes an archive into the theme folder with a description and one 60 × 40 PNG preview.
        File storm = new File(ThemeConstants.themeDir, "storm.zip");
        storm.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(storm))) {
            zip.putNextEntry(new ZipEntry("description.xml"));
            zip.write("<theme><title>Storm</title><author>Ann</author><version>2.1</version><date>2016-05-04</date></theme>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("images/preview_main.png"));
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
        }
        // An empty non-archive file in the same folder must not become a grid cell.
        new FileOutputStream(new File(ThemeConstants.themeDir, "notes.txt")).close();
        GridView grid = page(AnimationThemeFragment.class);
        // Default shows a preview and is in use; Storm shows a preview but is not in use.
        assertEquals(asList("Default+*", "Storm+"), cells(grid));

        // The grid's own decodes leave their files to the garbage collector, which may close them meanwhile.
        int open = openFiles("/storm/preview_main.png");
        BaseThemeDetailActivity detail = Robolectric.buildActivity(BaseThemeDetailActivity.class, click(grid, 1)).setup().get();
        assertEquals(asList("Storm", "Author: Ann", "Version: 2.1", "Date: 2016-05-04"), asList(text(detail, R.id.theme_name),
                text(detail, R.id.theme_author), text(detail, R.id.theme_version), text(detail, R.id.theme_date)));
        Gallery previews = (Gallery) detail.findViewById(R.id.previews);
        assertEquals(1, previews.getCount());
        ImageView preview = (ImageView) previews.getAdapter().getView(0, null, previews);
        // Lets the gallery's decode finish before its drawable is checked.
        idle();
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);
        // The detail screen's decode must leave no more descriptors open than the baseline.
        assertTrue(openFiles("/storm/preview_main.png") <= open);
        detail.findViewById(R.id.btn_apply).performClick();
        // Applying a theme closes the detail screen.
        assertTrue(detail.isFinishing());
        // Resuming makes the list re-read which theme is in use.
        themes.pause().resume();
        idle();
        assertEquals(asList("Default+", "Storm+*"), cells(grid));
        main.pause().resume();
        // On resume the main screen loads the applied theme, whose id is the grid item id at
        // position 1.
        assertEquals(grid.getItemIdAtPosition(1), (long) ReflectionHelpers.getField(main.get(), "loadedThemeId"));

        // Deleting the default is asked for first; the grid below still lists it.
        fromContextMenu(grid, 0, R.string.menu_delete_theme);
        fromContextMenu(grid, 1, R.string.menu_delete_theme);
        // With Storm gone, the default is in use again.
        assertEquals(asList("Default+*"), cells(grid));
        assertFalse(storm.exists());
        main.pause().resume();
        // The main screen falls back to the default's id on resume.
        assertEquals(grid.getItemIdAtPosition(0), (long) ReflectionHelpers.getField(main.get(), "loadedThemeId"));
    }

    private static void install(String packageName, String title) {
        // A package counts as an icon pack through its metadata flag; the title and author come
        // from metadata too.
        PackageInfo pack = new PackageInfo();
        pack.packageName = packageName;
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = packageName;
        pack.applicationInfo.metaData = new Bundle();
        pack.applicationInfo.metaData.putBoolean("pro.caltalio.weather.theme.pack.weather", true);
        pack.applicationInfo.metaData.putString("theme.pack.weather.title", title);
        pack.applicationInfo.metaData.putString("theme.pack.weather.author", "Ann");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pack);
    }

    @Test
    public void iconPackIsListedAppliedRescannedAndUninstalled() {
        install("com.example.icons.rain", "Rain");
        GridView grid = page(ThemeGridFragment.class);
        ((ViewPager) themes.get().findViewById(R.id.act_themes_gallery)).setCurrentItem(1);
        // The built-in icons are listed first and in use before any pack is applied.
        assertEquals(asList("Built-in icons*", "Rain"), cells(grid));

        Intent open = click(grid, 1);
        // The pack gives no version, and none is stored.
        assertEquals(null, ThemeUtils.loadApkTheme(open.getLongExtra("theme_id", -1), themes.get()).getVersion());
        ApkThemeDetailActivity detail = Robolectric.buildActivity(ApkThemeDetailActivity.class, open).setup().get();
        assertEquals(asList("Rain", "Author: Ann"), asList(text(detail, R.id.theme_name), text(detail, R.id.theme_author)));
        Gallery icons = (Gallery) detail.findViewById(R.id.previews);
        // The pack's icons are listed one per gallery cell.
        assertTrue(icons.getCount() > 30);
        // Each cell's tag is a resource URI inside the pack.
        assertTrue(icons.getAdapter().getView(0, null, icons).getTag().toString().startsWith("android.resource://com.example.icons.rain/"));
        detail.findViewById(R.id.btn_apply).performClick();
        // Applying stores the pack's package as the active one.
        assertEquals("com.example.icons.rain", ThemeUtils.getActiveThemePackage(RuntimeEnvironment.getApplication()));
        themes.pause().resume();
        idle();
        assertEquals(asList("Built-in icons", "Rain*"), cells(grid));

        install("com.example.icons.snow", "Snow");
        // Builds the options menu into a plain menu, so its items can be picked without an action
        // bar.
        Menu menu = new RoboMenu(themes.get());
        themes.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem update = menu.getItem(0);
        assertEquals(themes.get().getString(R.string.menu_update), update.getTitle());
        // Picking update rescans installed packages.
        themes.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, update);
        idle();
        // The newly installed pack now appears after the existing ones.
        assertEquals(asList("Built-in icons", "Rain*", "Snow"), cells(grid));

        fromContextMenu(grid, 0, R.string.menu_delete_theme);
        // Deleting the built-in entry starts nothing.
        assertEquals(null, started());
        fromContextMenu(grid, 1, R.string.menu_delete_theme);
        Intent uninstall = started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // Deleting a pack asks the system to uninstall it by package URI.
        assertEquals("package:com.example.icons.rain", uninstall.getDataString());
        // The removed pack's row is dropped from the grid.
        assertEquals(asList("Built-in icons", "Snow"), cells(grid));

        // A pack removed outside the app keeps its row; its details close instead of failing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.icons.snow");
        // Creating the activity alone is enough for it to finish itself.
        assertTrue(Robolectric.buildActivity(ApkThemeDetailActivity.class, click(grid, 1)).create().get().isFinishing());
    }

    /** Leaving the themes screen while its scans run: the icon scan still stores the built-in pack. */
    @Test
    public void iconScanOutlivesTheScreen() {
        List<Runnable> scans = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the screen can close first.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        page(ThemeGridFragment.class);
        // Tears the screen down completely before any queued scan runs.
        themes.pause().stop().destroy();
        for (Runnable scan : scans) {
            scan.run();
        }
        idle();
        // Theme id 1 holds the app's own package.
        assertEquals("pro.caltalio.weather", ThemeUtils.loadApkTheme(1, main.get()).getPackageName());
    }

    /** An archive that imports, one without a description and a file that is no archive each leave no file open. */
    @Test
    public void importsCloseTheirArchiveAndDatabase() throws Exception {
        File folder = new File(ThemeConstants.themeDir);
        folder.mkdirs();
        File storm = new File(folder, "storm.zip");
        // An archive with a description, which imports.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(storm))) {
            zip.putNextEntry(new ZipEntry("description.xml"));
            zip.write("<theme><title>Storm</title></theme>".getBytes("UTF-8"));
        }
        File bare = new File(folder, "bare.zip");
        // An archive holding only a preview entry, which has no description and is refused.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bare))) {
            zip.putNextEntry(new ZipEntry("images/preview_main.png"));
        }
        // A plain empty file, which is no archive and is refused.
        File notes = new File(folder, "notes.txt");
        new FileOutputStream(notes).close();
        assertTrue(ThemeUtils.importTheme("storm", storm.getPath(), main.get(), false));
        assertFalse(ThemeUtils.importTheme("bare", bare.getPath(), main.get(), false));
        assertFalse(ThemeUtils.importTheme("notes", notes.getPath(), main.get(), false));
        // Zero descriptors left open for archives, the text file or the themes database.
        assertEquals(0, openFiles(".zip") + openFiles(".txt") + openFiles("themesdb"));
    }
}
