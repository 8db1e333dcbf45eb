/*
 * Shows one club member's profile. launch packs a ClubMember and its rank into the Intent, and
 * onCreate reads them back through onNewIntent. When a member is present, onCreate sets the title
 * and fills in the avatar, nickname and rank text. It also fills a three-digit ride counter drawn
 * with digit images. The digits come from splitting playCount into hundreds, tens and units, and
 * fillNumber maps each one to a drawable.
 */
package com.zennolor.upstart.ui.club;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.ClubMember;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.widget.GlideRoundTransform;

public class ClubHomePageActivity extends BaseActivity {

    /**
     * The member is read back with getParcelableExtra; a rank of 0 makes onNewIntent finish the
     * activity.
     */
    public static void launch(Context context, ClubMember clubMember, int rank) {
        Intent intent = new Intent(context, ClubHomePageActivity.class);
        intent.putExtra("clubMember", clubMember);
        intent.putExtra("rank", rank);
        context.startActivity(intent);
    }

    private ClubMember clubMember = null;
    private int rank = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_home_page);
        // Intent parsing is shared with onNewIntent; when no member was found, setup returns
        // before any view is touched.
        onNewIntent(getIntent());
        if (clubMember == null) {
            return;
        }

        setupActionBar();
        setActionBarTitle(clubMember.nickname);

        initView();
    }

    private void initView() {
        ImageView imgAvatar = (ImageView) findViewById(R.id.img_avatar);
        TextView tvNickName = (TextView) findViewById(R.id.tv_nickname);
        TextView tvRank = (TextView) findViewById(R.id.tv_rank);
        ImageView imgHundred = (ImageView) findViewById(R.id.img_hundred);
        ImageView imgDecade = (ImageView) findViewById(R.id.img_decade);
        ImageView imgUnit = (ImageView) findViewById(R.id.img_unit);

        Glide.with(context).load(clubMember.avatar)
                .error(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .crossFade()
                .transform(new GlideRoundTransform(context, 66))
                .into(imgAvatar);
        tvNickName.setText("昵称：" + clubMember.nickname);
        // %1$s writes the int rank as plain decimal text.
        tvRank.setText(String.format("你的活跃度排名：第%1$s名", rank));

        // 已骑行次数需要设计ImageView显示
        int number = clubMember.playCount;
        // Example: playCount 273 gives hundred 2, decade 7 and unit 3; a digit outside 0 to 9
        // matches no case in fillNumber.
        int hundred = number / 100;
        int decade = (number % 100) / 10;
        int unit = number % 10;
        fillNumber(imgHundred, hundred);
        fillNumber(imgDecade, decade);
        fillNumber(imgUnit, unit);
    }

    /**
     * Maps a single digit 0 to 9 to its ic_number drawable; any other value leaves the ImageView
     * unchanged.
     */
    private void fillNumber(ImageView imageView, int number) {
        switch (number) {
            case 0:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number0));
                break;
            case 1:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number1));
                break;
            case 2:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number2));
                break;
            case 3:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number3));
                break;
            case 4:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number4));
                break;
            case 5:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number5));
                break;
            case 6:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number6));
                break;
            case 7:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number7));
                break;
            case 8:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number8));
                break;
            case 9:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_number9));
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A later intent overwrites these fields, but only onCreate calls initView, so the
            // views are not redrawn here.
            clubMember = intent.getParcelableExtra("clubMember");
            rank = intent.getIntExtra("rank", 0);
        }
        // A missing member or the default rank of 0 closes the screen; ClubFragment passes
        // position plus one, which is at least 1.
        if (clubMember == null || rank == 0) {
            finish();
        }
    }
}
