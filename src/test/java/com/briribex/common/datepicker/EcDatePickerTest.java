/*
 * Opens DatePickerExample with a start time in its "time" extra, finds the picker's wheels by
 * position, and taps the month wheel to see how the date moves. Only the year, month and day
 * wheels show. A step forward from mid-March lands in April, which has 30 days. A step from
 * January 31 in a leap year stops at February 29.
 */
package com.briribex.common.datepicker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.briribex.example.DatePickerExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** EcDatePicker and its NumberPicker wheels, through the example. */
@RunWith(RobolectricTestRunner.class)
public class EcDatePickerTest {

    private static DatePickerExample open(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear drops the current time's fields, milliseconds included, so the extra is exactly
        // the given date at 09:30:00 local time.
        c.clear();
        // Calendar months count from 0, so a month of 3 is passed as 2.
        c.set(year, month - 1, day, 9, 30, 0);
        Intent intent = new Intent().putExtra("time", c.getTimeInMillis());
        return Robolectric.buildActivity(DatePickerExample.class, intent).setup().get();
    }

    /** The wheels in layout order: year, month, day, hour, minute, second. */
    private static NumberPicker wheel(DatePickerExample screen, int index) {
        // The wheels are children of the picker's first child.
        return (NumberPicker) ((ViewGroup) screen.picker.getChildAt(0)).getChildAt(index);
    }

    /** A short tap on the row below the middle one steps the wheel forward. */
    private static void tapBelowMiddle(NumberPicker wheel) {
        long now = SystemClock.uptimeMillis();
        // One pixel above the bottom edge falls in the row below the centre.
        float y = wheel.getHeight() - 1;
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The up comes at the same spot 50 ms later with no move between, so it reads as a tap and
        // not a drag.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void formatShowsTheDateWheelsOnlyAndATapMovesTheMonth() {
        DatePickerExample screen = open(2024, 3, 15);
        assertEquals(View.VISIBLE, wheel(screen, 1).getVisibility());
        assertEquals(View.GONE, wheel(screen, 3).getVisibility());
        tapBelowMiddle(wheel(screen, 1));
        // getMonth counts from 1, so March (3) stepped to 4.
        assertEquals(4, screen.picker.getMonth());
        assertEquals(15, screen.picker.getDayOfMonth());
        // The day wheel's maximum follows the new month.
        assertEquals(30, wheel(screen, 2).getMaxValue());
    }

    @Test
    public void movingTheLastDayOfAMonthToAShorterMonthStaysInThatMonth() {
        DatePickerExample screen = open(2024, 1, 31);
        // In 2024 February has 29 days, so the 31st is held at 29 rather than rolling into March.
        tapBelowMiddle(wheel(screen, 1));
        assertEquals(2, screen.picker.getMonth());
        assertEquals(29, screen.picker.getDayOfMonth());
        assertEquals(29, wheel(screen, 2).getValue());
    }
}
