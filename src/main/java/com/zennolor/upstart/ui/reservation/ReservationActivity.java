/*
 * Lets a member choose which family members ride and which take a harness, pick a date and
 * half-day, and submit a reservation that then opens PayActivity. onCreate calls checkCardValid
 * first because it assigns familyMembers, which initView and initContainer iterate. Fees are
 * shared state: checkAllChecked rebuilds totalFee from each member's isChecked and
 * isHarnessChecked flags. personNumber times ticketFee adds a ticket charge, and each change
 * redraws tv_total_fee as totalFee + personNumber * ticketFee. After a date is picked, the server
 * says whether that day needs a ticket. If it does, a dialog turns on the ticket row; if not,
 * ticketFee goes back to 0.
 */
package com.zennolor.upstart.ui.reservation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolor.upstart.R;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.model.Ticket;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.net.api.ApiAsyncTask;
import com.zennolor.upstart.net.api.ApiException;
import com.zennolor.upstart.ui.base.BaseActivity;
import com.zennolor.upstart.utils.DateTimePickerHelper;
import com.zennolor.upstart.utils.TimeHelper;
import com.zennolor.upstart.utils.ToastHelper;

import java.util.List;
import java.util.Locale;

public class ReservationActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvTime;
    private LinearLayout llContainer;
    private LayoutInflater inflater;
    private TextView tvCheckAll;
    /**
     * Sum of rider and harness fees only, in the units Reservation.formatPrice takes. The ticket
     * charge is added separately wherever the total is drawn.
     */
    private int totalFee = 0;
    private List<FamilyMember> familyMembers;
    /**
     * True only when every member has both the rider and harness flags set. tv_check_all rebuilds
     * the list with the opposite value.
     */
    private boolean isAllChecked = true;
    private String date;
    private String time;
    /**
     * Number of tickets sent to create. changeState keeps it equal to checkedNumber, and the
     * reduce and increase buttons move it by one.
     */
    private int personNumber = 0;
    private LinearLayout llActive;
    private ImageView imgReduce;
    private ImageView imgIncrease;
    private TextView tvPersonNumber;
    /**
     * Per-person ticket price. It stays 0 when the chosen day needs no ticket, so the ticket term
     * of the total vanishes.
     */
    private int ticketFee = 0;
    /**
     * Count of checked riders. The rider listeners change it by one per change, and initContainer
     * resets it.
     */
    private int checkedNumber = 0;
    private TextView tvTotalFee;

    public static void launch(Context context) {
        context.startActivity(new Intent(context, ReservationActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);
        setupActionBar();

        // Must run before initView because it assigns familyMembers. When the membership is
        // invalid the blocking dialog is shown, but initView still runs underneath it.
        checkCardValid();

        initView();
    }

    private void initView() {
        tvCheckAll = (TextView) findViewById(R.id.tv_check_all);
        tvCheckAll.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.tv_time);
        findViewById(R.id.row_time).setOnClickListener(this);
        tvTotalFee = (TextView) findViewById(R.id.tv_total_fee);
        findViewById(R.id.btn_create).setOnClickListener(this);

        inflater = LayoutInflater.from(context);
        llContainer = (LinearLayout) findViewById(R.id.ll_container);

        llActive = (LinearLayout) findViewById(R.id.ll_active);
        imgReduce = (ImageView) findViewById(R.id.img_reduce);
        imgReduce.setOnClickListener(this);
        imgIncrease = (ImageView) findViewById(R.id.img_increase);
        imgIncrease.setOnClickListener(this);
        tvPersonNumber = (TextView) findViewById(R.id.tv_person_number);

        initContainer(true);
        checkedNumber = familyMembers.size();
    }

    /**
     * The dialog cannot be dismissed from outside. Accepting applies the ticket fee. "返回" finishes
     * the whole activity, so declining the ticket abandons the booking.
     */
    private void showActiveDialog(String ticketDesc, final int ticketFee) {
        new MaterialDialog.Builder(context)
                .title("温馨提示")
                .content(ticketDesc)
                .positiveText("确定")
                .negativeText("返回")
                .negativeColor(ContextCompat.getColor(context, R.color.red_default))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        doActive(ticketFee);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * The parameter shadows the field, so the total uses the new fee before the field is updated.
     * Example: two riders and one harness make totalFee 12000; with a ticketFee of 3000 the total
     * shows 12000 + 2 * 3000 = 18000.
     */
    private void doActive(int ticketFee) {
        llActive.setVisibility(View.VISIBLE);
        personNumber = checkedNumber;
        tvPersonNumber.setText(String.valueOf(personNumber));
        imgReduce.setImageResource(R.drawable.ic_reservation_reduce);
        imgReduce.setClickable(false);

        tvTotalFee.setText(Reservation.formatPrice(totalFee + personNumber * ticketFee));
        this.ticketFee = ticketFee;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_check_all:
                initContainer(!isAllChecked);
                break;
            case R.id.row_time:
                pickDateAPM();
                break;
            case R.id.img_reduce:
                doReduceOrIncrease(R.id.img_reduce);
                break;
            case R.id.img_increase:
                doReduceOrIncrease(R.id.img_increase);
                break;
            case R.id.btn_create:
                doCreateOrder();
                break;
        }
    }

    /**
     * The ticket count only moves by one step. Reduce works only from familyMembers.size() down to
     * size - 1. Increase works from size - 1 back up to size, or from 0 to 1.
     */
    private void doReduceOrIncrease(int id) {
        switch (id) {
            case R.id.img_reduce:
                // Example with three members: from 3 a reduce gives 2, and a second reduce does
                // nothing because 2 is not 3.
                if (personNumber == familyMembers.size()) {
                    personNumber--;
                    tvPersonNumber.setText(String.valueOf(personNumber));
                    imgReduce.setImageResource(R.drawable.ic_reservation_reduce);
                    imgIncrease.setImageResource(R.drawable.ic_reservation_increase_dark);

                    tvTotalFee.setText(Reservation.formatPrice(totalFee + personNumber * ticketFee));
                }
                break;
            case R.id.img_increase:
                // The personNumber != 0 guard leaves the zero case to the next block. When a
                // single member is at 0, only that block fires and one click adds exactly one.
                if (personNumber == familyMembers.size() - 1 && personNumber != 0) {
                    imgIncrease.setImageResource(R.drawable.ic_reservation_increase);
                    imgReduce.setImageResource(R.drawable.ic_reservation_reduce_dark);
                    personNumber++;
                    imgReduce.setClickable(true);
                }
                if (personNumber == 0) {
                    imgIncrease.setImageResource(R.drawable.ic_reservation_increase_dark);
                    imgReduce.setImageResource(R.drawable.ic_reservation_reduce);
                    personNumber++;
                    imgReduce.setClickable(true);
                }

                // Runs on every increase click, even when neither condition matched, so the count
                // and total are redrawn either way.
                tvTotalFee.setText(Reservation.formatPrice(totalFee + personNumber * ticketFee));

                tvPersonNumber.setText(String.valueOf(personNumber));

                break;
        }
    }

    private void pickDateAPM() {
        DateTimePickerHelper.pickDate(getFragmentManager(), new DateTimePickerHelper.DatePickerListener() {
            @Override
            public void onPick(final String date) {
                CharSequence[] items;
                // Morning is offered only when TimeHelper.canPickAm accepts the date; otherwise 下午
                // is the only choice.
                if (TimeHelper.canPickAm(date)) {
                    items = new CharSequence[]{"上午", "下午"};
                } else {
                    items = new CharSequence[]{"下午"};
                }

                new MaterialDialog.Builder(context)
                        .title("选择上下午")
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                tvTime.setText(String.format(Locale.ENGLISH, "%1$s %2$s", date, text));
                                ReservationActivity.this.date = date;
                                // Stores the codes "Am" and "Pm", which PayActivity maps back to
                                // 上午 and 下午.
                                ReservationActivity.this.time = text.equals("上午") ? "Am" : "Pm";
                                attemptIsActiveDay();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The background call reads the date field as it is when the task runs. On error only date is
     * cleared, and time stays set, but doCreateOrder rejects an empty date, so the user still has
     * to pick again.
     */
    private void attemptIsActiveDay() {
        setTask(new ApiAsyncTask<Ticket>(context, "日期选择中") {
            @Override
            protected Ticket doInBackground() throws ApiException {
                return ReservationApi.getInstance(ReservationActivity.this.context).isActiveDay(date);
            }

            @Override
            protected void onPostExecute(Ticket ticket) {
                super.onPostExecute(ticket);

                // A failed lookup clears the picked time, so it must be picked again. A null ticket,
                // or one with needTicket false, hides the ticket row and drops its fee.
                if (isError()) {
                    ToastHelper.makeText(context, message);
                    ReservationActivity.this.date = null;
                    tvTime.setText(null);
                } else if (ticket != null && ticket.needTicket) {
                    showActiveDialog(ticket.ticketDesc, ticket.ticketFee);
                } else {
                    llActive.setVisibility(View.GONE);
                    ticketFee = 0;
                    tvTotalFee.setText(Reservation.formatPrice(totalFee));
                }
            }
        }.execute());
    }

    private void doCreateOrder() {
        // Checking a harness forces its rider on, and unchecking a rider clears the harness. So
        // totalFee is 0 only when no rider is checked.
        if (totalFee == 0) {
            ToastHelper.makeText(context, "您最少需要选择一个人预约骑马。");
        } else if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            ToastHelper.makeText(context, "请先选择预约骑马的时间");
        } else {
            setTask(new ApiAsyncTask<Reservation>(context, "正在提交预约…") {
                @Override
                protected Reservation doInBackground() throws ApiException {
                    // Sends the whole familyMembers list, with its flags, together with the date,
                    // the time code and personNumber. The returned reservation is what PayActivity
                    // displays.
                    return ReservationApi.getInstance(ReservationActivity.this.context)
                            .create(familyMembers, date, time, personNumber);
                }

                @Override
                protected void onPostExecute(Reservation result) {
                    super.onPostExecute(result);

                    if (isError()) {
                        ToastHelper.makeText(ReservationActivity.this.context, message);
                    } else {
                        PayActivity.launch(ReservationActivity.this.context, result);

                        finish();
                    }
                }
            }.execute());
        }
    }


    /**
     * familyMembers is assigned before the validity check, so it is set even for an invalid card.
     * The dialog's only button finishes the activity.
     */
    private void checkCardValid() {
        UserProfile userProfile = UserProfile.read(context);
        familyMembers = userProfile.familyMembers;
        if (!userProfile.isMemberValid()) {
            new MaterialDialog.Builder(context)
                    .title("提示")
                    .content("您还没有认证，或者您的会员卡不在有效期内不能预约骑马，请先查看确认！")
                    .positiveText("返回")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }

    /**
     * The parameter shadows the field. checkedNumber is set before changeState, so the count and
     * personNumber match the new state. The rows are then rebuilt from the model flags. Example:
     * from all checked, this is called with false, which clears every flag, makes checkedNumber 0,
     * and leads checkAllChecked to compute a totalFee of 0. ticketFee is not touched.
     */
    private void initContainer(boolean isAllChecked) {
        if (isAllChecked) {
            checkedNumber = familyMembers.size();
        } else {
            checkedNumber = 0;
        }
        changeState();
        llContainer.removeAllViews();
        for (FamilyMember familyMember : familyMembers) {
            // The flags are set on the model before the row is built, so initItem starts each
            // checkbox in that state.
            familyMember.isChecked = isAllChecked;
            familyMember.isHarnessChecked = isAllChecked;
            initItem(familyMember);
        }
        checkAllChecked();
    }

    /**
     * Both setChecked calls happen before the listeners are attached, so building a row fires no
     * listener and changes no count. The fixed fees 5000 and 2000 match those summed in
     * checkAllChecked.
     */
    private void initItem(final FamilyMember familyMember) {
        View itemView = inflater.inflate(R.layout.row_schedule, llContainer, false);
        final CheckBox checkBoxUser = (CheckBox) itemView.findViewById(R.id.checkbox_user);
        checkBoxUser.setChecked(familyMember.isChecked);
        checkBoxUser.setText(familyMember.nickname);
        final CheckBox checkBoxHarness = (CheckBox) itemView.findViewById(R.id.checkbox_harness);
        checkBoxHarness.setChecked(familyMember.isHarnessChecked);
        final TextView tvUserFee = (TextView) itemView.findViewById(R.id.tv_user_fee);
        final TextView tvProtectFee = (TextView) itemView.findViewById(R.id.tv_protect_fee);

        checkBoxUser.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking a rider also unchecks the harness. That nested call runs the harness
                // listener first, while familyMember.isChecked is still the old value.
                // checkAllChecked below then recomputes from the updated flags.
                if (!isChecked) {
                    checkBoxHarness.setChecked(false);
                }
                familyMember.isChecked = isChecked;
                checkAllChecked();

                tvUserFee.setTextColor(ContextCompat.getColor(context, isChecked ?
                        R.color.red_default : R.color.text_secondary));

                // Updates checkedNumber and personNumber after checkAllChecked has already drawn a
                // total with the old personNumber.
                judgeReduceOrIncrease(isChecked);

                // Redraws the total with the updated personNumber, replacing the value
                // checkAllChecked drew moments before.
                tvTotalFee.setText(Reservation.formatPrice(totalFee + personNumber * ticketFee));
            }
        });
        checkBoxHarness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking a harness forces its rider on, which runs the rider listener and counts
                // that rider. If the rider is already checked, CompoundButton does not call the
                // listener again, so the count is not doubled.
                if (isChecked) {
                    checkBoxUser.setChecked(true);
                }
                familyMember.isHarnessChecked = isChecked;
                checkAllChecked();

                tvProtectFee.setTextColor(ContextCompat.getColor(context, isChecked ?
                        R.color.red_default : R.color.text_secondary));
            }
        });
        tvUserFee.setText(Reservation.formatPrice(5000));
        tvProtectFee.setText(Reservation.formatPrice(2000));

        llContainer.addView(itemView);
    }

    /**
     * Assumes it runs once per real rider state change, so checkedNumber stays between 0 and
     * familyMembers.size().
     */
    private void judgeReduceOrIncrease(boolean isChecked) {
        if (!isChecked) {
            checkedNumber--;
        } else {
            checkedNumber++;
        }
        changeState();
    }

    private void changeState() {


        // Any rider change resets personNumber to the checked count, which undoes an earlier
        // manual reduce.
        personNumber = checkedNumber;
        tvPersonNumber.setText(String.valueOf(personNumber));

        // When every member rides, reduce is made unclickable and the increase icon is the plain
        // one. Otherwise reduce is clickable and increase shows the dark icon.
        if (checkedNumber == familyMembers.size()) {
            imgReduce.setClickable(false);
            imgReduce.setImageResource(R.drawable.ic_reservation_reduce);
            imgIncrease.setImageResource(R.drawable.ic_reservation_increase);
        } else {
            imgReduce.setClickable(true);
            imgReduce.setImageResource(R.drawable.ic_reservation_reduce);
            imgIncrease.setImageResource(R.drawable.ic_reservation_increase_dark);
        }
    }

    /**
     * Recomputes from scratch on every call instead of adjusting the total. Example: three
     * members, two riders of whom one has a harness, give 5000 + 5000 + 2000 = 12000, and
     * isAllChecked is false. A missing harness on its own is enough to clear isAllChecked.
     */
    private void checkAllChecked() {
        isAllChecked = true;
        totalFee = 0;

        for (FamilyMember familyMember : familyMembers) {
            if (familyMember.isChecked) {
                totalFee += 5000;
            } else {
                isAllChecked = false;
            }

            if (familyMember.isHarnessChecked) {
                totalFee += 2000;
            } else {
                isAllChecked = false;
            }
        }

        // Uses the personNumber and ticketFee current at the time of the call. The rider listener
        // redraws this total after updating personNumber.
        tvTotalFee.setText(Reservation.formatPrice(totalFee + personNumber * ticketFee));
        tvCheckAll.setCompoundDrawablesWithIntrinsicBounds(isAllChecked ?
                R.drawable.ic_checked : R.drawable.ic_uncheck, 0, 0, 0);
    }
}
