/*
 * Drives the reservation requests. create builds a booking from the checked family members, the
 * date, the time and the ticket count, and returns the parsed Reservation. createPayment asks for
 * a wx payment for a reservation id, isPaid reads that reservation's paid flag, and cancel posts a
 * cancel request for it. listReservations fetches bookings page by page, and isActiveDay fetches
 * the Ticket for a date. Each call goes through the shared ApiClient and lets ApiException reach
 * the caller.
 */
package com.zennolor.upstart.net;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.model.Ticket;
import com.zennolor.upstart.net.api.AbstractApi;
import com.zennolor.upstart.net.api.ApiClient;
import com.zennolor.upstart.net.api.ApiException;

import java.util.List;

public class ReservationApi extends AbstractApi {

    private static ReservationApi apiInstance;

    protected ReservationApi(Context context) {
        super(context);
    }

    public static ReservationApi getInstance(Context context) {
        if (apiInstance == null) {
            apiInstance = new ReservationApi(context);
        }
        return apiInstance;
    }

    public Reservation create(List<FamilyMember> familyMembers, String date,
                              String time, int ticketCount) throws ApiException {
        JsonObject params = new JsonObject();
        // With three members of which two are checked, one of them with harness, the array holds
        // two objects with harness 1 and 0; if no member is checked, an empty array is still sent.
        JsonArray members = new JsonArray();
        // only checked members are sent, harness flag as 1/0
        for (FamilyMember familyMember : familyMembers) {
            if (familyMember.isChecked) {
                JsonObject param = new JsonObject();
                param.add("memberId", new JsonPrimitive(familyMember.memberId));
                param.add("harness", new JsonPrimitive(familyMember.isHarnessChecked ? 1 : 0));
                members.add(param);
            }
        }

        params.add("members", members);
        params.add("date", new JsonPrimitive(date));
        params.add("time", new JsonPrimitive(time));
        params.add("ticketCount", new JsonPrimitive(ticketCount));

        String response = ApiClient.getInstance(context).post("https://api.example/api/reservations/create", params.toString());
        return fromJson(response, "reservation", Reservation.class);
    }

    public List<Reservation> listReservations(int page) throws ApiException {
        // Page 1 yields a path ending in /reservations/pages/1.
        String url = String.format("https://api.example/api/reservations/pages/%1$s", page);

        String response = ApiClient.getInstance(context).get(url);
        return fromJsonList(response, "reservations",
                new TypeToken<List<Reservation>>() {}.getType());
    }

    public String createPayment(String reservationId) throws ApiException {
        JsonObject params = new JsonObject();
        params.add("reservationId", new JsonPrimitive(reservationId));
        params.add("channel", new JsonPrimitive("wx"));

        String response = ApiClient.getInstance(context).post("https://api.example/api/reservations/createPayment", params.toString());

        // The wxPayment element is not mapped to a class, so the caller receives the whole object
        // as JSON text.
        JsonElement element = getJsonElement(response, "wxPayment");
        return element.toString();
    }

    public boolean isPaid(String reservationId) throws ApiException {
        String url = String.format("https://api.example/api/reservations/%1$s/isPaid", reservationId);
        String response = ApiClient.getInstance(context).get(url);
        JsonElement element = getJsonElement(response, "paid");
        // getAsBoolean reads the paid element as a boolean, so the method returns the server's
        // flag directly.
        return element.getAsBoolean();
    }

    public void cancel(String reservationId) throws ApiException {
        String url = String.format("https://api.example/api/reservations/%1$s/cancel", reservationId);
        // Posts with no body and ignores the reply, so the only sign of success is that the call
        // returns.
        ApiClient.getInstance(context).post(url);
    }

    public Ticket isActiveDay(String reservationDate) throws ApiException {
        String url = String.format("https://api.example/api//reservations/ticket/%1$s", reservationDate);
        String response = ApiClient.getInstance(context).get(url);
        return fromJson(response, "ticket", Ticket.class);
    }
}
