/*
 * Shows the app version and opens the bundled user agreement in WebViewActivity when its row is
 * tapped.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zennolor.upstart.R;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.Utils;

import java.util.Locale;

public class AboutUsActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupActionBar();
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        // The version name is read at runtime and appended to the label; a version name of 2.1
        // shows as 版本号2.1.
        tvVersion.setText(String.format(Locale.ENGLISH, "版本号%1$s", Utils.getVersionName(context)));
        findViewById(R.id.ll_deal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement is a local asset file, so it loads without a network connection.
                WebViewActivity.launch(context, "file:///android_asset/xieyi.html", "用户协议");
            }
        });
    }
}
