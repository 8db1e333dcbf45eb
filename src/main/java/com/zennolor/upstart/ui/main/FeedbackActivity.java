/*
 * Collects free-text feedback, shows a live character count and posts the text through AppApi in
 * an ApiAsyncTask. Empty input is rejected before any request is made. On success the screen
 * closes. On failure the task's message is shown and the text stays in the field for another try.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.upstart.R;
import com.zennolor.upstart.net.AppApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.ToastHelper;

public class FeedbackActivity extends BaseActivity {

    private EditText edFeedback;
    private TextView tvContentLength;
    public static void launch(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        context.startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setupActionBar();
        initView();
    }

    private void initView() {
        edFeedback = (EditText) findViewById(R.id.edt_feedback);
        tvContentLength = (TextView) findViewById(R.id.tv_length);
        edFeedback.addTextChangedListener(textWatcher);
        findViewById(R.id.btn_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });

    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are required by the interface.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The count uses the trimmed text, so surrounding spaces don't count: "  hi  " shows
            // 2/100. This code only displays the 100; it does not enforce it.
            tvContentLength.setText(String.format("%1$s/100", s.toString().trim().length()));
        }
    };

    private void commit() {
        // Trimming makes whitespace-only input count as empty, so it is never sent.
        final String content = edFeedback.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastHelper.makeText(context, "请输入反馈内容");
        } else {
            // The string is the progress text passed to ApiAsyncTask, and the object returned by
            // execute is handed to setTask.
            setTask(new ApiAsyncTask<Void>(context ,"提交中...") {
                @Override
                protected Void doInBackground() throws ApiException {
                    // content is final so this anonymous task can capture it.
                    AppApi.getInstance(context).sendFeedBack(content);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // After super runs, the error flag decides between showing the failure message
                    // and closing the screen.
                    super.onPostExecute(aVoid);
                    if (isError()) {
                        ToastHelper.makeText(context, message);
                    } else {
                        ToastHelper.makeText(context, "提交成功");
                        finish();
                    }
                }
            }.execute());
        }
    }
}
