/*
 * Reads and edits the user's own profile. Every path ends in keepUserProfile, which parses the
 * userProfile part of the reply, stores it with UserProfile.keep and posts a ClubMemberEvent on
 * the default EventBus so that listeners see the new nickname and avatar. An avatar edit first
 * uploads the image file and then sends the returned URL, the same way a nickname edit sends its
 * text.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zennolor.upstart.model.ClubMember;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.model.event.ClubMemberEvent;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiAliyun;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import org.greenrobot.eventbus.EventBus;

public class UserApi extends AbstractApi {
    private static UserApi apiInstance;

    protected UserApi(Context context) {
        super(context);
    }

    public static UserApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new UserApi(context);
        }
        return apiInstance;
    }

    public void getUserProfile() throws ApiException {
        String response = ApiClient.getInstance(context).get("https://api.example/api/user/myProfile");
        keepUserProfile(response);
    }

    public void editAvatar(String filePath) throws ApiException {
        // The upload runs first, so if it throws, no profile edit is sent.
        String imgUrl = ApiAliyun.getInstance(context).uploadAvatar(filePath);
        editProfile("avatar", imgUrl, "https://api.example/api/user/editAvatar");
    }

    public void editNickName(String nickname) throws ApiException {
        editProfile("nickname", nickname, "https://api.example/api/user/editNickname");
    }

    private void editProfile(String key, String value, String url) throws ApiException {
        JsonObject params = new JsonObject();
        // The key names the single field sent; for example, editNickName sends {"nickname":
        // newName}.
        params.add(key, new JsonPrimitive(value));
        String response = ApiClient.getInstance(context).post(url, params.toString());
        keepUserProfile(response);
    }

    // stores the profile and broadcasts it as a club member update
    private void keepUserProfile(String response) throws ApiException {
        UserProfile userProfile = fromJson(response, "userProfile", UserProfile.class);
        UserProfile.keep(context, userProfile);

        // Only userId, nickname and avatar are copied, so other ClubMember fields keep their
        // defaults in the posted event.
        ClubMember clubMember = new ClubMember();
        clubMember.userId = userProfile.userId;
        clubMember.nickname = userProfile.nickname;
        clubMember.avatar = userProfile.avatar;
        EventBus.getDefault().post(new ClubMemberEvent(clubMember));
    }
}
