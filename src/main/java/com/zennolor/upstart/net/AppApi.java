/*
 * Sends app-level requests through the shared ApiClient. One posts the user's feedback text as a
 * JSON body. The other asks the server for the latest Android version, putting the installed
 * version code in the path and parsing the version part of the reply into an AppVersion.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zennolor.upstart.model.AppVersion;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.utils.Utils;

import java.util.Locale;

public class AppApi extends AbstractApi {
    private static AppApi apiInstance;

    protected AppApi(Context context) {
        super(context);
    }

    public static AppApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new AppApi(context);
        }
        return apiInstance;
    }

    public void sendFeedBack(String content) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("content", new JsonPrimitive(content));
        ApiClient.getInstance(context).post("https://api.example/api/feedback", params.toString());
    }

    public AppVersion getLatestVersion() throws ApiException {
        int versionCode = Utils.getVersionCode(context);
        // Locale.ENGLISH keeps the number in ASCII digits, so a version code of 12 gives a path
        // ending in /latest/12.
        String url = String.format(Locale.ENGLISH, "https://api.example/api/versions/Android/latest/%1$d", versionCode);
        String response = ApiClient.getInstance(context).get(url);
        return fromJson(response, "version", AppVersion.class);
    }
}
