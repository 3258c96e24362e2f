/*
 * Checks DefaultSync's preference-backed properties. A refresh must replace the stored value
 * rather than merge into it. A value refreshed before DefaultSync.init must still be read back
 * after init reloads from the application's preferences, as it would be after a restart.
 */
package com.mm.tinylove.ins.imp;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.Sets;
import com.mm.exchange.proto.ExTinyLove.ExMoodRet;
import com.mm.tinylove.ins.Contents.StatuCT;
import com.mm.tinylove.ins.IMood;

import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app keeps in its preferences across a restart. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSyncTest {

    /**
     * Each call builds a new instance, so the set comparison at the end needs moods with equal ids
     * to compare equal.
     */
    static IMood mood(long id) {
        return new DefaultMood(ExMoodRet.newBuilder().setId(String.valueOf(id)).setBgColor(-1).build());
    }

    @Test
    public void aSmallerSyncedMoodSetReplacesTheLargerOne() throws Exception {
        DefaultSync.IProp<Set<IMood>> db = DefaultSync.getDefaultMoodsList();
        db.refresh(Sets.newLinkedHashSet(Arrays.asList(mood(1), mood(2))));
        // If refresh merged instead of replacing, the set would end as {1, 2, 3} rather than {3}.
        db.refresh(Sets.newLinkedHashSet(Arrays.asList(mood(3))));
        assertEquals(Sets.newHashSet(mood(3)), db.query().get().get());
    }

    @Test
    public void aRefreshedStateListOutlivesARestart() throws Exception {
        DefaultSync.getStatuList().refresh(Arrays.asList(new StatuCT("刚下班")));
        // init runs after the refresh, so the value read next has to come from what was stored,
        // not from what was held in memory.
        DefaultSync.init(RuntimeEnvironment.getApplication());
        assertEquals("刚下班", DefaultSync.getStatuList().query().get().get().get(0).toString());
    }
}
