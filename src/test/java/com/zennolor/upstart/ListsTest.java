/*
 * Drives the main tabs' lists and the ticket list against the test server under Robolectric, and
 * checks bound rows, paging and the pages a tapped row opens. tab() logs in, switches tab and
 * records the matching fragment in shown, which the paging test later reaches through reflection.
 * row() forces a layout so the holder at a position is bound before its views are read. Activities
 * launched by a click are only captured as intents, so tests build the target from that intent
 * when they need its screen.
 */
package com.zennolor.upstart;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.zennolor.upstart.model.ClubMember;
import com.zennolor.upstart.model.FamilyMember;
import com.zennolor.upstart.model.Reservation;
import com.zennolor.upstart.model.UserProfile;
import com.zennolor.upstart.net.ReservationApi;
import com.zennolor.upstart.ui.club.ClubFragment;
import com.zennolor.upstart.ui.club.ClubHomePageActivity;
import com.zennolor.upstart.ui.course.CourseFragment;
import com.zennolor.upstart.ui.event.EventFragment;
import com.zennolor.upstart.ui.main.MainActivity;
import com.zennolor.upstart.ui.main.WebViewActivity;
import com.zennolor.upstart.ui.mine.MyTicketActivity;
import com.zennolor.upstart.ui.base.BaseFragment;
import com.zennolor.upstart.ui.base.BaseRecyclerMoreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {

    /**
     * Holds the fragment of the tab last opened by tab(). The paging test calls its private loader
     * and reads its fields through reflection, so tab() must run first.
     */
    private Fragment shown;

    /** Logs in, opens the tabs and selects the given tab; the list of its fragment once loaded. */
    private RecyclerView tab(int index, Class<? extends Fragment> type) throws Exception {
        login(MOBILE);
        MainActivity main = open(MainActivity.class);
        ((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(index).performClick();
        // A click on the tab only queues the fragment switch; idling the main looper runs it, so
        // the fragment and its view exist before the search below.
        shadowOf(Looper.getMainLooper()).idle();
        // If several fragments match the type, the last one in the manager's list wins. If none
        // matches, shown keeps its earlier value or stays null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                shown = f;
            }
        }
        RecyclerView list = shown.getView().findViewById(R.id.recycler_view);
        // Rows arrive from an asynchronous load, so the list is returned only once the adapter
        // reports at least one item.
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The row at the position, scrolled into view and bound. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only requests a layout. Measuring and laying out the list at its
        // current size makes it bind the holder, which findViewHolderForAdapterPosition would
        // otherwise return as null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void coursesShowStateAndOpenTheCoursePage() throws Exception {
        RecyclerView list = tab(0, CourseFragment.class);
        // The loop reads rows 0, 2 and 4 of the six items. Only the first, whose detail reads
        // 通过考核, shows its state image.
        assertEquals(6, list.getAdapter().getItemCount());
        String[] details = {"4课时 / 通过考核", "6课时 / 学习中", "8课时 / 待学习"};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i * 2);
            assertEquals(details[i], text(row, R.id.tv_detail));
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_state).getVisibility());
        }
        // Row 2's click only captures an intent. The test builds WebViewActivity from that intent
        // to read its title and the URL its WebView loaded.
        View row = row(list, 2);
        assertEquals("慢步与控缰", text(row, R.id.tv_name));
        row.performClick();
        Intent intent = started((android.app.Activity) list.getContext());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("课程介绍", page.getSupportActionBar().getTitle());
        assertEquals("http://api.example/pages/course-3.html",
                shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
                        .getLastLoadedUrl());
    }

    @Test
    public void rankingLoadsPage2AndOpensTheMemberPage() throws Exception {
        RecyclerView list = tab(1, ClubFragment.class);
        // The first page holds 15 members. Binding row 14, the last one, makes the list fetch page
        // 2, which adds three more for 18.
        assertEquals(15, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("追风", text(first, R.id.tv_club_name));
        assertEquals("已骑58次", text(first, R.id.tv_club_number));
        row(list, 14);
        waitUntil(() -> list.getAdapter().getItemCount() == 18);
        View last = row(list, 17);
        assertEquals("雪花", text(last, R.id.tv_club_name));
        last.performClick();
        ClubHomePageActivity page = Robolectric.buildActivity(ClubHomePageActivity.class,
                started((android.app.Activity) list.getContext())).setup().get();
        // The 18th member's page shows that rank, and a ride count whose hundreds, tens and units
        // images read 0, 0 and 1.
        assertEquals("你的活跃度排名：第18名", text(page.getWindow().getDecorView(), R.id.tv_rank));
        assertDigits(page, 0, 0, 1);
    }

    /**
     * Compares each of the three digit images with the drawable named ic_number plus its digit.
     * getIdentifier gives 0 for an unknown name, so a digit outside 0 to 9 fails the check; digits
     * needs at least three values.
     */
    private static void assertDigits(android.app.Activity page, int... digits) {
        int[] ids = {R.id.img_hundred, R.id.img_decade, R.id.img_unit};
        for (int i = 0; i < 3; i++) {
            int id = page.getResources().getIdentifier("ic_number" + digits[i], "drawable", page.getPackageName());
            assertEquals(id, shadowOf(((ImageView) page.findViewById(ids[i])).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void memberPageSplitsTheRideCountIntoDigits() {
        ClubMember member = new ClubMember();
        member.userId = "u9";
        member.playCount = 257;
        // A count of 257 is split into 2, 5 and 7 across the three images. Without the rank extra,
        // the same intent makes the activity finish during setup.
        Intent intent = new Intent(app, ClubHomePageActivity.class).putExtra("clubMember", member).putExtra("rank", 3);
        assertDigits(Robolectric.buildActivity(ClubHomePageActivity.class, intent).setup().get(), 2, 5, 7);
        intent.removeExtra("rank");
        assertTrue(Robolectric.buildActivity(ClubHomePageActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void eventsOpenTheEventPage() throws Exception {
        RecyclerView list = tab(2, EventFragment.class);
        // Only the started intent is checked here (target class, title and URL extras); the page
        // itself is not built.
        assertEquals(4, list.getAdapter().getItemCount());
        View row = row(list, 1);
        assertEquals("小马驹认养计划", text(row, R.id.tv_event_title));
        row.performClick();
        Intent intent = started((android.app.Activity) list.getContext());
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("活动详情", intent.getStringExtra("title"));
        assertEquals("http://api.example/pages/event-2.html", intent.getStringExtra("url"));
    }

    @Test
    public void pagingReplacesPage1AndKeepsRowsAndPageOnAnEmptyOne() throws Exception {
        RecyclerView list = tab(1, ClubFragment.class);
        // doLoadData, currentPage and task are not public, so reflection opens them. task is
        // declared on BaseFragment; the loader and the page field are on BaseRecyclerMoreFragment.
        Method load = BaseRecyclerMoreFragment.class.getDeclaredMethod("doLoadData", int.class);
        Field page = BaseRecyclerMoreFragment.class.getDeclaredField("currentPage");
        Field task = BaseFragment.class.getDeclaredField("task");
        load.setAccessible(true);
        page.setAccessible(true);
        task.setAccessible(true);
        // page asked, rows after, currentPage after; an empty page (3) keeps rows and currentPage.
        int[][] steps = {{2, 18, 2}, {3, 18, 2}, {1, 15, 1}};
        for (int[] step : steps) {
            load.invoke(shown, step[0]);
            // doLoadData returns before its AsyncTask completes, so each step waits for the task
            // stored in the fragment to be FINISHED before counting rows.
            waitUntil(() -> ((AsyncTask<?, ?, ?>) task.get(shown)).getStatus() == AsyncTask.Status.FINISHED);
            assertEquals(step[1], list.getAdapter().getItemCount());
            assertEquals(step[2], page.get(shown));
        }
    }

    /**
     * With no reservations the adapter still holds one item, the empty view, so this wait also
     * ends for an empty list.
     */
    private RecyclerView tickets() throws Exception {
        RecyclerView list = open(MyTicketActivity.class).findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void myTicketsShowTheEmptyViewThenPagedReservationsWithTicketsOnWeekendsOnly() throws Exception {
        login(MOBILE);
        // Before any booking, row 0 is that empty view, a bare TextView.
        assertEquals("暂无马票", ((TextView) row(tickets(), 0)).getText());
        // Every family member is booked and only the first takes a harness, which row 0 later
        // shows as 1套.
        List<FamilyMember> family = UserProfile.read(app).familyMembers;
        for (FamilyMember member : family) {
            member.isChecked = true;
        }
        family.get(0).isHarnessChecked = true;
        // TemporalAdjusters.next always moves forward to the next Saturday or Monday after today.
        // Both dates therefore lie in the future, even when today is one of those days.
        String saturday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.SATURDAY)).toString();
        String monday = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).toString();
        Reservation last = null;
        // Sixteen bookings are made: even i falls on Monday and odd i on Saturday. i = 0, 3, 6, 9,
        // 12 and 15 are marked used, so the last booking, i = 15, is a used Saturday one.
        for (int i = 0; i < 16; i++) {
            last = ReservationApi.getInstance(app).create(family, i % 2 == 1 ? saturday : monday, "Am", 2);
            if (i % 3 == 0) {
                server.markUsed(last.reservationId);
            }
        }
        RecyclerView list = tickets();
        // Row 0 shows that last booking, so the newest comes first. tv_user lists each member's
        // name followed by a space.
        View row = row(list, 0);
        assertEquals("编号：" + last.reservationId, text(row, R.id.tv_order_id));
        assertEquals("¥180.00", text(row, R.id.tv_total_fee));
        assertEquals("马小跑 马小朵 ", text(row, R.id.tv_user));
        assertEquals("1套", text(row, R.id.tv_protect));
        assertEquals(saturday + " 上午", text(row, R.id.tv_schedule_time));
        assertEquals("2(¥30.00/人)", text(row, R.id.tv_person_number));
        // Fifteen rows make up the first page; the 16th booking arrives only with page 2.
        assertEquals(15, list.getAdapter().getItemCount());
        // Rows are reused while scrolling; a weekday row hides the ticket line of a weekend one,
        // and an unused ticket loses the grey of a used one.
        for (int i = 0; i < 16; i++) {
            int position = i;
            // Row 15 exists only after page 2 loads, which binding row 14 starts, so each step
            // waits for the adapter data to reach that position.
            waitUntil(() -> ((BaseQuickAdapter<?>) list.getAdapter()).getData().size() > position);
            View bound = row(list, i);
            boolean weekend = text(bound, R.id.tv_schedule_time).startsWith(saturday);
            assertEquals(weekend ? View.VISIBLE : View.GONE, bound.findViewById(R.id.ll_active).getVisibility());
            // The used state is read from the bound Reservation, not from the screen. A used row
            // must show the grey name and a background on ll_top; an unused one must show neither.
            boolean used = "Used".equals(((Reservation) ((BaseQuickAdapter<?>) list.getAdapter()).getData().get(i)).reservationState);
            assertEquals(app.getColor(used ? R.color.grey_200 : R.color.text_primary),
                    ((TextView) bound.findViewById(R.id.tv_user)).getCurrentTextColor());
            assertEquals(used, bound.findViewById(R.id.ll_top).getBackground() != null);
        }
    }
}
