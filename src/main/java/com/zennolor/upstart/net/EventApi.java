/*
 * Fetches one page of activities by page number and parses the activities part of the reply into a
 * list of Activity objects.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zennolor.upstart.model.Activity;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import java.util.List;

public class EventApi extends AbstractApi {
    private static EventApi apiInstance;

    protected EventApi(Context context) {
        super(context);
    }

    public static EventApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new EventApi(context);
        }
        return apiInstance;
    }

    public List<Activity> getActivities(int pageNumber) throws ApiException {
        // Page 3 yields a path ending in /activities/pages/3, and the page number is not checked,
        // so zero or negative values are sent as they are.
        String url = String.format("https://api.example/api/activities/pages/%1$s", pageNumber);
        String response = ApiClient.getInstance(context).get(url);
        return fromJsonList(response, "activities", new TypeToken<List<Activity>>() {
        }.getType());
    }
}
