/*
 * Checks that TimeUtils.daysBetween counts calendar dates inclusively, ignoring the time of day.
 */
package kd.bd.assistant.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class TimeUtilsTest {

    @Test
    void daysAreCountedWithBothEndsAcrossMonthAndYearBoundaries() {
        // 18:00 to 06:00 the next day is only twelve hours, but it spans two dates, so the count
        // is 2.
        assertEquals(2, TimeUtils.daysBetween(new GregorianCalendar(2025, Calendar.DECEMBER, 31, 18, 0),
                new GregorianCalendar(2026, Calendar.JANUARY, 1, 6, 0)));
        // 2024 is a leap year, so Jan 31 to Mar 1 is 30 days apart, and counting both ends gives
        // 31.
        assertEquals(31, TimeUtils.daysBetween(new GregorianCalendar(2024, Calendar.JANUARY, 31),
                new GregorianCalendar(2024, Calendar.MARCH, 1)));
        assertEquals(365, TimeUtils.daysBetween(new GregorianCalendar(2027, Calendar.JANUARY, 1),
                new GregorianCalendar(2027, Calendar.DECEMBER, 31)));
    }
}
