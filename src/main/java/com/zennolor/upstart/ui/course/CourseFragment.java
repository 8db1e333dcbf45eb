/*
 * Shows the user's courses as a single, unpaged list. The base fragment gets its rows from
 * loadDataList and its adapter from getAdapter. CourseAdapter binds each Course to a row showing
 * its name, its period and state text, a cover image and a completion badge. Tapping a row opens
 * the course URL in WebViewActivity.
 */
package com.zennolor.upstart.ui.course;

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
import com.zennolor.upstart.model.Course;
import com.zennolor.upstart.net.CourseApi;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseRecyclerFragment;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.ui.main.WebViewActivity;

import java.util.List;
import java.util.Locale;

public class CourseFragment extends BaseRecyclerFragment<Course> {

    public static CourseFragment newInstance() {
        return new CourseFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The shared fragment_main layout supplies the title view that initToolbar fills and the
        // view handed to the base class's initView.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initToolbar(view);
        initView(inflater, view);
        return view;
    }

    private void initToolbar(View view) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The title comes from MainActivity's shared title table, indexed by the course tab
        // constant.
        title.setText(MainActivity.FRAGMENT_TITLES[MainActivity.TAB_COURSE]);
    }

    @Override
    public List<Course> loadDataList() throws ApiException {
        // This blocking call takes no page parameter, so the whole course list arrives at once; a
        // failure leaves this method as ApiException.
        return CourseApi.getInstance(context).getCourse();
    }

    @Override
    public BaseQuickAdapter<Course> getAdapter() {
        // Each call builds a new adapter with no initial data.
        return new CourseAdapter();
    }

    private class CourseAdapter extends BaseQuickAdapter<Course> {

        CourseAdapter() {
            super(R.layout.row_course, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, final Course course) {
            // Each known state sets the badge visibility explicitly, because a recycled row may
            // still carry the previous course's setting.
            ImageView imgState = helper.getView(R.id.img_state);
            String detail = null;
            // courseState must not be null, since a switch on a null String throws
            // NullPointerException; a value outside the three cases leaves detail null. Example:
            // period 12 with state Waiting gives "12课时 / 待学习", and Locale.ENGLISH keeps the digits
            // ASCII.
            switch (course.courseState) {
                case "Waiting":
                    detail = String.format(Locale.ENGLISH ,"%1$d课时", course.period) + " / " + "待学习";
                    imgState.setVisibility(View.GONE);
                    break;
                case "Started":
                    detail = String.format(Locale.ENGLISH ,"%1$d课时", course.period) + " / " + "学习中";
                    imgState.setVisibility(View.GONE);
                    break;
                case "Ended":
                    detail = String.format(Locale.ENGLISH ,"%1$d课时", course.period) + " / " + "通过考核";
                    // Only ended courses show the badge.
                    imgState.setVisibility(View.VISIBLE);
                    break;
            }
            helper.setText(R.id.tv_name, course.label)
                    .setText(R.id.tv_detail, detail);
            ImageView imgPoster = helper.getView(R.id.img_poster);
            // The default poster shows while the cover loads and also when the load fails.
            Glide
                    .with(context)
                    .load(course.coverImage)
                    .error(R.drawable.default_poster)
                    .placeholder(R.drawable.default_poster)
                    .crossFade()
                    .into(imgPoster);

            // A fresh listener is set on every bind, so a recycled row opens the URL of the course
            // now bound to it.
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.launch(context, course.url, "课程介绍");
                }
            });
        }
    }
}
