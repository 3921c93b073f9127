package com.torvalin.djngelaburlangit;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, in the order of R.array.activity_000_classes.
 */
class ActivityNames {

    /** @return The title of the activity at the given index, or "" when there is none */
    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classNames.length)
            return "";
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                    context.getPackageName() + "." + classNames[activityIndex]), 0).loadLabel(packageManager).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
