/*
 * Stores the API session token as Gson JSON in the private "account" preferences and reads it
 * back. keep overwrites the whole stored object, so keeping an empty keeper ends the session, as
 * AccountService does on logout.
 */
package com.zennolor.upstart.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

public class TokenKeeper {
    private static final String PREFS_NAME = "account";
    private static final String KEY_TOKEN = "apiToken";

    public String token;

    public static void keep(Context context, TokenKeeper tokenKeeper) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so a read right after sees the new token.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_TOKEN, new Gson().toJson(tokenKeeper))
                .apply();
    }

    /**
     * Never null: without a stored session this is a keeper with no token.
     */
    public static TokenKeeper read(Context context) {
        String json = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
        TokenKeeper tokenKeeper = new Gson().fromJson(json, TokenKeeper.class);
        return tokenKeeper == null ? new TokenKeeper() : tokenKeeper;
    }

    public boolean isSessionValid() {
        // Both a null and an empty token count as no session; with an empty token ApiClient sends
        // no Token header.
        return !TextUtils.isEmpty(token);
    }
}
