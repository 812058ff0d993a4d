package pro.caltalio.weather.about;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import pro.caltalio.weather.R;
import pro.caltalio.weather.StyledHtmlView;
import pro.caltalio.weather.donations.DonationsActivity;
import pro.caltalio.weather.helpers.SharedState;
import pro.caltalio.weather.services.AppUpdateChecker;
import pro.caltalio.weather.services.DownloadCallback;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener, DownloadCallback {

	private Context mContext;
	private TextView mVersion;
	private TextView mAuthor;
	private TextView mGraphics;
	private TextView mCopyright;
	/**
	 * Version name read once in initViews and reused for both the colour check and the version
	 * text.
	 */
	private String APP_VERSION;

	private Resources res;
	/**
	 * Set only in checkUpdates; both download callbacks dismiss it.
	 */
	private ProgressDialog pd;

	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_about);
		// Runs after setContentView because every findViewById in initViews needs the inflated
		// layout.
		initViews();

	}

	private void initViews() {
		
		// The translucent status bar flag is set only on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		mContext = this;
		res = getResources();

		APP_VERSION = getVersionName(mContext);

		
		mVersion = (TextView) findViewById(R.id.text_version);
		// For example, a version name "2.1-beta" shows in red, while "2.1" keeps the layout's
		// colour.
		if (APP_VERSION.contains("beta")) mVersion.setTextColor(Color.RED);
		// Compares against the empty-string literal; on a match nothing is appended, otherwise a
		// status "x" becomes " (x)".
		String lastStatus = SharedState.lastStatus == "" ? "" : " (" + SharedState.lastStatus + ")";
		// Result is the about_version label, then " v", the version name and the status suffix.
		mVersion.setText(res.getString(R.string.about_version) + " v" + APP_VERSION + lastStatus);

		mAuthor = (TextView) findViewById(R.id.text_author);
		mAuthor.setText(res.getString(R.string.about_author) + " Alex Sample aka SampleDev");

		mGraphics = (TextView) findViewById(R.id.text_graphics);
		mGraphics.setText(res.getString(R.string.about_graphics) + " PixelArtist");
		
		mCopyright = (TextView) findViewById(R.id.text_copyright);
		mCopyright.setGravity(Gravity.CENTER_HORIZONTAL);
		mCopyright.setTextSize(12);
		mCopyright.setText("Copyright" + ' ' + '\u00A9' + " 2012-2015 sampledev.example" + '\n' + "All Rights Reserved");

		LinearLayout websiteRow = (LinearLayout) findViewById(R.id.social_bz_container);
		LinearLayout twitterRow = (LinearLayout) findViewById(R.id.social_twitter_container);
		LinearLayout githubRow = (LinearLayout) findViewById(R.id.social_github_container);
		LinearLayout donations = (LinearLayout) findViewById(R.id.donate_container);
		LinearLayout changelog = (LinearLayout) findViewById(R.id.changelog_container);

		// All five rows share this activity as listener, and onClick tells them apart by view id.
		websiteRow.setOnClickListener(this);
		twitterRow.setOnClickListener(this);
		githubRow.setOnClickListener(this);
		donations.setOnClickListener(this);
		changelog.setOnClickListener(this);

	}

	/**
	 * Returns the versionName from the package info, or "0" when the lookup throws.
	 */
	private String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = "0";
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	public int getStatusBarHeight() { 
		int result = 0;
		// Looks up the platform's own dimension by name; getIdentifier returns 0 when it is not
		// found, and the method then returns 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		} 
		return result;
	} 
	
	@Override
	public void onClick(View v) {

		// A view id not listed here falls through and nothing happens.
		switch (v.getId()) {
		
		case R.id.social_bz_container:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampledev.example")));
			break;
		case R.id.social_twitter_container:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/sampledev")));
			break;
		case R.id.social_github_container:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/sampledev/weather")));
			break;
		case R.id.donate_container:
			startActivity(new Intent(this, DonationsActivity.class));
			break;
		case R.id.changelog_container:
			// A new view and dialog are built on every tap.
			StyledHtmlView changelogView = new StyledHtmlView(this);
			changelogView.getFullLogDialog().show();
			break;
		}
	}
	
	/**
	 * Shows an indeterminate progress dialog, then starts an update check that reports back
	 * through this activity's DownloadCallback methods.
	 */
	private void checkUpdates() {
		pd = new ProgressDialog(mContext);
		pd.setIndeterminate(true);
		pd.setMessage(mContext.getString(R.string.loading));
		pd.show();
		// The checker object is not kept; its result reaches this activity only through
		// downloadFailed or downloadCompleted.
		new AppUpdateChecker(mContext, true, this);
	}

	/**
	 * Both download outcomes only close the progress dialog that checkUpdates shows.
	 */
	@Override
	public void downloadFailed(Throwable th) {
		pd.dismiss();
	}

	@Override
	public void downloadCompleted() {
		pd.dismiss();
	}
}
