// Stand-in for BaseRecyclerViewAdapterHelper (not served by any registry): only what this app calls.
package com.chad.library.adapter.base;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one layout bound by convert, plus a loading footer while a load-more runs and an empty
 * view as the only row when there is no data.
 */
public abstract class BaseQuickAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    private static final int TYPE_DATA = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_EMPTY = 2;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final int layoutResId;
    private List<T> data;
    private int pageSize;
    private boolean loadMoreOpen;
    // loading: a request is running; footerShown: the footer row is counted (set outside layout).
    private boolean loading;
    private boolean footerShown;
    private RequestLoadMoreListener loadMoreListener;
    private View loadingView;
    private View emptyView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void convert(BaseViewHolder helper, T item);

    public List<T> getData() {
        return data;
    }

    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        loading = false;
        footerShown = false;
        notifyDataSetChanged();
    }

    public void addData(List<T> newData) {
        int start = data.size();
        data.addAll(newData);
        if (start == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, newData.size());
        }
    }

    public void openLoadMore(int pageSize) {
        this.pageSize = pageSize;
        loadMoreOpen = true;
    }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Removes only the footer, so the last row is not bound again and a failed load is not
     * retried until that row shows again.
     */
    public void loadComplete() {
        loading = false;
        if (footerShown) {
            footerShown = false;
            notifyItemRemoved(data.size());
        }
    }

    public void setLoadingView(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
    }

    private boolean showEmpty() {
        return data.isEmpty() && emptyView != null;
    }

    @Override
    public int getItemCount() {
        if (showEmpty()) {
            return 1;
        }
        return data.size() + (footerShown ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmpty()) {
            return TYPE_EMPTY;
        }
        return position < data.size() ? TYPE_DATA : TYPE_LOADING;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            return new BaseViewHolder(detach(emptyView));
        }
        if (viewType == TYPE_LOADING) {
            return new BaseViewHolder(detach(loadingView));
        }
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    private static View detach(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_DATA) {
            convert(holder, data.get(position));
        }
        if (type != TYPE_EMPTY && position >= data.size() - 1) {
            requestLoadMore();
        }
    }

    /**
     * Asks once for the next page when the last row shows and a full page may follow. The footer
     * and the listener run after the current layout pass, as adapter changes are not allowed in it.
     */
    private void requestLoadMore() {
        if (!loadMoreOpen || loadMoreListener == null || loading
                || data.isEmpty() || data.size() % pageSize != 0) {
            return;
        }
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!loading) {
                    return;
                }
                if (loadingView != null) {
                    footerShown = true;
                    notifyItemInserted(data.size());
                }
                loadMoreListener.onLoadMoreRequested();
            }
        });
    }
}
