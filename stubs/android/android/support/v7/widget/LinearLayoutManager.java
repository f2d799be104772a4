// Stand-in for the recyclerview library's LinearLayoutManager: the stand-in RecyclerView lays its items out in a column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
