/*
 * Shows the personal tab: avatar, nickname and ride count from the stored UserProfile, plus rows
 * that open the reservation, ticket, member card, member rights page and settings screens.
 * refreshView always reads the locally stored profile. loadMyProfile calls UserApi in the
 * background and then calls refreshView again, so stored data appears first and is reread after
 * the request ends, whether or not it failed. Pull-to-refresh and a ClubMemberEvent on the
 * EventBus also lead into these two paths. Clicks on the profile header and on every row go
 * through the single onClick switch.
 */
package com.zennolor.upstart.ui.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.model.event.ClubMemberEvent;
import com.zennolor.upstart.net.UserApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseFragment;
import com.zennolor.upstart.ui.main.SettingsActivity;
import com.zennolor.upstart.ui.main.WebViewActivity;
import com.zennolor.upstart.ui.reservation.ReservationActivity;
import com.zennolor.upstart.utils.ToastHelper;
import com.zennolor.upstart.widget.GlideRoundTransform;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment implements View.OnClickListener {

    private ImageView imgAvatar;
    private TextView tvNickname;
    private TextView tvRide;

    private SwipeRefreshLayout swipeRefreshLayout;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for as long as the
        // fragment object lives, across recreations of its view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread because refreshView updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClubMemberEvent(ClubMemberEvent clubMemberEvent) {
        refreshView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.blue_default);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts the same profile request as the first load; the spinner is stopped
                // in that task's onPostExecute.
                loadMyProfile();
            }
        });
        root.findViewById(R.id.rl_my_profile).setOnClickListener(this);
        imgAvatar = (ImageView) root.findViewById(R.id.img_avatar);
        tvNickname = (TextView) root.findViewById(R.id.tv_nickname);
        tvRide = (TextView) root.findViewById(R.id.tv_ride);

        // The views have to be found before this point. refreshView then shows the stored profile
        // at once, and loadMyProfile fetches the server copy.
        initView(root);
        refreshView();
        loadMyProfile();
        return root;
    }

    private void refreshView() {
        UserProfile userProfile = UserProfile.read(context);
        Glide.with(this).load(userProfile.avatar)
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .crossFade()
                .transform(new GlideRoundTransform(context, 66))
                .into(imgAvatar);
        tvNickname.setText(userProfile.nickname);
        tvRide.setText(String.format("骑马次数：%1$s次", userProfile.playCount));
    }

    private void initView(View root) {
        initItem(root, R.id.row_schedule, R.drawable.ic_mine_schedule, "马票预约");

        initItem(root, R.id.row_ticket, R.drawable.ic_mine_ticket, "我的马票");

        initItem(root, R.id.row_card, R.drawable.ic_mine_card, "会员年卡");

        initItem(root, R.id.row_member, R.drawable.ic_mine_member, "会员权益");

        initItem(root, R.id.row_settings, R.drawable.ic_mine_setting, "设置");
    }

    private void loadMyProfile() {
        // The value returned by getUserProfile is discarded; the screen relies on refreshView
        // rereading the stored profile once the task ends.
        setTask(new ApiAsyncTask<Void>() {
            @Override
            protected Void doInBackground() throws ApiException {
                UserApi.getInstance(MineFragment.this.context).getUserProfile();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The spinner stops in every outcome. On error, the task's message is shown as a
                // toast, and the view is still refreshed from the stored profile.
                swipeRefreshLayout.setRefreshing(false);
                if (isError()) {
                    ToastHelper.makeText(MineFragment.this.context, message);
                }

                refreshView();
            }
        }.execute());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_my_profile:
                MyProfileActivity.launch(context);
                break;
            case R.id.row_schedule:
                ReservationActivity.launch(context);
                break;
            case R.id.row_ticket:
                MyTicketActivity.launch(context);
                break;
            case R.id.row_card:
                MemberCardActivity.launch(context);
                break;
            case R.id.row_member:
                // Opens a page bundled in the app's assets inside the WebView screen, with its own
                // title.
                WebViewActivity.launch(context, "file:///android_asset/qunyi.html", "会员权益");
                break;
            case R.id.row_settings:
                SettingsActivity.launch(context);
                break;
        }
    }

    /**
     * Sets the icon and name, hides the content text, and makes this fragment the row's click
     * listener, so every row id passed here needs a case in onClick.
     */
    private void initItem(View root, int rowId, int drawableId, String name) {
        View itemView = root.findViewById(rowId);
        ImageView imgIcon = (ImageView) itemView.findViewById(R.id.img_icon);
        imgIcon.setImageResource(drawableId);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
        tvName.setText(name);
        TextView tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        tvContent.setVisibility(View.GONE);

        itemView.setOnClickListener(this);
    }

}
