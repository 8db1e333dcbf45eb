/*
 * Base for list screens that load data page by page. Pull-to-refresh loads page 1, and the
 * adapter's load-more callback loads the pages after it. currentPage records the last page that
 * returned rows: a refresh asks for page 1, scrolling asks for currentPage + 1, and the results
 * either replace or extend the adapter's data. Subclasses supply the adapter, a page loader and
 * optional touch listeners, and they may change the page size. onLoadFinish runs after every load.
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

import java.util.ArrayList;
import java.util.List;

//RecyclerView 带有翻页操作
public abstract class BaseRecyclerMoreActivity<Data> extends BaseActivity {

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected BaseQuickAdapter<Data> adapter;

    /**
     * Raised only after a non-empty page arrives. An empty or failed page leaves it unchanged, so
     * the next load-more asks for the same page again.
     */
    protected int currentPage = 1;

    abstract public BaseQuickAdapter<Data> getAdapter();

    public OnItemClickListener getItemClickListener() {
        return null;
    }

    public OnItemLongClickListener getItemLongClickListener() {
        return null;
    }

    /**
     * Read once in initView and passed to the adapter's openLoadMore.
     */
    public int getPageSize() {
        return 15;
    }

    protected void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.red_default);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doLoadData(1);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        if (getItemClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemClickListener());
        }

        if (getItemLongClickListener() != null) {
            this.recyclerView.addOnItemTouchListener(getItemLongClickListener());
        }
        adapter = getAdapter();
        adapter.openLoadMore(getPageSize());
        LayoutInflater inflater = LayoutInflater.from(context);
        adapter.setLoadingView(inflater.inflate(R.layout.layout_load_more, recyclerView, false));
        // For example, with currentPage at 2 a load-more request fetches page 3. If that page
        // returns 5 rows, they are appended and currentPage becomes 3.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                doLoadData(currentPage + 1);
            }
        });
        recyclerView.setAdapter(adapter);

        doLoadData(1);
    }

    protected void doLoadData(final int targetPage) {
        setTask(new ApiAsyncTask<List<Data>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Only a page-1 load shows the refresh spinner, since later pages use the
                // adapter's loading footer. The spinner is still cleared after every load.
                if (targetPage == 1) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }

            @Override
            protected List<Data> doInBackground() throws ApiException {
                return loadDataList(targetPage);
            }

            @Override
            protected void onPostExecute(List<Data> dataList) {
                super.onPostExecute(dataList);
                swipeRefreshLayout.setRefreshing(false);
                adapter.loadComplete();
                // An error keeps both the rows and currentPage.
                if (isError()) {
                    ToastHelper.makeText(BaseRecyclerMoreActivity.this.context, message);
                    onLoadFinish();
                } else {
                    // Rows from page 1 replace the list, and rows from later pages are appended.
                    // An empty page 1 clears the list, while an empty later page changes nothing.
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

    protected void onLoadFinish() {

    }

    abstract public List<Data> loadDataList(int page) throws ApiException;

}
