/*
 * Fixes the order in which every screen is set up and ties the ad manager into the activity
 * lifecycle. Subclasses supply the layout and several flags through abstract hooks. onCreate calls
 * the setContentView() hook before looking up R.id.toolbar, so the hook must inflate a layout
 * holding that id whenever isToolbarEnabled returns true. ThemeChecker is a small standalone
 * helper that matches a word against an activity's theme resource name.
 */
package com.mivorio.dev711926.app761212;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's layout through the setContentView() hook,
 * makes its toolbar the action bar, shows Up when the parent is reachable, and reports the screen
 * to the ads and analytics. Up goes to the parent named in the manifest.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The screen's toolbar (R.id.toolbar), or null when the toolbar is not enabled.
     */
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, which only finds views of a layout that has already been
        // inflated.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        // The null check covers a screen with no toolbar whose theme has no action bar either,
        // where there is nowhere to show Up.
        if (isParentReachable() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        FallbackAdManager.dispatchCreate(this);
        // Runs on every onCreate, so a screen recreated after a configuration change, such as
        // rotation, logs another page view.
        AnalyticsHelper.logPageView(getActivityTypeForAnalytics());
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated there exist. The toolbar shows
     * no image, so there is no swatch: both colours are -1.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackAdManager.dispatchResume(this);
    }

    @Override
    protected void onPause() {
        // Ads are paused before super.onPause, the reverse of onResume's order, so the ad manager
        // pauses while the activity is still resumed.
        FallbackAdManager.dispatchPause(this);
        super.onPause();
    }

    /**
     * Sets the title shown in the toolbar.
     */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by a screen's onCreateOptionsMenu(Menu) after it has inflated its own items with
     * inflater. The base adds no items, so the flag changes nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id of the action bar's Up button; it is consumed here, and
        // every other item goes to the platform's handling.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Whether the layout's R.id.toolbar becomes the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Whether the toolbar shows Up to the parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * The activity_type logged with the page_view event.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * The screen's title for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Whether the screen colours the window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Whether the screen shows the detail of an item.
     */
    protected abstract boolean isDetailActivity();

    /**
     * The class names of the screens listed with this one.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the toolbar colours are known: the vibrant swatch and the text swatch, -1 for
     * none. This base does nothing with them.
     */
    protected void onToolbarSwatchReady(int vibrantSwatch, int textSwatch) {
    }

    /**
     * Tells whether an activity's theme, as the manifest gives it, has a word in its name.
     */
    public static class ThemeChecker {

        /**
         * True when the resource name of the theme of context's activity class (its own theme
         * in the manifest, or else the app's) contains word, ignoring case.
         */
        public boolean hasTheme(Context context, String word) {
            int themeId = ThemeUtils.getThemeForClass(context, context.getClass().getName());
            // 0 means no theme id was found; getResourceEntryName would throw
            // Resources.NotFoundException for it, so the method returns false first.
            if (themeId == 0) {
                return false;
            }
            String themeName = context.getResources().getResourceEntryName(themeId);
            // Both sides are lower-cased in Locale.US so the match does not depend on the device
            // language; for example, a theme named AppTheme_Dark contains "dark".
            return themeName.toLowerCase(Locale.US).contains(word.toLowerCase(Locale.US));
        }
    }
}
