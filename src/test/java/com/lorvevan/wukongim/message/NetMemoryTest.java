/*
 * Tests the per-network memory of connection results, which keeps the last winning address,
 * round-trip samples and budget defaults in named buckets. A Store persists everything as one
 * encoded string, and a new instance restores it. The second test checks failure counting with a
 * throttle, the ban after repeated failures and how order drops banned addresses. Times are passed
 * in as plain milliseconds, so expiry and ban windows are checked without a real clock.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class NetMemoryTest {
    /**
     * Keeps the last saved text in memory; load returns null until something is saved.
     */
    static final class MemStore implements NetMemory.Store {
        String saved;

        public String load() {
            return saved;
        }

        public void save(String encoded) {
            saved = encoded;
        }
    }

    @Test
    public void remembersWinnersPerBucketAcrossRestarts() {
        MemStore store = new MemStore();
        NetMemory m = new NetMemory(store);
        m.useBucket("wifi", 1_000);
        m.record("a:1", true, 1_000);
        m.record("b:1", true, 2_000);
        m.record("b:1", false, 3_000);
        // b's latest result failed, so a is the remembered winner.
        assertEquals("a:1", m.lastWinner());
        m.addRtt(100, 3_000);
        m.addRtt(900, 3_000);
        // Nothing reaches the store until flush, which the new instance below reads back.
        m.flush(3_000);

        NetMemory again = new NetMemory(store);
        again.useBucket("wifi", 4_000);
        assertEquals("a:1", again.lastWinner());
        // With samples 100 and 900, the expected median is the lower one.
        assertEquals(100L, again.p50());
        // Another network keeps its own memory, with defaults for budgets.
        again.useBucket("cell", 5_000);
        assertNull(again.lastWinner());
        assertEquals(2_000L, again.sendAckBudgetMs());
        assertEquals(10_000L, again.idleHeartbeatMs());
        again.useBucket("wifi", 6_000);
        assertEquals("a:1", again.lastWinner());
        // A bucket unused for a day is dropped; corrupt text drops everything.
        again.useBucket("cell", 6_000 + NetMemory.EXPIRE_MS);
        // wifi was last used at 6000, so at 7000 + EXPIRE_MS it has been idle 1000 ms past the
        // limit.
        again.useBucket("wifi", 7_000 + NetMemory.EXPIRE_MS);
        assertNull(again.lastWinner());
        String good = "1\u001fwifi\u001e5\u001e\u001ea:1\u001d0\u001d0\u001d9";
        store.saved = good;
        // A hand-built encoded text is loaded without being produced by flush.
        NetMemory loaded = new NetMemory(store);
        loaded.useBucket("wifi", 10);
        assertEquals("a:1", loaded.lastWinner());
        store.saved = good + "\u001fcell\u001ebad\u001e";
        loaded = new NetMemory(store);
        loaded.useBucket("wifi", 10);
        // Appending a malformed bucket to the loadable text also loses the wifi winner.
        assertNull(loaded.lastWinner());
    }

    @Test
    public void bansRepeatedFailuresOnlyInOrdering() {
        // A null store is accepted for memory that is never persisted.
        NetMemory m = new NetMemory(null);
        List<WkAddr> in = Arrays.asList(WkAddr.parse("a", 1), WkAddr.parse("b", 1));
        // Failures closer than the throttle count once.
        m.record("a:1", false, 10_000);
        m.record("a:1", false, 15_000);
        assertEquals(1, m.failsInWindow("a:1"));
        m.record("a:1", false, 20_000);
        m.record("a:1", false, 30_000);
        // Counted failures are at 10 000, 20 000 and 30 000, since the one at 15 000 is throttled;
        // after these, a is banned.
        assertTrue(m.isBanned("a:1", 30_000));
        assertEquals(NetMemory.banBaseMs, m.banTimeMs("a:1"));
        assertEquals(Arrays.asList(in.get(1)), m.order(in, 30_000));
        // The first ban lasts banBaseMs from the last failure and is over exactly at that point.
        assertFalse(m.isBanned("a:1", 30_000 + NetMemory.banBaseMs));
        // When every candidate is banned the full list comes back.
        m.record("b:1", false, 10_000);
        m.record("b:1", false, 20_000);
        m.record("b:1", false, 30_000);
        // At 31 000 both a and b are banned, so order returns the input unchanged.
        assertEquals(in, m.order(in, 31_000));
        // A success ends the trailing run, so the ban lifts.
        m.record("a:1", true, 32_000);
        assertFalse(m.isBanned("a:1", 33_000));
    }
}
