/*
 * Runs an API call off the main thread with an optional progress dialog and uniform error capture.
 * onPreExecute shows a non-cancelable spinner when a load message was given. doInBackground calls
 * the subclass's doInBackground() and stores any ApiException and its message instead of
 * rethrowing. onPostExecute dismisses the spinner and, for a 403 failure when a context is
 * available, offers a dialog that opens LoginActivity. isError and isNeedLogin let subclasses
 * inspect the stored failure once the task ends.
 */
package com.zennolor.upstart.net.api;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.ui.main.LoginActivity;

public abstract class ApiAsyncTask<T> extends AsyncTask<Void, Void, T> {
    private Context context;
    private MaterialDialog progressDialog;

    private String loadMessage = null;

    /**
     * This is set only from a caught ApiException's message, so it stays null after a successful
     * call.
     */
    protected String message = null;
    protected ApiException exception = null;

    public ApiAsyncTask() {
        loadMessage = null;
    }

    public ApiAsyncTask(Context context) {
        this.context = context;
    }

    public ApiAsyncTask(Context context, String loadMessage) {
        this.context = context;
        this.loadMessage = loadMessage;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!TextUtils.isEmpty(loadMessage)) {
            showProgressDialog(loadMessage);
        }
    }

    @Override
    protected T doInBackground(Void... params) {
        // The result stays null when the subclass throws ApiException, so onPostExecute receives
        // null on failure. Other exception types are not caught here.
        T result = null;
        try {
            result = doInBackground();
        } catch (ApiException e) {
            e.printStackTrace();
            exception = e;
            message = exception.getMessage();
        }

        return result;
    }

    @Override
    protected void onPostExecute(T t) {
        super.onPostExecute(t);
        dismissProgressDialog();

        // 403 is the code ApiClient uses for UNLOGIN responses. The context check skips the prompt
        // for tasks built with the no-argument constructor.
        if (isNeedLogin() && context != null) {
            new MaterialDialog.Builder(context)
                    .title("提示")
                    .content("您还没有登录，请先登录。")
                    .positiveText("去登录")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            LoginActivity.launch(context);
                        }
                    })
                    .show();
        }
    }

    protected abstract T doInBackground() throws ApiException;

    protected boolean isError() {
        // A caught exception with a null or empty message does not count as an error here, while
        // isNeedLogin looks at the exception itself.
        return !TextUtils.isEmpty(message);
    }

    protected boolean isNeedLogin() {
        return exception != null && exception.getCode() == 403;
    }

    protected void showProgressDialog(String message) {
        // This needs a non-null context for the dialog builder, and the no-argument constructor
        // never sets one.
        initProgressDialog(message);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    private void initProgressDialog(String message) {
        if (!TextUtils.isEmpty(message)) {
            // With a message the dialog cannot be dismissed by the user. The message-less variant
            // keeps the builder's default cancelability; both show an indeterminate spinner.
            progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .content(message)
                    .cancelable(false)
                    .build();
        } else {
            progressDialog = new MaterialDialog.Builder(context)
                    .progress(true, 0)
                    .build();
        }

    }
}
