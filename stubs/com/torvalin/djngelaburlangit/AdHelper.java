package com.torvalin.djngelaburlangit;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper: the ad service is not rebuilt, so no ad is ever loaded
 * and the content ad layout stays hidden.
 */
class AdHelper {

    static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
