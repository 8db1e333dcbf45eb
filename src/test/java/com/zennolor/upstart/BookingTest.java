/*
 * Drives the booking flow on a logged-in account. It covers ReservationActivity's rider, harness
 * and ticket controls and their totals, the date and half-day picker, and creating a reservation,
 * which opens PayActivity. It also covers paying through a simulated WeChat reply and cancelling.
 * The asserted totals imply 7000 fen for a rider with harness and 3000 fen per weekend ticket,
 * with two riders in the profile. Which days are chosen depends on the current clock.
 */
package com.zennolor.upstart;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.pay.WXPayEntryActivity;
import com.zennolor.upstart.ui.mine.MyTicketActivity;
import com.zennolor.upstart.ui.reservation.PayActivity;
import com.zennolor.upstart.ui.reservation.ReservationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BookingTest extends AppTestBase {
    @Before
    public void setUp() throws Exception {
        // Each test starts logged in with the shared number, so the profile and its family members
        // are stored before any screen opens.
        login(MOBILE);
    }

    @After
    public void tearDown() {
        // Resets the simulated WeChat install flag that the pay test turns on, so it cannot carry
        // into later tests.
        WXAPIFactory.setWXAppInstalled(false);
    }

    private static String txt(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // The caller must know that a MaterialDialog is the latest dialog, or the cast fails.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void waitDialog(String content) throws Exception {
        // startsWith lets a test match just the opening of longer dialog text.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && dialog().getContentView().getText().toString().startsWith(content));
    }

    private static CheckBox box(Activity a, int row, int id) {
        // Finds a checkbox by id inside one row of ll_container, given the row index.
        return (CheckBox) ((LinearLayout) a.findViewById(R.id.ll_container)).getChildAt(row).findViewById(id);
    }

    private static DatePickerDialog openPicker(Activity a) {
        // Tapping the time row shows the date picker. Idling the looper lets the fragment
        // transaction commit before the picker is looked up.
        a.findViewById(R.id.row_time).performClick();
        shadowOf(a.getMainLooper()).idle();
        return (DatePickerDialog) a.getFragmentManager().findFragmentByTag("");
    }

    /** Taps the day and OK in the picker; returns the half-day dialog. */
    private static MaterialDialog pick(DatePickerDialog picker, LocalDate day) {
        // Picker months are 0-based, hence getMonthValue() - 1; a day in March is passed as month
        // 2.
        picker.onDayOfMonthSelected(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        // Idling lets the screen react to OK and show the half-day list, which dialog() then
        // returns.
        shadowOf(picker.getActivity().getMainLooper()).idle();
        return dialog();
    }

    private static void choose(MaterialDialog halfDay, int index) {
        // Clicks the item view at that adapter position, as a user's tap on that half-day would.
        halfDay.getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    private static LocalDate minDay() {
        // The earliest bookable day the tests expect: today before 18:00, otherwise tomorrow. At
        // 17:59 that is today; at 18:00 it is tomorrow.
        return LocalDate.now().plusDays(LocalTime.now().getHour() < 18 ? 0 : 1);
    }

    /** Picks the first weekend day in the window, 下午, and confirms the ticket dialog. */
    private static void pickTicketDay(Activity a) throws Exception {
        LocalDate day = minDay();
        // Steps forward to the first Saturday or Sunday; starting on a Wednesday, it lands on the
        // Saturday three days later.
        while (day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        MaterialDialog halfDay = pick(openPicker(a), day);
        // The last item is the afternoon, which is present even when it is the only half-day
        // offered.
        choose(halfDay, halfDay.getItems().size() - 1);
        // A weekend day brings up a dialog with this title, and the positive button accepts it.
        waitUntil(() -> "温馨提示".equals(dialog().getTitleView().getText().toString()));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void bookTotalsTicketDayAndCreatesTheServersReservation() throws Exception {
        ReservationActivity a = open(ReservationActivity.class);
        // Both riders start checked with harness: 2 × 7000 = 14000 fen.
        assertEquals("¥140.00", txt(a, R.id.tv_total_fee));
        pickTicketDay(a);
        // The weekend adds two tickets: 14000 + 2 × 3000 = 20000 fen.
        assertEquals("¥200.00", txt(a, R.id.tv_total_fee));

        a.findViewById(R.id.btn_create).performClick();
        // Creating the booking calls the server in the background, so the test waits for a queued
        // activity start. peek leaves that start for started() to take.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = started(a);
        assertEquals(PayActivity.class.getName(), next.getComponent().getClassName());
        Reservation r = next.getParcelableExtra("reservation");
        assertEquals(20000, r.totalFee);
        // The parcelled id must match the first entry on page 1 of the server's list, so
        // PayActivity received the reservation the server created.
        assertEquals(ReservationApi.getInstance(app).listReservations(1).get(0).reservationId, r.reservationId);
        // The booking screen closes once it hands off to payment.
        assertTrue(a.isFinishing());
    }

    private PayActivity payPage() throws Exception {
        // Uses the stored profile's family list and marks its first member as the only rider.
        List<FamilyMember> riders = UserProfile.read(app).familyMembers;
        riders.get(0).isChecked = true;
        // Creates the reservation directly through the API for tomorrow afternoon, then opens
        // PayActivity with it as its extra.
        Reservation r = ReservationApi.getInstance(app).create(riders, LocalDate.now().plusDays(1).toString(), "Pm", 0);
        return Robolectric.buildActivity(PayActivity.class,
                new Intent(app, PayActivity.class).putExtra("reservation", r)).setup().get();
    }

    @Test
    public void payFailsWithoutWeChatThenQueriesUntilTheServerHasThePayment() throws Exception {
        PayActivity pay = payPage();
        pay.findViewById(R.id.btn_pay).performClick();
        // With WeChat reported as not installed, paying stops at this dialog.
        waitDialog("未安装微信或微信版本过低！");

        // From here the SDK reports WeChat as installed for the rest of the test.
        WXAPIFactory.setWXAppInstalled(true);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Simulates WeChat returning error code 0 to WXPayEntryActivity. The server has no payment
        // yet, so the paying screen shows the delay dialog.
        Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(app, WXPayEntryActivity.class)
                .putExtra(BaseResp.EXTRA_ERR_CODE, 0)).create();
        waitDialog("因为系统延迟");

        // Records the payment on the backend, so the query that follows confirming the delay
        // dialog finds it.
        server.markPaid(((Reservation) pay.getIntent().getParcelableExtra("reservation")).reservationId);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitDialog("恭喜您已支付成功！");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // On success the tickets screen starts, a toast confirms the payment, and the pay screen
        // closes.
        assertEquals(MyTicketActivity.class.getName(), started(pay).getComponent().getClassName());
        assertEquals("已成功支付预约订单！", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isFinishing());
    }

    @Test
    public void cancelConfirmedRemovesTheBooking() throws Exception {
        PayActivity pay = payPage();
        pay.findViewById(R.id.btn_cancel).performClick();
        // Confirming the cancel dialog must delete the booking on the server and close the screen,
        // which leaves the list empty.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(pay::isFinishing);
        assertTrue(ReservationApi.getInstance(app).listReservations(1).isEmpty());
    }

    @Test
    public void datePickerReturnsTheDayAndOffersTheAllowedHalfDays() throws Exception {
        ReservationActivity a = open(ReservationActivity.class);
        DatePickerDialog picker = openPicker(a);
        LocalDate min = minDay();
        Calendar minDate = picker.getMinDate();
        // Calendar months are 0-based, hence + 1 when comparing with LocalDate.
        assertEquals(min, LocalDate.of(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH) + 1,
                minDate.get(Calendar.DAY_OF_MONTH)));
        // Only the afternoon is offered when the earliest day is today and it is noon or later. At
        // 13:00 that gives one item; at 10:00, both.
        boolean onlyPm = min.equals(LocalDate.now()) && LocalTime.now().getHour() >= 12;
        assertEquals(onlyPm ? "下午" : "上午,下午", String.join(",", pick(picker, min).getItems()));
        dialog().dismiss();

        // Two days past the earliest day is never today, so both half-days are offered, and item
        // 0, the morning, is chosen.
        LocalDate later = min.plusDays(2);
        MaterialDialog halfDay = pick(openPicker(a), later);
        assertEquals(2, halfDay.getItems().size());
        choose(halfDay, 0);
        // The chosen slot is shown as the ISO date, a space and the half-day label.
        assertEquals(later + " 上午", txt(a, R.id.tv_time));
        // Waits until no dialog showing the in-progress text is left, so the test ends with
        // nothing pending.
        waitUntil(() -> !dialog().isShowing() || !"日期选择中".equals(dialog().getContentView().getText().toString()));
    }

    @Test
    public void togglesAndTicketCountStepsChangeTheTotal() throws Exception {
        ReservationActivity a = open(ReservationActivity.class);
        // The check-all label shows ic_checked only while every rider and harness box is on, and
        // ic_uncheck otherwise.
        TextView all = (TextView) a.findViewById(R.id.tv_check_all);
        // Unchecking rider 1 also unchecks its harness, which leaves only rider 0 at 7000 fen.
        box(a, 1, R.id.checkbox_user).performClick();
        assertFalse(box(a, 1, R.id.checkbox_harness).isChecked());
        assertEquals("¥70.00", txt(a, R.id.tv_total_fee));
        assertEquals(R.drawable.ic_uncheck, shadowOf(all.getCompoundDrawables()[0]).getCreatedFromResId());
        // Checking a harness checks its rider too, restoring 14000 fen.
        box(a, 1, R.id.checkbox_harness).performClick();
        assertTrue(box(a, 1, R.id.checkbox_user).isChecked());
        assertEquals("¥140.00", txt(a, R.id.tv_total_fee));
        assertEquals(R.drawable.ic_checked, shadowOf(all.getCompoundDrawables()[0]).getCreatedFromResId());
        // Pressing check-all while all boxes are on turns every box off; pressing it again turns
        // them all on.
        all.performClick();
        assertFalse(box(a, 0, R.id.checkbox_user).isChecked() || box(a, 1, R.id.checkbox_harness).isChecked());
        assertEquals("¥0.00", txt(a, R.id.tv_total_fee));
        assertEquals(R.drawable.ic_uncheck, shadowOf(all.getCompoundDrawables()[0]).getCreatedFromResId());
        all.performClick();
        assertTrue(box(a, 0, R.id.checkbox_user).isChecked() && box(a, 1, R.id.checkbox_harness).isChecked());

        pickTicketDay(a);
        // With two riders and two tickets, the reduce button starts unclickable.
        assertFalse(a.findViewById(R.id.img_reduce).isClickable());
        // Dropping rider 1 drops the count to one ticket: 7000 + 3000 = 10000 fen.
        box(a, 1, R.id.checkbox_user).performClick();
        // count, total after: rider off, increase, reduce, reduce, increase (rider 0 with harness: 7000)
        int[] steps = {0, R.id.img_increase, R.id.img_reduce, R.id.img_reduce, R.id.img_increase};
        String[] totals = {"1¥100.00", "2¥130.00", "1¥100.00", "1¥100.00", "2¥130.00"};
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] != 0) {
                assertTrue(a.findViewById(steps[i]).isClickable());
                a.findViewById(steps[i]).performClick();
            }
            // The second reduce at count 1 leaves both the count and the total unchanged.
            assertEquals(totals[i], txt(a, R.id.tv_person_number) + txt(a, R.id.tv_total_fee));
        }

        // A weekday picked next needs no ticket: the ticket line and its charge go.
        LocalDate weekday = minDay();
        while (weekday.getDayOfWeek() == DayOfWeek.SATURDAY || weekday.getDayOfWeek() == DayOfWeek.SUNDAY) {
            weekday = weekday.plusDays(1);
        }
        MaterialDialog halfDay = pick(openPicker(a), weekday);
        choose(halfDay, halfDay.getItems().size() - 1);
        // The test waits for the ticket section ll_active to be hidden after the pick before it
        // reads the total.
        waitUntil(() -> a.findViewById(R.id.ll_active).getVisibility() == View.GONE);
        // With no ticket left, only rider 0 with harness counts: 7000 fen.
        assertEquals("¥70.00", txt(a, R.id.tv_total_fee));
    }
}
