/*
 * Tests the connection racer with a fake dialer and a manual clock, so every launch time,
 * cancellation and outcome is deterministic. The dialer records each attempt with its launch time
 * and returns a cancel action that marks it. Delayed work the racer posts through Clock.post runs
 * only when the test calls advanceTo. The first test covers staggered launches, the cap on
 * parallel TCP attempts, picking a winner, adapting the stagger and failing over; the second
 * covers pinned and quality-driven ordering and the TLS time budget.
 */
package com.lorvevan.wukongim.message;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;

public class ConnectionRacerTest {
    /** Manual clock: posted callbacks run in time order as the test advances it. */
    static final class Clock implements ConnectionRacer.Timer {
        long now;
        long seq;
        /**
         * Entries are {due time, post sequence, callback index}; the sequence breaks ties, so
         * callbacks due at the same time run in post order.
         */
        final PriorityQueue<long[]> due = new PriorityQueue<>((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        final List<Runnable> cbs = new ArrayList<>();

        public void post(long delayMs, Runnable cb) {
            cbs.add(cb);
            due.add(new long[]{now + delayMs, seq++, cbs.size() - 1});
        }

        public long nowMs() {
            return now;
        }

        /**
         * Sets now to each entry's due time before running it, so a callback that posts again sees
         * the right time and its new entry also runs if it falls at or before t; now ends at t.
         */
        void advanceTo(long t) {
            while (!due.isEmpty() && due.peek()[0] <= t) {
                long[] d = due.poll();
                now = d[0];
                cbs.get((int) d[2]).run();
            }
            now = t;
        }
    }

    static final class Dial {
        final String key;
        final long at;
        final ConnectionRacer.Sink sink;
        boolean cancelled;

        Dial(String key, long at, ConnectionRacer.Sink sink) {
            this.key = key;
            this.at = at;
            this.sink = sink;
        }
    }

    final Clock clock = new Clock();
    final List<Dial> dials = new ArrayList<>();
    final List<String> outcomes = new ArrayList<>();
    final ConnectionRacer racer = new ConnectionRacer((addr, sink) -> {
        Dial d = new Dial(addr.raw, clock.now, sink);
        dials.add(d);
        // The cancel action only marks the dial, which launches() shows with an x.
        return () -> d.cancelled = true;
    }, clock, new ConnectionRacer.Outcome() {
        public void onWinner(WkAddr addr, int tableIndex, ConnectionRacer.Attempt a, long elapsedMs) {
            outcomes.add("win " + addr.raw + " #" + tableIndex + " " + elapsedMs + "ms");
        }

        public void onRoundFailed() {
            outcomes.add("failed");
        }
    });

    static List<WkAddr> addrs(String... raws) {
        List<WkAddr> out = new ArrayList<>();
        for (String r : raws) out.add(WkAddr.parse(r, 5100));
        return out;
    }

    /**
     * Lists dials in launch order as key@time, adding x to any that were cancelled.
     */
    String launches() {
        StringBuilder s = new StringBuilder();
        for (Dial d : dials) s.append(d.key).append('@').append(d.at).append(d.cancelled ? "x " : " ");
        return s.toString().trim();
    }

    @Test
    public void staggersCapsTcpPicksWinnerAndFailsOver() {
        racer.start(addrs("a", "wss://w", "b", "c", "d"));
        clock.advanceTo(4000);
        // TCP before WSS, one per default stagger of 1000ms; at three TCP in flight the WSS jumps
        // ahead and d waits for a free slot.
        assertEquals("a@0 b@1000 c@2000 wss://w@3000", launches());
        dials.get(0).sink.failed("refused");
        // Advancing to the current time runs callbacks already due, which is when the slot freed
        // by a's failure goes to d.
        clock.advanceTo(4000);
        assertEquals("d@4000", dials.get(4).key + "@" + dials.get(4).at);
        clock.advanceTo(4200);
        dials.get(1).sink.connected();
        clock.advanceTo(4200);
        // b is index 2 of the list passed to start, and 4200 - 1000 gives the 3200 ms since b
        // launched.
        assertEquals(Arrays.asList("win b #2 3200ms"), outcomes);
        // Every other attempt is cancelled, a included although it had already failed.
        assertEquals("a@0x b@1000 c@2000x wss://w@3000x d@4000x", launches());
        // Twice 3200ms is clamped to 1500.
        assertEquals(1500L, racer.staggerMs());
        // The winner is remembered by its host:port key.
        assertEquals("b:5100", racer.lastWinner());

        // The winner drops: a new round races what is left (a stays dead), then fails when all fail.
        dials.clear();
        racer.winnerFailed();
        clock.advanceTo(4200);
        assertEquals("c@4200", launches());
        clock.advanceTo(20_000);
        // Round two has only c, d and the WSS: d follows c by the new 1500 ms stagger and the WSS
        // follows d by 1000 ms; x marks are stripped because only timing is checked here.
        assertEquals("c@4200 d@5700 wss://w@6700", launches().replace("x", ""));
        // No sink reported anything in this round, so the failure can only come from callbacks the
        // racer posted on the clock.
        assertEquals("failed", outcomes.get(1));

        racer.onNetworkChanged();
        assertEquals(ConnectionRacer.STAGGER_DEFAULT_MS, racer.staggerMs());
    }

    @Test
    public void ordersByPinsWinnerAndQualityAndBudgetsTls() {
        racer.setQuality(new ConnectionRacer.Quality() {
            public List<WkAddr> order(List<WkAddr> t) {
                List<WkAddr> r = new ArrayList<>(t);
                java.util.Collections.reverse(r);
                return r;
            }

            public void onFailed(WkAddr addr) {
            }

            public String lastWinner() {
                return "b:5100";
            }
        });
        racer.pinHeadOnce("wss://w:5100", "a:5100");
        racer.start(addrs("a", "b", "c", "wss://w"));
        clock.advanceTo(3000);
        // abort and the new start happen at the same clock time, so the second round's first
        // launch is at 3000.
        racer.abort();
        racer.start(addrs("a", "b", "c", "wss://w"));
        // Second start trace: the quality order reverses the list to wss, c, b, a; b moves to the
        // front as the remembered winner and the WSS goes behind the TCP entries, giving b, c, a,
        // wss.
        clock.advanceTo(6000);
        // Pins lead the first start only; then quality order with the remembered winner first,
        // TCP before WSS, and a WSS after a TCP launch waits the flat handicap.
        assertEquals("wss://w@0 a@1000 b@2000 c@3000 b@3000 c@4000 a@5000 wss://w@6000",
                launches().replace("x", ""));
        assertEquals(ConnectionRacer.TLS_DEFAULT_MS, racer.tlsBudgetMs());
        // The expected budgets match four times the sample held between 2000 and 6000 ms: 1600 is
        // raised to 2000, 4800 stays and 20 000 is cut to 6000.
        racer.recordTlsMs(400);
        assertEquals(2000L, racer.tlsBudgetMs());
        racer.recordTlsMs(1200);
        assertEquals(4800L, racer.tlsBudgetMs());
        racer.recordTlsMs(5000);
        assertEquals(6000L, racer.tlsBudgetMs());
    }
}
