package com.torvalin.djngelaburlangit;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook,
 * the toolbar title and the up button, and tells the screen when its toolbar colours
 * and its delayed ads are due.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Delay before the ads of a screen are loaded */
    static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Decides whether the parent of a screen can be reached with the up button.
     */
    static class ParentNavigation {

        /**
         * @param activity The screen
         * @param style The navigation style
         * @return Whether the screen names a parent activity
         */
        boolean isParentReachable(Activity activity, String style) {
            return activity.getParentActivityIntent() != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the content view of the screen */
    protected abstract void setContentView();

    /**
     * Called when the colours of the toolbar are known
     * @param backgroundColor The background colour, -1 for none
     * @param textColor The text colour, -1 to take it from the theme
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called a moment after the screen is resumed, to load its ads */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The hook runs right after the platform's onCreate and before the action bar is read, so
        // a subclass's layout is in place when the toolbar is set up.
        setContentView();
        ActionBar actionBar = getActionBar();
        // With no action bar, or with the toolbar off, the up button is left as the theme sets it.
        if (actionBar != null && isToolbarEnabled())
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        // -1 for both means no background colour and a text colour taken from the theme.
        if (isToolbarEnabled())
            onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on the main thread a second after every resume. Nothing cancels it on pause, so
        // each resume queues one more ad load.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The screen may have started closing during the delay, and a closing screen loads
                // no ads.
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MILLIS);
    }

    /** Sets the title shown in the toolbar */
    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends the creation of the options menu
     * @param inflater The menu inflater
     * @param menu The menu
     * @param addOwnItems Whether the base adds items of its own (it has none)
     * @return Whether the menu is shown
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
