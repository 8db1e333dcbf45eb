package com.zennolor.upstart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zennolor.upstart.model.TokenKeeper;
import com.zennolor.upstart.model.UserProfile;

/**
 * Account actions started by intent. Logout replaces the stored session and profile with empty
 * ones, so the session is no longer valid.
 */
public class AccountService extends Service {
    public static final String ACTION_LOGOUT = "com.zennolor.upstart.action.logout";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_LOGOUT.equals(intent.getAction())) {
            TokenKeeper.keep(this, new TokenKeeper());
            UserProfile.keep(this, new UserProfile());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
