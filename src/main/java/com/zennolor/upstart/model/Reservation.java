/*
 * Parcelable booking record: date and half-day, the riders with their harness flags, ticket count
 * and fees, and the use state. Screens pass it as the "reservation" intent extra. formatPrice
 * turns the fen amounts into the shown yuan text.
 */
package com.zennolor.upstart.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Locale;

/**
 * Prices are in fen.
 */
public class Reservation implements Parcelable {
    public String reservationId;
    /**
     * yyyy-MM-dd
     */
    public String reservationDate;
    /**
     * "Am" or "Pm".
     */
    public String reservationTime;
    public String createTime;
    public List<ReservationMember> members;
    public int ticketCount;
    public int ticketFee;
    /**
     * Total in fen; for example 20000 is shown as "¥200.00" through formatPrice.
     */
    public int totalFee;
    public int harnessCount;
    /**
     * "NotUse" or "Used".
     */
    public String reservationState;

    public Reservation() {
    }

    /**
     * Must read in the same order writeToParcel writes. The members list is rebuilt with
     * ReservationMember.CREATOR, which mirrors writeTypedList.
     */
    protected Reservation(Parcel in) {
        reservationId = in.readString();
        reservationDate = in.readString();
        reservationTime = in.readString();
        createTime = in.readString();
        members = in.createTypedArrayList(ReservationMember.CREATOR);
        ticketCount = in.readInt();
        ticketFee = in.readInt();
        totalFee = in.readInt();
        harnessCount = in.readInt();
        reservationState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reservationId);
        dest.writeString(reservationDate);
        dest.writeString(reservationTime);
        dest.writeString(createTime);
        // Writes each member through its own writeToParcel, after the list length.
        dest.writeTypedList(members);
        dest.writeInt(ticketCount);
        dest.writeInt(ticketFee);
        dest.writeInt(totalFee);
        dest.writeInt(harnessCount);
        dest.writeString(reservationState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Reservation> CREATOR = new Creator<Reservation>() {
        @Override
        public Reservation createFromParcel(Parcel in) {
            return new Reservation(in);
        }

        @Override
        public Reservation[] newArray(int size) {
            return new Reservation[size];
        }
    };

    /**
     * Fen to the shown yuan price, e.g. 5000 gives "¥50.00".
     */
    public static String formatPrice(int fen) {
        // Divides as a float, then rounds to two places. Locale.ENGLISH keeps the decimal
        // separator a dot on every device. For example, 14000 gives "¥140.00" and 0 gives "¥0.00".
        return String.format(Locale.ENGLISH, "¥%.2f", fen / 100f);
    }
}
