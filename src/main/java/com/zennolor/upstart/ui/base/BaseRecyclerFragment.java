/*
 * Fragment version of the one-shot list base. The subclass's adapter, loader and touch listeners
 * are attached to a pull-to-refresh RecyclerView found in the given view, and the first load
 * starts right away. Each refresh reloads the full list and replaces the adapter's data, and
 * onLoadFinish runs after success or failure.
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

import java.util.List;

public abstract class BaseRecyclerFragment<Data> extends BaseFragment {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected BaseQuickAdapter<Data> adapter;

    abstract public BaseQuickAdapter<Data> getAdapter();

    public OnItemClickListener getItemClickListener() {
        return null;
    }

    public OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    /**
     * Takes the fragment's inflated root so that both views are found inside it, and reuses the
     * passed inflater for the loading footer. The root must contain swipe_refresh and
     * recycler_view.
     */
    protected void initView(LayoutInflater inflater, View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.red_default);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doLoadData();
            }
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (getItemClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemClickListener());
        }

        if (getItemLongClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemLongClickListener());
        }

        // The adapter is obtained once and kept; getAdapter is not called again on refresh.
        adapter = getAdapter();
        adapter.setLoadingView(inflater.inflate(R.layout.layout_load_more, recyclerView, false));
        recyclerView.setAdapter(adapter);
        doLoadData();
    }

    protected void doLoadData() {
        // loadDataList runs in the task's background step, and the spinner stays on for the whole
        // request.
        setTask(new ApiAsyncTask<List<Data>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            protected List<Data> doInBackground() throws ApiException {
                return loadDataList();
            }

            @Override
            protected void onPostExecute(List<Data> dataList) {
                super.onPostExecute(dataList);
                swipeRefreshLayout.setRefreshing(false);
                // The adapter's loading state is reset on both outcomes, before the branch.
                adapter.loadComplete();
                // A failed reload keeps the rows already shown, and the toast comes before
                // onLoadFinish. On success, setNewData receives the returned list as it is.
                if (isError()) {
                    ToastHelper.makeText(BaseRecyclerFragment.this.context, message);
                    onLoadFinish();
                } else {
                    adapter.setNewData(dataList);
                    onLoadFinish();
                }
            }
        }.execute());
    }

    protected void onLoadFinish() {

    }

    abstract public List<Data> loadDataList() throws ApiException;

}
