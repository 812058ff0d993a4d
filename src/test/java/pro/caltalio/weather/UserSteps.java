package pro.caltalio.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pro.caltalio.weather.menu.MenuAdapter;

/** What the user does to reach a screen or act on a row, as the program joins it. */
public class UserSteps {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The activity the app started last, from any of its contexts. */
    public static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The main screen's "more" button, then the menu row with this icon. */
    public static Intent fromMainMenu(ActivityWeatherRoot main, int iconId) {
        main.findViewById(R.id.img_more).performClick();
        ListView menu = (ListView) main.findViewById(R.id.menu_listView);
        MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getMenuItem(i).getIconId() == iconId) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
        return started();
    }

    /** A settings header, then the preference row with this title. */
    public static Intent fromSettings(PreferenceActivity settings, int headerTitle, int title) {
        clickRow(settings.getListView(), settings.getString(headerTitle));
        idle();
        Fragment page = settings.getFragmentManager().getFragments().get(0);
        clickRow((ListView) page.getView().findViewById(android.R.id.list), settings.getString(title));
        return started();
    }

    /** A long press on a row of the list, then the context menu entry with this title. */
    public static void fromContextMenu(AbsListView list, int position, int title) {
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        clickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), list.getContext().getString(title));
        idle();
    }

    private static void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            CharSequence text = row instanceof PreferenceActivity.Header
                    ? ((PreferenceActivity.Header) row).getTitle(list.getResources())
                    : row instanceof MenuItem ? ((MenuItem) row).getTitle() : ((android.preference.Preference) row).getTitle();
            if (title.contentEquals(text)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }
}
