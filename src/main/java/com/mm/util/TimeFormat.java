/*
 * Formats a nanosecond duration as a short readable string. chooseUnit picks the largest unit that
 * holds at least one whole unit. The count is divided by that unit's length in nanoseconds, and
 * abbreviate adds the suffix.
 */
package com.mm.util;

import java.util.concurrent.TimeUnit;

import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MICROSECONDS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

public class TimeFormat {
    public static String nanosToString(long nanos) {
        TimeUnit unit = chooseUnit(nanos);
        // Example: 90,000,000,000 ns picks MINUTES, one minute is 60,000,000,000 ns, so value is
        // 1.5.
        double value = (double) nanos / NANOSECONDS.convert(1, unit);
        // %.4g keeps four significant digits, so 1.5 prints as "1.500 min".
        return String.format("%.4g %s", value, abbreviate(unit));
    }

    /**
     * Checks from days downward, and each conversion truncates, so the first nonzero whole count
     * wins. Zero and negative inputs reach NANOSECONDS.
     */
    private static TimeUnit chooseUnit(long nanos) {
        if (DAYS.convert(nanos, NANOSECONDS) > 0) {
            return DAYS;
        }
        if (HOURS.convert(nanos, NANOSECONDS) > 0) {
            return HOURS;
        }
        if (MINUTES.convert(nanos, NANOSECONDS) > 0) {
            return MINUTES;
        }
        if (SECONDS.convert(nanos, NANOSECONDS) > 0) {
            return SECONDS;
        }
        if (MILLISECONDS.convert(nanos, NANOSECONDS) > 0) {
            return MILLISECONDS;
        }
        if (MICROSECONDS.convert(nanos, NANOSECONDS) > 0) {
            return MICROSECONDS;
        }
        return NANOSECONDS;
    }

    private static String abbreviate(TimeUnit unit) {
        switch (unit) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "μs";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            case DAYS:
                return "d";
            // Every unit chooseUnit can return has a case above, so this branch is not reached
            // from nanosToString.
            default:
                throw new AssertionError();
        }
    }
}
