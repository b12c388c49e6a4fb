/*
 * Launches the package's launcher activity under Robolectric, with AppHost supplying the services.
 * It then lets the main looper run through two seconds of simulated time. It prints the title,
 * each laid-out list row, the track title, both times and the play/pause state, and writes a PNG
 * of the window to target/screen.png. It asserts nothing.
 */
package com.cyrevik.ali_jaber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host, as Android starts its launcher activity, and shows what the screen
 * shows: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = new AppHost(app);
        // The launcher is looked up through the package manager rather than named, so the run
        // follows whichever activity is declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // setup() has taken the activity through to resumed, and any services it started are
        // delivered here before the clock moves on.
        host.runAll();
        // Advances the main looper's simulated clock so callbacks posted with delays up to two
        // seconds run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Title: " + activity.getTitle());
        // Takes the recycler view's first child as the row ListView. Only rows currently laid out
        // as children are printed.
        ListView rows = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description));
        }
        System.out.println("Track: " + text(activity, R.id.track_title));
        System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        // Prints "pause" whenever play is not VISIBLE, including INVISIBLE and GONE.
        System.out.println("Showing: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view. Native graphics mode lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen: " + file.getAbsolutePath());
    }

    /**
     * An id that is missing or not a TextView makes this throw.
     */
    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
