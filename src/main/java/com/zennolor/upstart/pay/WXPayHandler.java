/*
 * Drives one WeChat payment for an order and turns its outcome into dialogs and navigation. The
 * constructor starts payment at once. It passes the raw parameter string to the shared WXPayHelper
 * and registers itself as the result callback. A success reported by the client is followed by a
 * server query by order id, and only a paid answer shows the success dialog. Errors, cancellations
 * and an unpaid answer each open a dialog that can repeat the step (pay again or query again) or
 * hand control back through the optional jumper.
 */
package com.zennolor.upstart.pay;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.utils.ToastHelper;

public class WXPayHandler implements PayResultHandler {
    private Context context;
    private String orderId;
    private String payParam;
    private PayResultJumper jumper;

    /**
     * Payment begins inside the constructor, so creating an instance launches the payment request.
     * jumper may be null, and every use of it is guarded.
     */
    public WXPayHandler(Context context, String orderId, String payParam, PayResultJumper jumper) {
        this.context = context;
        this.orderId = orderId;
        this.payParam = payParam;
        this.jumper = jumper;
        this.doPay();
    }

    /**
     * Each call registers this handler again as the helper's single listener, which lets the retry
     * button in payError start a fresh attempt.
     */
    private void doPay() {
        WXPayHelper.getInstance(context).doPay(payParam, this);
    }

    @Override
    public void onSuccess() {
        checkPayState();
    }

    @Override
    public void onError(String errorMsg) {
        payError(errorMsg);
    }

    @Override
    public void onCancel() {
        // A cancellation opens the same retry dialog as an error, with its own message.
        payError("您已取消支付。");
    }

    //查询支付结果
    private void checkPayState() {
        // Asks the server whether the order is paid instead of stopping at the client result. If
        // the task reports an error, only a toast is shown, so no dialog or jumper call follows
        // and the user stays on the current screen.
        new ApiAsyncTask<Boolean>(context, "正在查询支付结果……") {
            @Override
            protected Boolean doInBackground() throws ApiException {
                return ReservationApi.getInstance(WXPayHandler.this.context).isPaid(orderId);
            }

            @Override
            protected void onPostExecute(Boolean isPaid) {
                super.onPostExecute(isPaid);
                if (isError()) {
                    ToastHelper.makeText(WXPayHandler.this.context, message);
                } else if (isPaid) {
                    paySuccess();
                } else {
                    // An unpaid answer does not end the flow; the dialog lets the user run this
                    // same query again.
                    checkFailure();
                }
            }
        }.execute();
    }

    //未支付
    private void checkFailure() {
        // The positive button calls checkPayState again, so the user can keep querying until the
        // server confirms. The back button and dismissal both go to failureReturn.
        new MaterialDialog.Builder(context)
                .title("提示")
                .content("因为系统延迟，还没有获取到支付信息，请手动查询！")
                .positiveText("查询")
                .negativeText("返回")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        checkPayState();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (jumper != null) {
                            jumper.failureReturn();
                        }
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (jumper != null) {
                    jumper.failureReturn();
                }
            }
        }).show();
    }

    //支付成功
    private void paySuccess() {
        // Only the positive button leads to successJump. Choosing back or dismissing the dialog
        // calls failureReturn even though the payment succeeded.
        new MaterialDialog.Builder(context)
                .title("提示")
                .content("恭喜您已支付成功！")
                .positiveText("查看")
                .negativeText("返回")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (jumper != null) {
                            jumper.successJump();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (jumper != null) {
                            jumper.failureReturn();
                        }
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (jumper != null) {
                    jumper.failureReturn();
                }
            }
        }).show();
    }

    //错误
    private void payError(String message) {
        // Used for client errors and for cancellation. Retry calls doPay with the same payParam
        // and so sends a new request, while cancel or dismissal calls failureReturn.
        new MaterialDialog.Builder(context)
                .title("提示")
                .content(message)
                .positiveText("重试")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doPay();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (jumper != null) {
                            jumper.failureReturn();
                        }
                    }
                }).cancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (jumper != null) {
                    jumper.failureReturn();
                }
            }
        }).show();
    }
}
