/*
 * Stand-in for the app's ad service, which is not rebuilt here: attach and resume run and show
 * no ad.
 */
package com.cyrevik.ali_jaber;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
