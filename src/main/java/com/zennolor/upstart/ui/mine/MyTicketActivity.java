/*
 * Lists the user's reservations as tickets in a paged recycler list. The base class drives paging:
 * it asks loadDataList for a page number, which fetches that page from ReservationApi, and it
 * binds the items through the adapter returned by getAdapter. Each row shows the order id,
 * members, harness count, session date with its half-day, and creation time. A paid section
 * appears only when the ticket has a fee, and the reservation state then picks the color scheme.
 */
package com.zennolor.upstart.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseRecyclerMoreActivity;
import com.zennolor.upstart.utils.TimeHelper;

import java.util.List;

public class MyTicketActivity extends BaseRecyclerMoreActivity<Reservation>{

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MyTicketActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_recycle);

        setupActionBar();

        initView();
    }

    @Override
    public List<Reservation> loadDataList(int targetPage) throws ApiException {
        // Each call returns one page of reservations for the page number the base class asks for.
        return ReservationApi.getInstance(context).listReservations(targetPage);
    }

    @Override
    protected void onLoadFinish() {
        // The empty view is set before the base class finishes loading, so an empty result shows
        // the ticket placeholder layout.
        adapter.setEmptyView(LayoutInflater.from(context).inflate(R.layout.layout_ticket_empty, recyclerView, false));
        super.onLoadFinish();
    }

    @Override
    public BaseQuickAdapter<Reservation> getAdapter() {
        return new TicketAdapter();
    }

    private class TicketAdapter extends BaseQuickAdapter<Reservation> {

        /**
         * Each row inflates row_ticket; no starting data is passed in.
         */
        TicketAdapter() {
            super(R.layout.row_ticket, null);
        }

        @Override
        protected void convert(BaseViewHolder helper, Reservation item) {
            boolean isActive;
            String name = "";
            // Member nicknames are joined with a space after each one; for example members A and B
            // give "A B ".
            for (int i = 0; i < item.members.size(); i++) {
                name = name + item.members.get(i).nickname + " ";
            }
            String time = null;
            // Maps the half-day code to a suffix after the date, so "Pm" appends 下午; any other
            // code leaves time null.
            switch (item.reservationTime) {
                case "Am":
                    time = item.reservationDate + " 上午";
                    break;
                case "Pm":
                    time = item.reservationDate + " 下午";
                    break;
            }
            LinearLayout llActive = helper.getView(R.id.ll_active);
            // A positive fee shows the paid section with the count and per-person price, so a
            // count of 3 gives "3(" + price + "/人)". Otherwise the section is hidden and isActive
            // tells fillColor not to grey its fields.
            if (item.ticketFee > 0) {
                llActive.setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_person_number, item.ticketCount + "(" + Reservation.formatPrice(item.ticketFee) + "/人)");
                isActive = true;
            } else {
                llActive.setVisibility(View.GONE);
                isActive = false;
            }
            helper
                    .setText(R.id.tv_order_id, "编号：" + item.reservationId)
                    .setText(R.id.tv_total_fee, Reservation.formatPrice(item.totalFee))
                    .setText(R.id.tv_user, name)
                    .setText(R.id.tv_protect, item.harnessCount + "套")
                    .setText(R.id.tv_schedule_time, time)
                    .setText(R.id.tv_time, "下单时间：" +TimeHelper.parseISODateTime(item.createTime))
            ;
            // Only NotUse and Used restyle the row.
            switch (item.reservationState) {
                case "NotUse":
                    fillColor(helper, ContextCompat.getColor(context, R.color.text_secondary), false, isActive);
                    break;
                case "Used":
                    fillColor(helper, ContextCompat.getColor(context, R.color.grey_200), true, isActive);
                    break;
            }
        }

        /**
         * The labels are always recolored. Used tickets grey the value fields (the person-number
         * fields only when the paid section is shown) and get the disabled top background; unused
         * ones, on a reused row, get the normal colors and no background back.
         */
        private void fillColor(BaseViewHolder helper, int color, boolean isUsed, boolean isActiveDay) {
            helper.setTextColor(R.id.tv_order_id, color)
                    .setTextColor(R.id.tv_order_person, color)
                    .setTextColor(R.id.tv_order_harness, color)
                    .setTextColor(R.id.tv_appoint_time, color)
                    .setTextColor(R.id.tv_time, color);

            LinearLayout topBg = helper.getView(R.id.ll_top);

            if (isUsed) {
                helper.setTextColor(R.id.tv_total_fee, color)
                        .setTextColor(R.id.tv_user, color)
                        .setTextColor(R.id.tv_protect, color)
                        .setTextColor(R.id.tv_schedule_time, color);
                topBg.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_ticket_top_disable));

                if (isActiveDay) {
                    helper.setTextColor(R.id.tv_person_number, color)
                            .setTextColor(R.id.tv_person_number_title, color);
                }
            } else {
                // Resets every field a used row could have greyed, because recycled views keep
                // their earlier colors; the person-number title takes the passed secondary color,
                // not the primary one.
                int primary = ContextCompat.getColor(context, R.color.text_primary);
                helper.setTextColor(R.id.tv_total_fee, ContextCompat.getColor(context, R.color.red_default))
                        .setTextColor(R.id.tv_user, primary)
                        .setTextColor(R.id.tv_protect, primary)
                        .setTextColor(R.id.tv_schedule_time, primary)
                        .setTextColor(R.id.tv_person_number, primary)
                        .setTextColor(R.id.tv_person_number_title, color);
                topBg.setBackground(null);
            }
        }
    }
}
