/*
 * Fills a set with distinct random integers from min inclusive to max exclusive.
 */
package com.mm.tinylove.utils;

import java.util.HashSet;
import java.util.Random;

public class RandomUtil {
    public static void randomSet(int min, int max, int n, HashSet<Integer> set) {
        Random random = new Random(System.currentTimeMillis());

        // Capped at the range size: min 0, max 5, n 8 stops at five.
        int targetSize = Math.min(max - min, n);

        while (set.size() != targetSize) {
            int num = random.nextInt(max - min) + min;
            set.add(num);
        }
    }
}
