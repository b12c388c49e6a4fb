/*
 * Stand-in for the support library's LinearLayoutManager, which cannot be had here: scrolls and
 * reads the stand-in RecyclerView's ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /**
     * Before setLayoutManager the call is lost, while the support library keeps the position for
     * its next layout.
     */
    public void scrollToPosition(int position) {
        if (recyclerView != null) recyclerView.listView.setSelection(position);
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) return -1;
        ListView listView = recyclerView.listView;
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
