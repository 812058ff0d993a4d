/*
 * Gives a PreferenceActivity the AppCompat action bar, toolbar and theming by routing content,
 * menu and lifecycle calls through an AppCompatDelegate. The delegate is created on first use and
 * kept for the life of the activity. In onCreate it installs its view factory and is created
 * before the framework's own onCreate. The other lifecycle hooks call super first and then
 * forward.
 */
package pro.caltalio.weather.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
    private AppCompatDelegate mDelegate;

    public AppCompatPreferenceActivity() {
    }

    /**
     * Created on first use rather than in the constructor. The null callback means no
     * AppCompatCallback receives action mode events.
     */
    private AppCompatDelegate getDelegate() {
        if (this.mDelegate == null) {
            this.mDelegate = AppCompatDelegate.create(this, null);
        }

        return this.mDelegate;
    }

    /**
     * All the content setters go to the delegate, so views are placed inside its decor, below the
     * AppCompat action bar.
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    public ActionBar getSupportActionBar() {
        return this.getDelegate().getSupportActionBar();
    }

    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because a LayoutInflater factory can only be set once
        // and has to be in place before any view is inflated.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    protected void onTitleChanged(CharSequence newTitle, int color) {
        super.onTitleChanged(newTitle, color);
        // Forwarded so the AppCompat action bar shows the new title.
        this.getDelegate().setTitle(newTitle);
    }

    public void setContentView(int layoutResID) {
        this.getDelegate().setContentView(layoutResID);
    }

    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        // The delegate refuses a toolbar when the window theme already supplies an action bar, so
        // this needs a theme without one.
        this.getDelegate().setSupportActionBar(toolbar);
    }
}
