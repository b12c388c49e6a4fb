/*
 * Checks two pieces of setup outside the screens. First, Glide's manifest parser must find exactly
 * one module, the app's GlideConfiguration, and applying it must set ARGB_8888 decoding. Second,
 * DetachingRecyclerView must show an adapter's rows through its first child, a ListView, while
 * attached, and clear its adapter once removed from its parent.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void glideReadsTheModuleFromTheManifestAndItPrefersArgb8888() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // A one-slot array lets the anonymous builder subclass record the format it was given; the
        // super call keeps the builder's own behaviour.
        final DecodeFormat[] set = new DecodeFormat[1];
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                set[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertSame(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    @Test
    public void detachingRecyclerViewShowsRowsWhileAttachedAndDropsItsAdapterOnDetach() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        // A fixed three-row adapter whose rows are plain TextViews reading "row 0" to "row 2".
        RecyclerView.Adapter<Holder> adapter = new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Holder(new TextView(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        view.setAdapter(adapter);
        // Measured and laid out by hand at 400 by 800 pixels, so the ListView creates views for
        // all three rows before they are counted.
        root.addView(view, new FrameLayout.LayoutParams(400, 800));
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);
        ListView list = (ListView) view.getChildAt(0);
        assertEquals(3, list.getChildCount());
        assertEquals("row 2", ((TextView) list.getChildAt(2)).getText().toString());
        assertSame(adapter, view.getAdapter());

        // Removing the view from its parent detaches it from the window, and the adapter must be
        // gone at that point.
        root.removeView(view);
        assertNull(view.getAdapter());
    }
}
