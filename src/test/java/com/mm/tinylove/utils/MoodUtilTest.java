package com.mm.tinylove.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/** Times as chat rows and the feed header show them. */
public class MoodUtilTest {

    @Test
    public void almostAWeekAgoOnTodaysWeekdayIsNotToday() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -7);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59); // less than seven days ago but for the day's last second
        assertFalse(MoodUtil.getHumanReadTime(c.getTimeInMillis()).startsWith("今天"));
    }

    @Test
    public void tenDaysAgoInThisMonthShowsItsDay() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -10);
        assumeTrue(c.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)); // from the 11th on
        assertEquals(new SimpleDateFormat("dd日 HH:mm").format(c.getTime()), MoodUtil.getHumanReadTime(c.getTimeInMillis()));
    }
}
