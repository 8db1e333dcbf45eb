/*
 * Shows the signed-in user's member card from the stored profile. This includes the certified
 * photo as a rounded thumbnail that opens a full preview when tapped, host and friend names taken
 * from the family member list, and the membership start and end dates formatted by TimeHelper.
 * Everything is read once in onCreate, so the screen does not refresh while it stays open.
 */
package com.zennolor.upstart.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.ui.main.ImagePreviewActivity;
import com.zennolor.upstart.utils.TimeHelper;
import com.zennolor.upstart.widget.GlideRoundTransform;

import java.util.List;

public class MemberCardActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, MemberCardActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_card);
        setupActionBar();
        initView();
    }

    private void initView() {
        final UserProfile userProfile = UserProfile.read(context);
        ImageView imgCard = (ImageView) findViewById(R.id.img_card);
        TextView tvHost = (TextView) findViewById(R.id.tv_host);
        TextView tvFriend = (TextView) findViewById(R.id.tv_friend);
        TextView tvTime = (TextView) findViewById(R.id.tv_time);

        imgCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview receives the full certifiedPhoto string, query included, while the
                // thumbnail below uses a rewritten url.
                ImagePreviewActivity.launch(context, userProfile.certifiedPhoto);
            }
        });

        // Everything after the first '?' is dropped and replaced by the resize query, so a.jpg?v=3
        // becomes a.jpg with only that query. A url without '?' keeps the whole string as
        // strings[0].
        String[] strings = userProfile.certifiedPhoto.split("\\?");
        String avatarUrl = strings[0] + "?x-oss-process=image/resize,m_fill,h_200,w_200";

        // The default avatar shows while loading and also when the load fails.
        Glide.with(context)
                .load(avatarUrl)
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .crossFade()
                .transform(new GlideRoundTransform(context, 80))
                .into(imgCard);
        List<FamilyMember> familyMembers = userProfile.familyMembers;
        // With exactly two members, names are placed by memberType, and any other type is ignored.
        // Otherwise the first member, if any, is shown as host and the friend slot shows "暂无".
        if (familyMembers.size() == 2) {
            for (int i = 0; i < familyMembers.size(); i++) {
                switch (familyMembers.get(i).memberType) {
                    case "Owner":
                        tvHost.setText(familyMembers.get(i).nickname);
                        break;
                    case "Friend":
                        tvFriend.setText(familyMembers.get(i).nickname);
                        break;
                }
            }
        } else {
            tvHost.setText(familyMembers.isEmpty() ? "暂无" : familyMembers.get(0).nickname);
            tvFriend.setText("暂无");
        }

        tvTime.setText("有效期：" + TimeHelper.parseToYYYYMMDD(userProfile.memberStart)
                + "——" + TimeHelper.parseToYYYYMMDD(userProfile.memberEnd));
    }

}
