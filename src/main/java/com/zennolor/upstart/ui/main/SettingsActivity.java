/*
 * Shows the settings rows (about, feedback, cache size and bound mobile number) and a logout
 * button, and routes their clicks through one onClick switch on view id. Each row is a shared item
 * layout filled by initItem, which returns the row's content text view. The cache row's view is
 * kept in tvCache so that both the asynchronous size lookup and the clear action can update it.
 * Clearing the cache and logging out each ask for confirmation in a dialog first; logout hands the
 * work to AccountService and then moves to the login screen.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.service.AccountService;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.CacheHelper;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Content text of the cache row. initView assigns it and shows a placeholder before
     * initCacheSize's callback replaces that with the measured size, so initView has to run first.
     */
    private TextView tvCache;

    public static void launch(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupActionBar();
        initView();
        initCacheSize();
    }

    private void initView() {
        UserProfile userProfile = UserProfile.read(context);
        initItem(R.id.row_about, "关于我们", "", this);
        initItem(R.id.row_feedback, "意见反馈", "", this);
        tvCache = initItem(R.id.row_clear, "清除缓存", "0.00M", this);
        // A null listener leaves the mobile number row unclickable and hides its arrow, so onClick
        // never receives this id.
        initItem(R.id.row_mobile_number, "绑定手机", userProfile.mobileNumber, null);
        findViewById(R.id.btn_logout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.row_about:
                AboutUsActivity.launch(context);
                break;
            case R.id.row_feedback:
                FeedbackActivity.launch(context);
                break;
            case R.id.row_clear:
                clearCache();
                break;
            case R.id.btn_logout:
                doLogout();
                break;
        }
    }

    /**
     * Hides the icon and fills the name and content. The row is made clickable only when a
     * listener is given; otherwise its arrow is hidden. Returns the content view so that callers
     * can change the value later.
     */
    private TextView initItem(int rowId, String key, String value, View.OnClickListener listener) {
        View itemView = findViewById(rowId);
        itemView.findViewById(R.id.img_icon).setVisibility(View.GONE);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
        tvName.setText(key);
        TextView tvContent = (TextView) itemView.findViewById(R.id.tv_content);
        tvContent.setText(value);
        ImageView imgArrow = (ImageView) itemView.findViewById(R.id.img_arrow);
        if (listener == null) {
            imgArrow.setVisibility(View.GONE);
        } else {
            itemView.setOnClickListener(listener);
        }
        return tvContent;
    }

    private void clearCache() {
        new MaterialDialog.Builder(context)
                .title("提示")
                .content("缓存可以让您浏览更加流畅，您确定要清理缓存吗？")
                .positiveText("清理")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Clears through the application context. The shown size is then reset to
                        // the zero placeholder without measuring the cache again.
                        CacheHelper.clear(context.getApplicationContext());
                        tvCache.setText("0.00M");
                    }
                })
                .show();
    }

    private void initCacheSize() {
        // The callback writes the formatted size into tvCache once the lookup reports it.
        CacheHelper.getGlideCacheSize(context, new CacheHelper.CacheSizeListener() {
            @Override
            public void onCache(String humanCacheSize) {
                tvCache.setText(humanCacheSize);
            }
        });
    }

    public void doLogout() {
        new MaterialDialog.Builder(context)
                .title("确定退出吗？")
                .positiveText("确定")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent intent = new Intent(context, AccountService.class);
                        intent.setAction(AccountService.ACTION_LOGOUT);
                        // The logout itself is sent to AccountService as ACTION_LOGOUT, and then
                        // the login screen is opened through launchBySingleTask.
                        context.startService(intent);
                        LoginActivity.launchBySingleTask(context);
                    }
                })
                .show();
    }

}
