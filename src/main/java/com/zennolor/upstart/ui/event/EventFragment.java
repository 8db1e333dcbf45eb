/*
 * Shows a paged list of activities. The paging base fragment asks loadDataList for each page
 * number. EventAdapter binds each Activity to a row with its content text and cover image, and a
 * tap opens its URL in WebViewActivity. Layout and toolbar setup match the course tab apart from
 * the title index.
 */
package com.zennolor.upstart.ui.event;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.Activity;
import com.zennolor.upstart.net.EventApi;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseRecyclerMoreFragment;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.ui.main.WebViewActivity;

import java.util.List;

public class EventFragment extends BaseRecyclerMoreFragment<Activity> {

    public static EventFragment newInstance() {
        return new EventFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initToolbar(view);
        initView(inflater, view);
        return view;
    }

    private void initToolbar(View view) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The title is looked up by the event tab's index in MainActivity's title table.
        title.setText(MainActivity.FRAGMENT_TITLES[MainActivity.TAB_EVENT]);
    }

    @Override
    public List<Activity> loadDataList(int targetPage) throws ApiException {
        // Fetches one page per call, using the page number the base fragment supplies; a failure
        // propagates as ApiException.
        return EventApi.getInstance(context).getActivities(targetPage);
    }

    @Override
    public BaseQuickAdapter<Activity> getAdapter() {
        return new EventAdapter();
    }

    private class EventAdapter extends BaseQuickAdapter<Activity> {

        EventAdapter() {
            super(R.layout.row_event, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, final Activity activity) {
            helper.setText(R.id.tv_event_title, activity.content);
            ImageView image = helper.getView(R.id.img_event);
            // The default poster covers both the loading period and a failed load.
            Glide
                    .with(context)
                    .load(activity.coverImage)
                    .error(R.drawable.default_poster)
                    .placeholder(R.drawable.default_poster)
                    .crossFade()
                    .into(image);
            // The listener is rebound on each convert, so a recycled row opens the activity it
            // currently shows.
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launch(context, activity.url, "活动详情");
                }
            });
        }
    }
}
