package pro.caltalio.weather.themes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one theme cell. index starts at 0.
 */
public class ThemeViewHolder {

    public int index;
    public View container;
    public FlipImageView flipView;
    public ImageView imageView;
    public TextView titleText;

    public ThemeViewHolder() {
        index = 0;
    }
}
