/*
 * Wraps the WeChat SDK. It checks a JSON payment parameter string, sends it as a pay request, and
 * routes the numeric result back to the PayResultHandler that started it. A single lazily created
 * instance holds the SDK handle and at most one pending listener, so a new doPay replaces any
 * earlier listener. The result arrives through onResp, which is called from elsewhere in the
 * package, and the listener is cleared afterwards.
 */
package com.zennolor.upstart.pay;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayHelper {
    private static final String PARAM_APP_ID = "appId";
    private static final String PARAM_NONCE_STR = "nonceStr";
    private static final String PARAM_PACKAGE = "package";
    private static final String PARAM_PARTNER_ID = "partnerId";
    private static final String PARAM_PREPAY_ID = "prepayId";
    private static final String PARAM_SIGN = "sign";
    private static final String PARAM_TIMESTAMP = "timestamp";

    /**
     * Process-wide instance. The context passed on the first getInstance call creates the SDK
     * handle, and contexts passed on later calls are ignored.
     */
    private static WXPayHelper mWXPayHelper;

    private IWXAPI mWXApi;

    IWXAPI getWXApi() {
        return mWXApi;
    }

    private PayResultHandler listener;

    private WXPayHelper(Context context, String wxAppId) {
        mWXApi = WXAPIFactory.createWXAPI(context, null);
        mWXApi.registerApp(wxAppId);
    }

    public static WXPayHelper getInstance(Context context) {
        if (mWXPayHelper == null) {
            mWXPayHelper = new WXPayHelper(context, "YOUR_WX_APP_ID");
        }
        return mWXPayHelper;
    }

    /**
     * The listener is stored before any check so that failures can reach it. Three checks then run
     * in order, and each one reports through onError and returns: WeChat installed and new enough,
     * the JSON parses, and all seven keys are non-empty.
     */
    public void doPay(String payParam, PayResultHandler mListener) {
        listener = mListener;
        if (!check()) {
            if (listener != null) {
                listener.onError(PayResultHandler.ERROR_NO_OR_LOW_WX);
            }
            return;
        }
        JSONObject param;
        try {
            param = new JSONObject(payParam);
        } catch (JSONException e) {
            e.printStackTrace();
            if (listener != null){
                listener.onError(PayResultHandler.ERROR_PAY_PARAM);
            }
            return;
        }
        // A missing key and an empty value both fail this test. For example, a payload without
        // sign stops here, and no request is sent.
        if (TextUtils.isEmpty(param.optString(PARAM_APP_ID)) || TextUtils.isEmpty(param.optString(PARAM_PARTNER_ID))
                || TextUtils.isEmpty(param.optString(PARAM_PREPAY_ID)) || TextUtils.isEmpty(param.optString(PARAM_PACKAGE))
                || TextUtils.isEmpty(param.optString(PARAM_NONCE_STR)) || TextUtils.isEmpty(param.optString(PARAM_TIMESTAMP))
                || TextUtils.isEmpty(param.optString(PARAM_SIGN))) {

            if (listener != null) {
                listener.onError(PayResultHandler.ERROR_PAY_PARAM);
            }

            return;
        }
        final PayReq req = new PayReq();
        req.appId = param.optString(PARAM_APP_ID);
        req.partnerId = param.optString(PARAM_PARTNER_ID);
        req.prepayId = param.optString(PARAM_PREPAY_ID);
        req.packageValue = param.optString(PARAM_PACKAGE);
        req.nonceStr = param.optString(PARAM_NONCE_STR);
        req.timeStamp = param.optString(PARAM_TIMESTAMP);
        req.sign = param.optString(PARAM_SIGN);
        mWXApi.sendReq(req);
    }

    /**
     * -1 reports a failure and -2 a cancel. Any other code calls nothing yet still clears the
     * listener, so a later response for the same attempt is dropped.
     */
    void onResp(int error_code) {
        if (listener == null) {
            return;
        }
        if (error_code == 0) {  //error_code=0表示结果正确
            listener.onSuccess();
        } else if (error_code == -1) {
            listener.onError(PayResultHandler.ERROR_PAY);
        } else if (error_code == -2) {
            listener.onCancel();
        }
        listener = null;
    }

    // WeChat must be installed and its API level must support payment
    private boolean check() {
        return mWXApi.isWXAppInstalled() && mWXApi.getWXAppSupportAPI() >= 570425345;
    }
}
