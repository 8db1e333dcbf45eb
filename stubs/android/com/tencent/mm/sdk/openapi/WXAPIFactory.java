// Stand-in for the WeChat SDK (not served by any registry; billing, so it never pays): only what this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The WeChat app counts as not installed, so no payment is made, unless a test's own call to
 * setWXAppInstalled(true) says otherwise. Responses arrive only through handleIntent.
 */
public class WXAPIFactory {

    private static boolean wxAppInstalled;

    public static void setWXAppInstalled(boolean installed) {
        wxAppInstalled = installed;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return wxAppInstalled;
            }

            @Override
            public int getWXAppSupportAPI() {
                return wxAppInstalled ? 0x22000001 : 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return wxAppInstalled;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra(BaseResp.EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(BaseResp.EXTRA_ERR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
