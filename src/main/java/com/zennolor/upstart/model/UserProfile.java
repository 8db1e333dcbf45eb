/*
 * Keeps the user's profile, family members included, as Gson JSON. It uses the same "account"
 * preferences file as TokenKeeper but its own key, so the two are written and cleared separately.
 * isMemberValid checks the stored membership dates against the current time.
 */
package com.zennolor.upstart.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zennolor.upstart.utils.TimeHelper;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

public class UserProfile {
    private static final String PREFS_NAME = "account";
    private static final String KEY_PROFILE = "userProfile";

    public String userId;
    public String nickname;
    public String avatar;
    public String mobileNumber;
    public int playCount;
    public String certifiedPhoto;
    public String memberStart;
    public String memberEnd;
    /**
     * Starts as an empty list, so a newly made profile can be iterated without a null check.
     */
    public List<FamilyMember> familyMembers = new ArrayList<>();

    public static void keep(Context context, UserProfile userProfile) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_PROFILE, new Gson().toJson(userProfile))
                .apply();
    }

    /**
     * Never null: before login this is an empty profile with an empty family list.
     */
    public static UserProfile read(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PROFILE, "");
        UserProfile userProfile = new Gson().fromJson(json, UserProfile.class);
        return userProfile == null ? new UserProfile() : userProfile;
    }

    /**
     * Valid from the start of memberStart to the end of the memberEnd day.
     */
    public boolean isMemberValid() {
        // Without both dates there is no membership, and neither date is parsed.
        if (TextUtils.isEmpty(memberStart) || TextUtils.isEmpty(memberEnd)) {
            return false;
        }
        DateTime now = DateTime.now();
        // !isBefore makes the parsed start inclusive. The end is moved forward one day and
        // compared with isBefore, so that later bound is exclusive.
        return !now.isBefore(TimeHelper.parseToISODateTime(memberStart))
                && now.isBefore(TimeHelper.parseToISODateTime(memberEnd).plusDays(1));
    }
}
