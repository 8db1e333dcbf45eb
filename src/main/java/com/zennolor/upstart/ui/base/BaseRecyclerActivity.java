/*
 * Base for list screens that load their whole list in one request and show it in a pull-to-refresh
 * RecyclerView. Subclasses supply the adapter, the loader and optional touch listeners. initView
 * wires these together and starts the first load, and each pull to refresh runs doLoadData again.
 * A loaded list replaces the adapter's contents entirely, and onLoadFinish is the hook that runs
 * after every load, whether it failed or not.
 */
package com.zennolor.upstart.ui.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.zennolor.upstart.R;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.utils.ToastHelper;

import java.util.List;

public abstract class BaseRecyclerActivity<Data> extends BaseActivity {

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
     * Must be called after the layout holding swipe_refresh and recycler_view is set, because both
     * are looked up by id. getAdapter is called once here, and its result is kept in adapter.
     */
    protected void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.red_default);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doLoadData();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        // Each getter is called twice, once to test the value and once to register it.
        if (getItemClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemClickListener());
        }

        if (getItemLongClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemLongClickListener());
        }
        adapter = getAdapter();
        LayoutInflater inflater = LayoutInflater.from(context);
        adapter.setLoadingView(inflater.inflate(R.layout.layout_load_more, recyclerView, false));
        recyclerView.setAdapter(adapter);
        doLoadData();
    }

    protected void doLoadData() {
        // The spinner is turned on before the request and off on every completion, so a failed
        // load does not leave it spinning.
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
                // On error the rows already shown stay as they are. onLoadFinish runs before the
                // toast here, and after setNewData on success.
                if (isError()) {
                    onLoadFinish();
                    ToastHelper.makeText(BaseRecyclerActivity.this.context, message);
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
