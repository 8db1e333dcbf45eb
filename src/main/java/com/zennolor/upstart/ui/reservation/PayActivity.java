/*
 * Shows a reservation that has already been created, read from the launching intent's
 * "reservation" extra, and lets the user pay for it or cancel it. onCreate loads the extra through
 * onNewIntent before initView, because initView reads the reservation field to fill the detail
 * rows, one row per member and the optional ticket row. Pay runs a background task that gets a
 * payment parameter from ReservationApi and hands it to WXPayHandler. Its PayResultJumper
 * callbacks either open the ticket list or close the screen. Back, the home button and the cancel
 * button all open one confirmation dialog, which can cancel the reservation on the server.
 */
package com.zennolor.upstart.ui.reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.model.ReservationMember;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.pay.PayResultJumper;
import com.zennolor.upstart.pay.WXPayHandler;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.ui.mine.MyTicketActivity;
import com.zennolor.upstart.utils.TimeHelper;
import com.zennolor.upstart.utils.ToastHelper;

import java.util.Locale;

public class PayActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvPrice;

    /**
     * The reservation travels as an intent extra under the key "reservation", the same key
     * onNewIntent reads back with getParcelableExtra.
     */
    public static void launch(Context context, Reservation reservation) {
        context.startActivity(new Intent(context, PayActivity.class).putExtra("reservation", reservation));
    }

    private Reservation reservation;
    private LinearLayout llActive;
    private TextView tvPersonNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // Called by hand so the reservation field is set before initView dereferences it. Without
        // this call, initView would throw a NullPointerException. A later onNewIntent only
        // replaces the field and does not rebuild the views already shown.
        onNewIntent(getIntent());

        setupActionBar();

        initView();
    }

    private void initView() {
        TextView tvTotalFee = (TextView) findViewById(R.id.tv_total_fee);
        tvTotalFee.setText(Reservation.formatPrice(reservation.totalFee));

        // Only the code "Am" maps to 上午 and anything else shows 下午. equals is called on the field,
        // so a null reservationTime throws here.
        initItem(R.id.row_reservation_time, "预约时间", String.format(Locale.ENGLISH, "%1$s %2$s",
                reservation.reservationDate, reservation.reservationTime.equals("Am") ? "上午" : "下午"));

        initItem(R.id.row_create_time, "下单时间", TimeHelper.parseISODateTime(reservation.createTime));

        initItem(R.id.row_reservation_id, "编号", reservation.reservationId);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout llContainer = (LinearLayout) findViewById(R.id.ll_container);
        // Each member becomes one read-only row appended to ll_container, in list order.
        for (ReservationMember member : reservation.members) {
            initMemberItem(member, llContainer, inflater);
        }
        findViewById(R.id.btn_pay).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        llActive = (LinearLayout) findViewById(R.id.ll_active);
        tvPersonNumber = (TextView) findViewById(R.id.tv_person_number);
        tvPrice = (TextView) findViewById(R.id.tv_price);

        // The ticket row is filled and made visible only when a positive ticket fee was charged. A
        // fee of 0 leaves it as the layout defines it.
        if (reservation.ticketFee > 0) {
            doActive();
        }
    }

    private void doActive() {
        llActive.setVisibility(View.VISIBLE);
        // Uses the default locale. For example, ticketCount 3 gives "入园人数X3".
        tvPersonNumber.setText(String.format("入园人数X%1$s", reservation.ticketCount));
        tvPrice.setText(Reservation.formatPrice(reservation.ticketFee));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            reservation = intent.getParcelableExtra("reservation");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pay:
                doPay();
                break;
            case R.id.btn_cancel:
                onBackPressed();
                break;
        }
    }

    /**
     * The task is registered through setTask. The payment string returned by createPayment is
     * passed unchanged, with the reservation id, to WXPayHandler.
     */
    private void doPay() {
        // 创建 AsyncTask 去创建支付。
        setTask(new ApiAsyncTask<String>(context) {
            @Override
            protected String doInBackground() throws ApiException {
                return ReservationApi.getInstance(PayActivity.this.context).createPayment(reservation.reservationId);
            }

            @Override
            protected void onPostExecute(String payParam) {
                super.onPostExecute(payParam);

                // 进入微信支付。不处理错误。
                if (!isError()) {
                    // Both outcomes end this activity. Success opens the ticket list, shows a
                    // success toast and finishes. failureReturn shows a cancelled toast and
                    // finishes.
                    new WXPayHandler(PayActivity.this.context, reservation.reservationId, payParam, new PayResultJumper() {
                        @Override
                        public void successJump() {
                            MyTicketActivity.launch(PayActivity.this.context);

                            ToastHelper.makeText(PayActivity.this.context, "已成功支付预约订单！");

                            finish();
                        }

                        @Override
                        public void failureReturn() {
                            ToastHelper.makeText(PayActivity.this.context, "已取消预约订单！");

                            finish();
                        }
                    });
                }
            }
        }.execute());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The action-bar home button is routed through onBackPressed, so it gets the same cancel
        // confirmation instead of simply closing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * super is never called, so back never closes the screen directly. The dialog cannot be
     * dismissed from outside. "取消订单" cancels on the server, and "返回" only closes the dialog and
     * keeps the user here.
     */
    @Override
    public void onBackPressed() {
        new MaterialDialog.Builder(context)
                .title("提示")
                .content("您确定要取消订单吗？")
                .positiveText("取消订单")
                .positiveColorRes(R.color.red_default)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cancelReservation();
                    }
                })
                .negativeText("返回")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * The screen closes only after the server confirms the cancel. On error the task's message is
     * shown as a toast and the user stays on this page.
     */
    private void cancelReservation() {

        setTask(new ApiAsyncTask<Void>() {
            @Override
            protected Void doInBackground() throws ApiException {
                ReservationApi.getInstance(PayActivity.this.context).cancel(reservation.reservationId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (isError()) {
                    ToastHelper.makeText(PayActivity.this.context, message);
                } else {
                    ToastHelper.makeText(PayActivity.this.context, "取消成功！");
                    finish();
                }
            }
        }.execute());
    }

    /**
     * Fills one detail row by its view id. The icon and arrow are hidden, and the label and value
     * are set. The row must contain img_icon, img_arrow, tv_name and tv_content, otherwise
     * findViewById returns null and this throws.
     */
    private void initItem(int rowId, String head, String content) {
        View rowView = findViewById(rowId);
        rowView.findViewById(R.id.img_icon).setVisibility(View.GONE);
        rowView.findViewById(R.id.img_arrow).setVisibility(View.GONE);
        TextView tvName = (TextView) rowView.findViewById(R.id.tv_name);
        TextView tvContent = (TextView) rowView.findViewById(R.id.tv_content);
        tvName.setText(head);
        tvContent.setText(content);
    }

    /**
     * Builds a display-only member row with the same row_schedule layout the booking screen uses.
     * Both checkboxes are disabled and their button drawables made transparent, so only their text
     * and state remain. Fees are the fixed 5000 per rider and 2000 per harness, not read from the
     * member. A member without a harness shows "无" in the secondary colour.
     */
    private void initMemberItem(ReservationMember reservationMember, LinearLayout container,
                                LayoutInflater inflater) {
        View itemView = inflater.inflate(R.layout.row_schedule, container, false);
        CheckBox checkBoxUser = (CheckBox) itemView.findViewById(R.id.checkbox_user);
        checkBoxUser.setText(reservationMember.nickname);
        checkBoxUser.setChecked(true);
        checkBoxUser.setEnabled(false);
        checkBoxUser.setButtonDrawable(android.R.color.transparent);
        CheckBox checkBoxHarness = (CheckBox) itemView.findViewById(R.id.checkbox_harness);
        checkBoxHarness.setChecked(reservationMember.hasHarness);
        checkBoxHarness.setEnabled(false);
        checkBoxHarness.setButtonDrawable(android.R.color.transparent);
        TextView tvUserFee = (TextView) itemView.findViewById(R.id.tv_user_fee);
        TextView tvProtectFee = (TextView) itemView.findViewById(R.id.tv_protect_fee);
        tvUserFee.setText(Reservation.formatPrice(5000));
        tvProtectFee.setText(reservationMember.hasHarness ? Reservation.formatPrice(2000) : "无  ");
        tvProtectFee.setTextColor(ContextCompat.getColor(context, reservationMember.hasHarness ?
                R.color.red_default : R.color.text_secondary));

        container.addView(itemView);
    }
}
