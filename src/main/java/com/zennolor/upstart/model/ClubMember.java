/*
 * Member record that is Parcelable, so it can travel between components. It carries user id,
 * nickname, avatar and play count, and its identity rests on userId alone.
 */
package com.zennolor.upstart.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Equal when userId is equal, so an update event that carries only userId, nickname and avatar
 * finds the listed member.
 */
public class ClubMember implements Parcelable {
    public String userId;
    public String nickname;
    public String avatar;
    public int playCount;

    public ClubMember() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a new field must go at
     * the same position in both methods.
     */
    protected ClubMember(Parcel in) {
        userId = in.readString();
        nickname = in.readString();
        avatar = in.readString();
        playCount = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(nickname);
        dest.writeString(avatar);
        dest.writeInt(playCount);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<ClubMember> CREATOR = new Creator<ClubMember>() {
        @Override
        public ClubMember createFromParcel(Parcel in) {
            return new ClubMember(in);
        }

        @Override
        public ClubMember[] newArray(int size) {
            return new ClubMember[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals counts two null userIds as equal, so members without an id all match
        // one another.
        return o instanceof ClubMember && TextUtils.equals(userId, ((ClubMember) o).userId);
    }

    @Override
    public int hashCode() {
        // Hashes only userId, which keeps it consistent with equals; a null id hashes to 0.
        return userId == null ? 0 : userId.hashCode();
    }
}
