/*
 * Checks that NumUtil.randomSet fills a set with three distinct values drawn from 0 to
 * Long.MAX_VALUE.
 */
package com.mm.util;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;

import org.junit.Test;

public class NumUtilTest {

    /**
     * The timeout makes a draw that never finds new values fail instead of hanging.
     */
    @Test(timeout = 5000)
    public void drawsFromARangeWiderThanAnInt() {
        HashSet<Long> set = new HashSet<Long>();
        NumUtil.randomSet(0, Long.MAX_VALUE, 3, set);
        assertEquals(3, set.size());
    }
}
