/*
 * Callback contract for one payment attempt, plus the error messages shown to the user when it
 * fails.
 */
package com.zennolor.upstart.pay;

public interface PayResultHandler {

    String ERROR_NO_OR_LOW_WX = "未安装微信或微信版本过低！";
    String ERROR_PAY_PARAM = "支付参数错误！";
    String ERROR_PAY = "支付失败！";

    void onSuccess();

    void onError(String errorMsg);

    void onCancel();
}
