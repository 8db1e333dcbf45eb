/*
 * Sends the requests for phone-number login. sendLoginVerifyCode posts the mobile number to ask
 * for a code. login posts the number together with that code, then stores the returned user
 * profile and API token through UserProfile.keep and TokenKeeper.keep. Both methods build a small
 * JSON body and post it through the shared ApiClient, and any ApiException reaches the caller.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

public class AccountApi extends AbstractApi {

    private static AccountApi apiInstance;

    private AccountApi(Context context) {
        super(context);
    }

    /**
     * Creates the single instance lazily, so the Context passed on the first call is the one kept
     * and later Context arguments are ignored.
     */
    public static AccountApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new AccountApi(context);
        }
        return apiInstance;
    }

    public void sendLoginVerifyCode(String mobile) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobile));
        ApiClient.getInstance(context).post("https://api.example/api/accounts/verifyCodes/login", params.toString());
    }

    public void login(String mobile, String verifyCode) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("mobileNumber", new JsonPrimitive(mobile));
        params.add("verifyCode", new JsonPrimitive(verifyCode));
        String response = ApiClient.getInstance(context).post("https://api.example/api/accounts/login", params.toString());

        UserProfile profile = fromJson(response, "userProfile", UserProfile.class);
        UserProfile.keep(context, profile);

        // The profile is stored before the token is parsed, so a failure reading apiToken still
        // leaves the new profile kept.
        TokenKeeper token = fromJson(response, "apiToken", TokenKeeper.class);
        TokenKeeper.keep(context, token);
    }
}
