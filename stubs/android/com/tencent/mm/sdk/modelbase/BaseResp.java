// Stand-in for the WeChat SDK (not served by any registry; billing, so it never pays): only what this app calls.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    /** Int extra of the intent that carries a pay response to handleIntent. */
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";

    public int errCode;
}
