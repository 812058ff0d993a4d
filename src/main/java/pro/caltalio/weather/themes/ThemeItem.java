/*
 * Pairs a ThemeInfo with a Drawable so both can be held and passed as one object; both start null.
 */
package pro.caltalio.weather.themes;

import android.graphics.drawable.Drawable;

public class ThemeItem {

    private Drawable drawable;
    private ThemeInfo theme;

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setTheme(ThemeInfo theme) {
        this.theme = theme;
    }

    public ThemeInfo getTheme() {
        return theme;
    }
}
