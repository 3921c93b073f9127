package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: scrolls the ListView of the RecyclerView stand-in.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return listView != null && listView.getChildCount() > 0 ? listView.getFirstVisiblePosition() : -1;
    }
}
