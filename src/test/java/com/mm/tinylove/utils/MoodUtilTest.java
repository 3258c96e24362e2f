/*
 * Checks that MoodUtil.getHumanReadTime does not label a time late on the same weekday one week
 * back as today.
 */
package com.mm.tinylove.utils;

import static org.junit.Assert.assertFalse;

import java.util.Calendar;

import org.junit.Test;

/** Times as chat rows and the feed header show them. */
public class MoodUtilTest {

    @Test
    public void almostAWeekAgoOnTodaysWeekdayIsNotToday() {
        Calendar c = Calendar.getInstance();
        // Example: on a Wednesday at 10:00 this gives last Wednesday at 23:59:59, which is six
        // days and about ten hours back.
        c.add(Calendar.DAY_OF_YEAR, -7);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59); // less than seven days ago but for the day's last second
        assertFalse(MoodUtil.getHumanReadTime(c.getTimeInMillis()).startsWith("今天"));
    }
}
