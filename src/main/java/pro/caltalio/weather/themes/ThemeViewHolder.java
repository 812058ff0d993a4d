/*
 * Groups one theme entry's views and its position index; the fields are public and set directly by
 * callers.
 */
package pro.caltalio.weather.themes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ThemeViewHolder {

    public int index;
    public View loadingIndicator;
    public FlipImageView flipView;
    public ImageView inUseFlag;
    public TextView titleText;

    public ThemeViewHolder() {
        index = 0;
    }
}
