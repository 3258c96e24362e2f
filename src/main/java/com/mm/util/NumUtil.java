/*
 * Fills the caller's set with up to n distinct random longs from min inclusive to max exclusive,
 * capping n at the range size.
 */
package com.mm.util;

import java.util.HashSet;
import java.util.concurrent.ThreadLocalRandom;

public class NumUtil {
    public static void randomSet(long min, long max, int n, HashSet<Long> set) {
        n = (int) Math.min(max - min, n);

        while (set.size() != n) {
            long num = ThreadLocalRandom.current().nextLong(max - min) + min;
            set.add(num);
        }
    }
}
