/*
 * Fetches one page of club members: the page number goes into the URL path, and the clubMembers
 * part of the reply is parsed into a list of ClubMember.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.zennolor.upstart.model.ClubMember;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import java.util.List;

public class ClubApi extends AbstractApi {
    private static ClubApi apiInstance;

    protected ClubApi(Context context) {
        super(context);
    }

    public static ClubApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new ClubApi(context);
        }
        return apiInstance;
    }

    public List<ClubMember> getClubMember( int pageNumber) throws ApiException {
        String url = String.format("https://api.example/api/clubMembers/pages/%1$s", pageNumber);
        String response = ApiClient.getInstance(context).get(url);
        // The anonymous TypeToken subclass keeps the generic List<ClubMember> type at runtime, so
        // Gson can build the list elements.
        return fromJsonList(response, "clubMembers", new TypeToken<List<ClubMember>>() {
        }.getType());
    }
}
