/*
 * Base for the app's screens. onCreate calls the subclass's setContentView hook and colours the
 * status bar and action bar with the theme's colorPrimary. It then posts two callbacks on one
 * Handler: the toolbar colours right after creation, and onDelayedAdLoad a second later. onDestroy
 * drops whichever of them is still pending. Up returns to the first listed parent class unless the
 * screen is a detail screen, and ThemeHelper decides from the theme name and the parent list
 * whether Up is shown.
 */
package com.cyrevik.ali_jaber;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base activity: it sets the subclass's content view, shapes the window and action bar
 * from the subclass's hooks, and hands the toolbar colours to the subclass once it is created.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * onDelayedAdLoad runs this long after onCreate, i.e. one second.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;
    /**
     * Built while the activity is constructed on the main thread, so both posted runnables run
     * there; onDestroy empties its queue.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Does nothing here; it is called once after onCreate with colorPrimary and the toolbar
     * theme's text colour, or -1 when there is none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Read once and used by the status bar, the action bar and the posted swatch callback,
        // which is why it is final.
        final int backgroundColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(backgroundColor);
        }
        // This is the platform action bar; when the window has none, both toolbar hooks are
        // ignored.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColor));
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posted, so the subclass's onCreate has finished (its controls are inflated) first.
        handler.post(new Runnable() {
            @Override
            public void run() {
                int themeRes = ThemeUtils.getThemeResource(AndromoActivity.this, R.attr.toolbar_theme);
                // A theme without toolbar_theme resolves to 0, and the subclass then gets -1 as
                // the text colour.
                int textColor = themeRes != 0
                        ? ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(AndromoActivity.this, themeRes)) : -1;
                onToolbarSwatchReady(backgroundColor, textColor);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        }, AD_LOAD_DELAY_MS);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleRes);
        }
    }

    /**
     * The subclass's menu has been inflated; the framework's own handling follows. The flag is the
     * subclass's and has no use here.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // On Up, a screen that is not a detail screen starts its first parent with CLEAR_TOP, so
        // an instance already in the task comes back with the screens above it removed; every
        // screen then finishes.
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                String[] parents = getParentClassNamesArray();
                if (parents != null && parents.length > 0) {
                    Intent intent = new Intent();
                    intent.setClassName(this, getPackageName() + "." + parents[0]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback, so neither the swatch nor the ad load runs
        // on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static class ThemeHelper {
        /**
         * Up is offered in the material theme's action bar when the activity names a parent other
         * than itself.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // Any theme other than material, and any activity not derived from this class, gets no
            // Up.
            if (!"material".equals(themeName) || !(activity instanceof AndromoActivity)) return false;
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null) return false;
            for (String parent : parents) {
                // A list that names only the activity's own class gives false; the first entry
                // naming another class gives true.
                if (!activity.getClass().getName().equals(activity.getPackageName() + "." + parent)) return true;
            }
            return false;
        }
    }
}
