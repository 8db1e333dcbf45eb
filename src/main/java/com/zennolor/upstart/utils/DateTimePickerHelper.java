/*
 * Opens material-style date and time dialogs and hands the chosen value back as text. Both public
 * date entry points feed the private pickDate, which sets the starting day and optional lower and
 * upper limits. The date callback yields year-month-day text with two-digit month and day, the
 * 10-character shape that TimeHelper.parseToISODateTime accepts as a bare date. The time callback
 * yields HH:mm, and every dialog is shown through the given FragmentManager with an empty tag.
 */
package com.zennolor.upstart.utils;

import android.app.FragmentManager;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

public class DateTimePickerHelper {

    private static final String TIME_FORMATTER = "%1$02d:%2$02d";
    private static final String DATE_FORMATTER = "%1$d-%2$02d-%3$02d";


    /**
     * Starts on today and forbids earlier days, with no upper limit.
     */
    public static void pickTripDate(FragmentManager fragmentManager, String title, DatePickerListener listener) {
        DateTime currentDate = DateTime.now();
        Calendar minDate = Calendar.getInstance();
        pickDate(fragmentManager, currentDate, minDate, null, title, listener);
    }

    public static void pickDate(FragmentManager fragmentManager, DatePickerListener listener) {
        // From 18:00 on, canPickToday is false, so plus becomes 1 and both the starting day and
        // the minimum move to tomorrow. The maximum stays six days from today, so at 19:00 the
        // range is tomorrow through today plus six.
        int plus = TimeHelper.canPickToday() ? 0 : 1;
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.DAY_OF_MONTH, plus);
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.DAY_OF_MONTH, 6);
        pickDate(fragmentManager, DateTime.now().plusDays(plus), minDate, maxDate, "选择预约日期", listener);
    }

    private static void pickDate(FragmentManager fragmentManager, DateTime startDate, Calendar minDate, Calendar maxDate, String title, DatePickerListener listener) {
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The dialog's month is zero-based, hence the +1 here and the -1 when passing
                // Joda's month below; month index 2 prints as 03.
                listener.onPick(String.format(Locale.ENGLISH, DATE_FORMATTER, year, monthOfYear + 1, dayOfMonth));
            }
        }, startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth());
        if (minDate != null) {
            datePickerDialog.setMinDate(minDate);
        }
        if (maxDate != null) {
            datePickerDialog.setMaxDate(maxDate);
        }
        datePickerDialog.setCancelable(true);
        datePickerDialog.setTitle(title);
        // Keeps the dialog open when the host pauses, so the callback can still fire after the
        // user returns.
        datePickerDialog.dismissOnPause(false);
        datePickerDialog.showYearPickerFirst(false);
        datePickerDialog.setThemeDark(false);
        datePickerDialog.show(fragmentManager, "");
    }

    public static void showTimePicker(FragmentManager fragmentManager, String title, TimePickerListener listener) {
        // Opens at 00:00 in 24-hour mode; the seconds from the callback are dropped, so hour 9 and
        // minute 5 print as 09:05.
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                listener.onPick(String.format(Locale.ENGLISH, TIME_FORMATTER, hourOfDay, minute));
            }
        }, 0, 0, true);
        timePickerDialog.setCancelable(true);
        timePickerDialog.setTitle(title);
        timePickerDialog.dismissOnPause(false);
        timePickerDialog.setThemeDark(false);
        timePickerDialog.show(fragmentManager, "");
    }

    public interface DatePickerListener {
        void onPick(String dateTime);
    }

    public interface TimePickerListener {
        void onPick(String time);
    }
}
