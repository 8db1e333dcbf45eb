/*
 * Wraps the circle status endpoints. It fetches one page of the home timeline as a list of Status
 * objects, and it likes or unlikes a status by its id. Each call goes through the shared
 * ApiClient, and like and unlike post with no body and ignore the reply.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zennolor.upstart.model.Status;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import java.util.List;
import java.util.Locale;

public class CircleApi extends AbstractApi {
    private static CircleApi apiInstance;

    protected CircleApi(Context context) {
        super(context);
    }

    public static CircleApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new CircleApi(context);
        }
        return apiInstance;
    }

    public List<Status> getStatuses(int pageNumber) throws ApiException {
        // The page number is formatted with %s, so page 2 yields a path ending in
        // /homeTimeline/pages/2.
        String url = String.format("https://api.example/api/circles/statuses/homeTimeline/pages/%1$s", pageNumber);
        String response = ApiClient.getInstance(context).get(url);
        return fromJsonList(response, "statuses", new TypeToken<List<Status>>(){}.getType());
    }

    public void like(long statusId) throws ApiException {
        // A status id of 42 yields a path ending in /statuses/42/like, and unlike builds the same
        // path ending in /unlike.
        String url = String.format(Locale.ENGLISH, "https://api.example/api/circles/statuses/%1$s/like", statusId);
        ApiClient.getInstance(context).post(url);
    }

    public void unlike(long statusId) throws ApiException {
        String url = String.format(Locale.ENGLISH, "https://api.example/api/circles/statuses/%1$s/unlike", statusId);
        ApiClient.getInstance(context).post(url);
    }
}
