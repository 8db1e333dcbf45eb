/*
 * Parcelable rider entry of a Reservation: a nickname plus whether a harness is booked. It is
 * written and read inside Reservation's typed member list.
 */
package com.zennolor.upstart.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReservationMember implements Parcelable {
    public String nickname;
    public boolean hasHarness;

    public ReservationMember() {
    }

    protected ReservationMember(Parcel in) {
        nickname = in.readString();
        // The flag travels as a single byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        hasHarness = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickname);
        dest.writeByte((byte) (hasHarness ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ReservationMember> CREATOR = new Creator<ReservationMember>() {
        @Override
        public ReservationMember createFromParcel(Parcel in) {
            return new ReservationMember(in);
        }

        @Override
        public ReservationMember[] newArray(int size) {
            return new ReservationMember[size];
        }
    };
}
