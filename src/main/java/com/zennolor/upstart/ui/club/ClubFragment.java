/*
 * Club member list built on BaseRecyclerMoreFragment: it loads pages of ClubMember from ClubApi
 * and shows each one as a row with nickname, ride count and a rounded avatar. It stays registered
 * on the default EventBus from onCreate to onDestroy. When a ClubMemberEvent arrives, it patches
 * the nickname and avatar of the matching row. Tapping a row opens ClubHomePageActivity with that
 * member and its position plus one as the rank.
 */
package com.zennolor.upstart.ui.club;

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
import com.zennolor.upstart.model.ClubMember;
import com.zennolor.upstart.model.event.ClubMemberEvent;
import com.zennolor.upstart.net.ClubApi;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseRecyclerMoreFragment;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.widget.GlideRoundTransform;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClubFragment extends BaseRecyclerMoreFragment<ClubMember> {

    public static ClubFragment newInstance() {
        return new ClubFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus drops its reference to this fragment
        // when it is destroyed.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 如果发送的是ClubMemberEvent类型
    public void onClubMemberEvent(ClubMemberEvent clubMemberEvent) {
        // contains and indexOf match through ClubMember.equals, so the event's object need not be
        // the same instance; only the first match is updated, and members not yet loaded are
        // ignored.
        List<ClubMember> clubMembers = adapter.getData();
        if (clubMembers.contains(clubMemberEvent.clubMember)) {
            int index = clubMembers.indexOf(clubMemberEvent.clubMember);
            ClubMember clubMember = clubMembers.get(index);
            // The stored object is changed in place, and notifyItemChanged then rebinds only that
            // row.
            clubMember.nickname = clubMemberEvent.clubMember.nickname;
            clubMember.avatar = clubMemberEvent.clubMember.avatar;
            adapter.notifyItemChanged(index);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Both init steps need the inflated view; initView also starts the first page load.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initToolbar(view);
        initView(inflater, view);
        return view;
    }

    private void initToolbar(View view) {
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // The title comes from MainActivity's title table at the club tab index.
        title.setText(MainActivity.FRAGMENT_TITLES[MainActivity.TAB_CLUB]);
    }

    @Override
    public List<ClubMember> loadDataList(int targetPage) throws ApiException {
        // The page number from the base class is passed straight to ClubApi; this runs off the UI
        // thread.
        return ClubApi.getInstance(context).getClubMember(targetPage);
    }

    @Override
    public BaseQuickAdapter<ClubMember> getAdapter() {
        // Returns a new adapter on each call.
        return new ClubAdapter();
    }

    private class ClubAdapter extends BaseQuickAdapter<ClubMember> {

        ClubAdapter() {
            // Starts with no data; rows arrive through setNewData or addData from the base class.
            super(R.layout.row_club, null);
        }

        @Override
        protected void convert(final BaseViewHolder helper, final ClubMember clubMember) {
            helper.setText(R.id.tv_club_name, clubMember.nickname)
                    .setText(R.id.tv_club_number, "已骑" + clubMember.playCount + "次");

            ImageView img = helper.getView(R.id.img_club);

            // default_avatar shows while the image loads and when it fails; 51 is passed to
            // GlideRoundTransform.
            Glide.with(ClubFragment.this.context)
                    .load(clubMember.avatar)
                    .error(R.drawable.default_avatar)
                    .placeholder(R.drawable.default_avatar)
                    .crossFade()
                    .transform(new GlideRoundTransform(ClubFragment.this.context, 51))
                    .into(img);

            // The listener is set again on each bind because rows are recycled. The rank is read
            // from getLayoutPosition at click time, so the top row gives rank 1.
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClubHomePageActivity.launch(ClubFragment.this.context, clubMember, helper.getLayoutPosition() + 1);
                }
            });
        }
    }

}
