/*
 * Stand-in for the support library's AppCompatActivity, which cannot be had here: a framework
 * Activity with the custom non-configuration instance the audio screen uses.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
