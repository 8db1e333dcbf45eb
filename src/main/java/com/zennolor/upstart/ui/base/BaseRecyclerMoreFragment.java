/*
 * Base for a paged list screen: initView wires a pull-to-refresh layout and a recycler view,
 * installs the subclass's adapter with load-more enabled, and requests page 1 straight away. Every
 * load goes through doLoadData. It runs loadDataList inside an ApiAsyncTask handed to setTask,
 * then either replaces the adapter contents for page 1 or appends them for later pages.
 * currentPage advances only when a non-empty page arrives, so a failed or empty load-more asks for
 * the same next page again. Subclasses supply getAdapter and loadDataList and may override the
 * page size, the click listeners and onLoadFinish.
 */
package com.zennolor.upstart.ui.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.zennolor.upstart.R;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.utils.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerMoreFragment<Data> extends BaseFragment {

    protected BaseQuickAdapter<Data> adapter;
    protected SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Last page shown successfully; it starts at 1 and only doLoadData advances it, on a non-empty
     * result.
     */
    protected int currentPage = 1;

    protected void initView(LayoutInflater inflater, View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.red_default);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1, which makes doLoadData replace the list
                // rather than append to it.
                doLoadData(1);
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Both listener getters return null by default, so touch listeners are added only when a
        // subclass overrides them.
        if (getItemClickListener() != null) {
            recyclerView.addOnItemTouchListener(getItemClickListener());
        }
        if (getItemLongClickListener() != null) {
            recyclerView.addOnItemTouchListener(getItemLongClickListener());
        }

        // The adapter is configured fully before it is attached to the recycler view below.
        adapter = getAdapter();
        // getPageSize, which is 15 unless overridden, is handed to the adapter's load-more setup.
        adapter.openLoadMore(getPageSize());
        adapter.setLoadingView(inflater.inflate(R.layout.layout_load_more, recyclerView, false));
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Example: after pages 1 and 2 have loaded, currentPage is 2, so reaching the end
                // requests page 3.
                doLoadData(currentPage + 1);
            }
        });
        recyclerView.setAdapter(adapter);

        // The first page loads as soon as the view is built, and onPreExecute shows the refresh
        // spinner for it.
        doLoadData(1);
    }

    protected void doLoadData(final int targetPage) {
        setTask(new ApiAsyncTask<List<Data>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only page 1 shows the pull-to-refresh spinner; later pages rely on the adapter's
                // loading view.
                if (targetPage == 1) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            protected List<Data> doInBackground() throws ApiException {
                // Runs the subclass query for the requested page; failures are read back with
                // isError() in onPostExecute.
                return loadDataList(targetPage);
            }

            @Override
            protected void onPostExecute(List<Data> dataList) {
                super.onPostExecute(dataList);
                // Both indicators are cleared before branching, so neither keeps spinning after an
                // error or an empty result.
                swipeRefreshLayout.setRefreshing(false);
                adapter.loadComplete();
                if (isError()) {
                    ToastHelper.makeText(context, message);
                    onLoadFinish();
                } else {
                    // On a null or empty result currentPage stays as it was; for page 1 the list
                    // is cleared so old rows vanish after a refresh, and for later pages the
                    // existing rows stay.
                    if (dataList != null && !dataList.isEmpty()) {
                        currentPage = targetPage;
                        if (targetPage > 1) {
                            adapter.addData(dataList);
                        } else {
                            adapter.setNewData(dataList);
                        }
                    } else if (targetPage == 1) {
                        adapter.setNewData(new ArrayList<Data>());
                    }
                    onLoadFinish();
                }
            }
        }.execute());
    }

    /**
     * Hook that runs after each completed load, on both the error and the success path.
     */
    protected void onLoadFinish() {
    }

    public int getPageSize() {
        return 15;
    }

    /**
     * Called from doInBackground, so it runs off the UI thread; it receives a page number starting
     * at 1.
     */
    public abstract List<Data> loadDataList(int targetPage) throws ApiException;

    public abstract BaseQuickAdapter<Data> getAdapter();

    public OnItemClickListener getItemClickListener() {
        return null;
    }

    public OnItemLongClickListener getItemLongClickListener() {
        return null;
    }
}
