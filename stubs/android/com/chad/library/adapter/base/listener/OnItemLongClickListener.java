// Stand-in for BaseRecyclerViewAdapterHelper (not served by any registry): only what this app calls.
package com.chad.library.adapter.base.listener;

import android.support.v7.widget.RecyclerView;

public abstract class OnItemLongClickListener extends RecyclerView.SimpleOnItemTouchListener {
}
