/*
 * Logs the user in with a mobile number and an SMS code. Tapping the countdown view validates the
 * number and requests a code. When the request succeeds, the number is remembered,
 * isSendVerifyCode is set, and a 60-second TimeCount disables that view and shows the seconds
 * left. The login button proceeds only after a code was sent, and only if the code is valid and
 * the number still matches the one the code went to. A successful login opens MainActivity and
 * closes this screen.
 */
package com.zennolor.upstart.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zennolor.upstart.R;
import com.zennolor.upstart.net.AccountApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.RegularHelper;
import com.zennolor.upstart.utils.ToastHelper;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView countDownView;
    private EditText edtMobileNumber, edtVerify;

    /**
     * Created once in initView and reused for every send; onDestroy cancels it.
     */
    private TimeCount timeCount;

    /**
     * Holds the number the last successful code request went to, which attemptLogin compares
     * against the typed number. Local variables with the same name shadow it, which is why access
     * to it is qualified.
     */
    private String mobileNumber = null;
    /**
     * Set only after a send succeeds and never cleared within this activity.
     */
    private boolean isSendVerifyCode = false;

    public static void launch(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public static void launchBySingleTask(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task, so this login screen becomes
        // its only activity and Back cannot return to screens behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideSoftInputMode();
        setContentView(R.layout.activity_login);
        initView();

    }

    private void initView() {
        // 60000 ms in 1000 ms ticks gives a 60-second countdown updated once a second.
        timeCount = new TimeCount(60000, 1000);
        edtMobileNumber = (EditText) findViewById(R.id.edt_mobile_number);
        edtVerify = (EditText) findViewById(R.id.edt_verify);
        // Both fields share one watcher, so typing in either field clears the errors on both.
        edtMobileNumber.addTextChangedListener(textWatcher);
        edtVerify.addTextChangedListener(textWatcher);
        countDownView = (TextView) findViewById(R.id.count_down_60);
        countDownView.setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks that would otherwise keep updating countDownView after the
        // activity is gone.
        timeCount.cancel();
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            edtMobileNumber.setError(null);
            edtVerify.setError(null);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    @Override
    public void onClick(View v) {
        // Dispatches by id among the three views registered in initView.
        switch (v.getId()) {
            case R.id.count_down_60:
                attemptSendSms();
                break;
            case R.id.btn_login:
                attemptLogin();
                break;
            case R.id.img_back:
                finish();
                Log.d("apiclient", "OK");
                break;
        }
    }

    private void attemptLogin() {
        // Login is refused until a send has succeeded in this activity.
        if (!isSendVerifyCode) {
            ToastHelper.makeText(context, "请先发送验证码");
        } else {
            // Reset errors.
            edtMobileNumber.setError(null);
            edtVerify.setError(null);

            // Store values at the time of the login attempt.
            String mobileNumber = edtMobileNumber.getText().toString().trim();
            String verifyCode = edtVerify.getText().toString().trim();

            View focusView = null;
            // The code is checked before the number, so when both are wrong each field shows an
            // error but focus ends on the number field.
            if (TextUtils.isEmpty(verifyCode)) {
                edtVerify.setError("请输入验证码");
                focusView = edtVerify;
            } else if (!RegularHelper.verifyCode(verifyCode)) {
                edtVerify.setError("请输入有效的验证码");
                focusView = edtVerify;
            }

            if (TextUtils.isEmpty(mobileNumber)) {
                edtMobileNumber.setError("请输入手机号");
                focusView = edtMobileNumber;
            } else if (!RegularHelper.verifyMobileNumber(mobileNumber)) {
                edtMobileNumber.setError("请输入有效的手机号");
                focusView = edtMobileNumber;
            } else if (!mobileNumber.equals(this.mobileNumber)) {
                // Reached when the typed number differs from the one the code was sent to, for
                // example after it was edited following the send.
                edtMobileNumber.setError("手机号与发送验证码手机号不一致");
                focusView = edtMobileNumber;
            }

            // Any error sets focusView, so only fully valid input reaches doLogin.
            if (focusView != null) {
                focusView.requestFocus();
            } else {
                doLogin(mobileNumber, verifyCode);
            }

        }
    }

    private void attemptSendSms() {
        String mobileNumber = edtMobileNumber.getText().toString().trim();

        // 检查手机号是否为空, 若为空设置 Error 并 获取焦点
        if (TextUtils.isEmpty(mobileNumber)) {
            edtMobileNumber.setError("请输入手机号");
            edtMobileNumber.requestFocus();
            // 检查手机号是否合法, 若不合法设置 Error 并 获取焦点
        } else if (!RegularHelper.verifyMobileNumber(mobileNumber)) {
            edtMobileNumber.setError("请输入有效的手机号");
            edtMobileNumber.requestFocus();
        } else {
            // Only a non-empty, valid number reaches the request.
            sendSms(mobileNumber);
        }
    }

    private void sendSms(final String mobileNumber) {
        // The progress text goes to ApiAsyncTask, and the running task is given to setTask.
        setTask(new ApiAsyncTask<Void>(context ,"请求发送验证码中...") {
            @Override
            protected Void doInBackground() throws ApiException {
                AccountApi.getInstance(context).sendLoginVerifyCode(mobileNumber);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    ToastHelper.makeText(context, message);
                } else {
                    ToastHelper.makeText(context, "发送成功！");
                    // State is recorded only on success, so a failed send keeps login blocked and
                    // the countdown idle.
                    LoginActivity.this.mobileNumber = mobileNumber;
                    isSendVerifyCode = true;
                    // 启动验证码的计时器
                    timeCount.start();
                }
            }
        }.execute());
    }

    private void doLogin(final String mobileNumber, final String verifyCode) {
        setTask(new ApiAsyncTask<Void>(context ,"登录中...") {
            @Override
            protected Void doInBackground() throws ApiException {
                // The captured values are the ones validated in attemptLogin.
                AccountApi.getInstance(context).login(mobileNumber, verifyCode);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (isError()) {
                    // Login failures go through makeError, while the send path uses makeText.
                    ToastHelper.makeError(context, message);
                } else {
                    ToastHelper.makeText(context, "登录成功！");
                    // finish is called after the launch so this screen does not stay behind
                    // MainActivity.
                    MainActivity.launch(context);
                    finish();
                }
            }
        }.execute());
    }

    // 计时器
    class TimeCount extends CountDownTimer {
        /**
         * TimeCount is an inner, non-static class, so its callbacks can reach countDownView and
         * the activity's resources.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Restores clickability once the full duration has passed; onTick resets the text and
         * colours when s reaches zero.
         */
        @Override
        public void onFinish() {
            // 计时完毕时触发
            countDownView.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // 计时过程显示
            int s = (int) ((millisUntilFinished - 1000) / 1000);
            // Every tick disables the view and applies the greyed style, so taps cannot trigger
            // another send during the countdown.
            countDownView.setClickable(false);
            countDownView.setTextColor(getResources().getColor(R.color.text_hint));
            countDownView.setBackground(getResources().getDrawable(R.drawable.bg_psd_unclick));
            // At zero the original label and active colours return, but the view stays unclickable
            // until onFinish.
            if (s == 0) {
                countDownView.setText("获取动态密码");
                countDownView.setTextColor(getResources().getColor(R.color.colorPrimary));
                countDownView.setBackground(getResources().getDrawable(R.drawable.bg_psd));
            } else if (s < 10) {
                countDownView.setText("0" + s + "s获取动态密码");
            } else {
                countDownView.setText(s + "s获取动态密码");
            }
        }
    }
}
