// Stand-in for the WeChat SDK (not served by any registry; billing, so it never pays): only what this app calls.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
