/*
 * Looks up the label of the activity listed at a position in the activity_000_classes string
 * array, resolving the entry against the app's package, and falls back to the app name.
 */
package com.cyrevik.ali_jaber;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityNames {
    /** The title of the activity listed at index in activity_000_classes, else the app's name. */
    public static String getActivityName(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // An entry "X" becomes "<package>.X"; an activity the package manager does not
                // know is logged, and the app name is returned.
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }
}
