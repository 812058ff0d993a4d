/*
 * Shows the donations screen by setting the donations_activity layout as its content when created.
 */
package pro.caltalio.weather.donations;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pro.caltalio.weather.R;

public class DonationsActivity extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.donations_activity);
	}
}
