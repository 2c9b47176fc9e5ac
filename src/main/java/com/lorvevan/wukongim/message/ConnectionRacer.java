/*
 * Races connection attempts across a list of addresses and reports the first one that connects.
 * start copies the address table and opens a round. runnable drops addresses marked dead and lets
 * an optional Quality rank the rest. order then moves the previous winner first, puts non-WSS
 * addresses ahead of WSS ones and lifts pinned keys to the head. pump launches candidates through
 * the Dialer, spaced by a stagger delay and with at most MAX_IN_FLIGHT non-WSS attempts live;
 * results and per-attempt timeouts come back through the Timer into onConnected and onFailed. The
 * first connection settles the round and cancels the others. Failures mark addresses dead until
 * the next start. When nothing is queued or live, Outcome receives onRoundFailed, and winnerFailed
 * reopens a round with the surviving addresses.
 */
package com.lorvevan.wukongim.message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ConnectionRacer {
    /**
     * Limits only non-WSS attempts in flight; WSS attempts are never counted.
     */
    public static final int MAX_IN_FLIGHT = 3;
    public static final long STAGGER_MIN_MS = 300L;
    public static final long STAGGER_MAX_MS = 1500L;
    public static final long STAGGER_DEFAULT_MS = 1000L;
    /**
     * Gap used after a non-WSS launch when the next queued candidate is WSS, in place of the
     * stagger.
     */
    public static final long WSS_HANDICAP_MS = 1000L;
    public static final long TLS_MIN_MS = 2000L;
    public static final long TLS_MAX_MS = 6000L;
    public static final long TLS_DEFAULT_MS = 4000L;
    /**
     * Every launch posts a timeout of this length. It is ignored if the candidate already left the
     * live list or the round has settled.
     */
    public static final long ATTEMPT_TIMEOUT_MS = 10_000L;
    public static volatile long probeBackMs = 10 * 60_000L;
    private final Dialer dialer;
    private final Timer timer;
    private final Outcome outcome;
    private Quality quality;
    /**
     * Connect time of the last winner; it drives staggerMs.
     */
    private long lastTcpMs;
    private volatile long lastTlsMs;
    private String lastWinnerKey;
    /**
     * Keys forced to the head of every round until the next start. pinNext holds the keys for that
     * next start only.
     */
    private final List<String> pinned = new ArrayList<>();
    private List<String> pinNext;
    private List<WkAddr> table = new ArrayList<>();
    /**
     * Keys that failed since the last start; runnable excludes them from later rounds.
     */
    private final Set<String> dead = new HashSet<>();
    private final List<Candidate> queue = new ArrayList<>();
    private final List<Candidate> live = new ArrayList<>();
    /**
     * True when no round is running. It makes pump and the result callbacks no-ops.
     */
    private boolean settled = true;
    private long nextLaunchAtMs;
    private Candidate winner;

    public ConnectionRacer(Dialer dialer, Timer timer, Outcome outcome) {
        this.dialer = dialer;
        this.timer = timer;
        this.outcome = outcome;
    }

    public void setQuality(Quality quality) {
        this.quality = quality;
    }

    /**
     * Forgets network-specific measurements, so the stagger and the TLS budget fall back to their
     * defaults.
     */
    public void onNetworkChanged() {
        lastWinnerKey = null;
        lastTcpMs = 0L;
        lastTlsMs = 0L;
    }

    public long staggerMs() {
        if (lastTcpMs <= 0L) return STAGGER_DEFAULT_MS;
        // Twice the last connect time, clamped. For example, 100 ms gives 300, 400 ms gives 800
        // and 1000 ms gives 1500.
        return Math.max(STAGGER_MIN_MS, Math.min(STAGGER_MAX_MS, lastTcpMs * 2L));
    }

    public long tlsBudgetMs() {
        if (lastTlsMs <= 0L) return TLS_DEFAULT_MS;
        // Four times the last TLS time, clamped. For example, 300 ms gives 2000 and 1000 ms gives
        // 4000.
        return Math.max(TLS_MIN_MS, Math.min(TLS_MAX_MS, lastTlsMs * 4L));
    }

    public void recordTlsMs(long ms) {
        if (ms > 0L) lastTlsMs = ms;
    }

    public void pinHeadOnce(String primaryKey, String crossKey) {
        // Replaces any earlier pending pin. The keys take effect at the next start only, and
        // crossKey is optional.
        pinNext = new ArrayList<>();
        pinNext.add(primaryKey);
        if (crossKey != null) pinNext.add(crossKey);
    }

    public String lastWinner() {
        return lastWinnerKey;
    }

    public void start(List<WkAddr> addrs) {
        table = new ArrayList<>(addrs);
        dead.clear();
        pinned.clear();
        if (pinNext != null) {
            pinned.addAll(pinNext);
        }
        pinNext = null;
        startRound(runnable());
    }

    private List<WkAddr> runnable() {
        List<WkAddr> out = new ArrayList<>();
        for (WkAddr a : table) {
            if (!dead.contains(a.key())) out.add(a);
        }
        // The Quality ranking is used only when it returns a non-empty list; otherwise table order
        // stands.
        if (quality != null && !out.isEmpty()) {
            List<WkAddr> ranked = quality.order(out);
            if (ranked != null && !ranked.isEmpty()) {
                return ranked;
            }
        }
        return out;
    }

    public void winnerFailed() {
        // Without a current winner, this does nothing.
        if (winner == null) return;
        String k = winner.addr.key();
        dead.add(k);
        if (k.equals(lastWinnerKey)) lastWinnerKey = null;
        Candidate w = winner;
        winner = null;
        if (quality != null) quality.onFailed(w.addr);
        // The winner's key is now dead, so the new round runs only the addresses that have not
        // failed since start.
        List<WkAddr> remaining = runnable();
        if (remaining.isEmpty()) {
            settled = true;
            outcome.onRoundFailed();
            return;
        }
        startRound(remaining);
    }

    /**
     * Stops everything without telling Outcome.
     */
    public void abort() {
        settled = true;
        queue.clear();
        for (Candidate c : new ArrayList<>(live)) cancel(c);
        live.clear();
        winner = null;
    }

    private void startRound(List<WkAddr> sorted) {
        queue.clear();
        for (Candidate c : new ArrayList<>(live)) cancel(c);
        live.clear();
        winner = null;
        settled = false;
        long now = timer.nowMs();
        for (WkAddr a : order(sorted)) {
            queue.add(new Candidate(a, indexIn(table, a)));
        }
        // Setting the launch time to now lets the first candidate go immediately.
        nextLaunchAtMs = now;
        pump();
    }

    //上次胜出者提到队首，TCP 排在 WSS 之前，再把钉住的地址按序置顶
    private List<WkAddr> order(List<WkAddr> sorted) {
        List<WkAddr> reordered = new ArrayList<>(sorted);
        String winnerKey = null;
        if (lastWinnerKey != null) {
            winnerKey = lastWinnerKey;
        } else if (quality != null) {
            winnerKey = quality.lastWinner();
        }
        if (winnerKey != null) {
            // Scanning starts at 1 because a winner already at the head needs no move.
            for (int i = 1; i < reordered.size(); i++) {
                if (winnerKey.equals(reordered.get(i).key())) {
                    reordered.add(0, reordered.remove(i));
                    break;
                }
            }
        }
        // Stable split that keeps relative order within each transport.
        List<WkAddr> tier = new ArrayList<>(reordered.size());
        for (WkAddr a : reordered) {
            if (!a.isWss()) tier.add(a);
        }
        for (WkAddr a : reordered) {
            if (a.isWss()) tier.add(a);
        }
        // Walking pinned backwards leaves the first pinned key at the very front. With pinned
        // [A,B] on [x,B,A], B goes first, giving [B,x,A]; then A goes first, giving [A,B,x]. Keys
        // that are not present are skipped.
        for (int i = pinned.size() - 1; i >= 0; i--) {
            for (int j = 0; j < tier.size(); j++) {
                if (pinned.get(i).equals(tier.get(j).key())) {
                    tier.add(0, tier.remove(j));
                    break;
                }
            }
        }
        return tier;
    }

    private static int indexIn(List<WkAddr> table, WkAddr a) {
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i).key().equals(a.key())) return i;
        }
        // A key missing from the table yields index 0.
        return 0;
    }

    private void pump() {
        if (settled) return;
        boolean launchedAny = false;
        Candidate c;
        // Each launch moves nextLaunchAtMs at least 300 ms ahead while a candidate is live, so one
        // pass normally launches one candidate.
        while ((c = nextLaunchable()) != null) {
            queue.remove(c);
            launch(c);
            launchedAny = true;
            // With a stagger of 300, a WSS candidate queued behind a TCP one still waits the full
            // 1000 ms.
            boolean wssRelaxed = !c.addr.isWss()
                    && !queue.isEmpty() && queue.get(0).addr.isWss();
            long delta = wssRelaxed ? WSS_HANDICAP_MS : staggerMs();
            nextLaunchAtMs = c.startedMs + delta;
        }
        // Also reached when the round starts with no addresses at all.
        if (queue.isEmpty() && live.isEmpty()) {
            settled = true;
            outcome.onRoundFailed();
            return;
        }
        // When nothing was launched, progress comes from a pump posted earlier or from the next
        // onFailed.
        if (launchedAny && !queue.isEmpty()) {
            long wait = Math.max(1L, nextLaunchAtMs - timer.nowMs());
            timer.post(wait, this::pump);
        }
    }

    private Candidate nextLaunchable() {
        if (queue.isEmpty()) return null;
        // With nothing live, the stagger clock is ignored.
        if (!live.isEmpty() && timer.nowMs() < nextLaunchAtMs) return null;
        for (Candidate c : queue) {
            // A non-WSS candidate is passed over while the cap is reached, so a WSS candidate
            // further back may launch first.
            if (c.addr.isWss() || tcpInFlight() < MAX_IN_FLIGHT) {
                return c;
            }
        }
        return null;
    }

    private int tcpInFlight() {
        int n = 0;
        for (Candidate c : live) {
            if (!c.addr.isWss()) n++;
        }
        return n;
    }

    private void launch(Candidate c) {
        c.startedMs = timer.nowMs();
        live.add(c);
        c.attempt = dialer.dial(c.addr, new Sink() {
            @Override
            public void connected() {
                // Results are handed to the Timer with zero delay rather than handled inside the
                // Sink call.
                timer.post(0L, () -> onConnected(c));
            }

            @Override
            public void failed(String error) {
                timer.post(0L, () -> onFailed(c, error));
            }
        });
        timer.post(ATTEMPT_TIMEOUT_MS, () -> onFailed(c, "timeout"));
    }

    private void onConnected(Candidate c) {
        // A late connect, or one from a candidate no longer live, is just cancelled.
        if (settled || !live.contains(c)) {
            cancel(c);
            return;
        }
        settled = true;
        winner = c;
        long elapsed = timer.nowMs() - c.startedMs;
        lastTcpMs = elapsed;
        lastWinnerKey = c.addr.key();
        live.remove(c);
        for (Candidate x : new ArrayList<>(live)) {
            // Only attempts that started before the winner are reported to Quality as failures;
            // later ones are simply cancelled.
            if (quality != null && x.startedMs < c.startedMs) {
                quality.onFailed(x.addr);
            }
            cancel(x);
        }
        live.clear();
        queue.clear();
        // The winner was removed from the live list before the cancel loop, so its attempt stays
        // open and passes to Outcome.
        outcome.onWinner(c.addr, c.tableIndex, c.attempt, elapsed);
    }

    private void onFailed(Candidate c, String error) {
        if (settled) return;
        // A timeout that arrives after a real failure is dropped here, so each candidate fails
        // once.
        if (!live.remove(c)) return;
        dead.add(c.addr.key());
        if (quality != null) quality.onFailed(c.addr);
        cancel(c);
        pump();
    }

    private void cancel(Candidate c) {
        if (c.attempt != null) {
            // Exceptions from cancel are swallowed. Nulling the attempt makes repeated cancels
            // no-ops.
            try {
                c.attempt.cancel();
            } catch (Exception ignored) {
            }
            c.attempt = null;
        }
    }

    public interface Attempt {
        void cancel();
    }

    public interface Sink {
        void connected();

        void failed(String error);
    }

    public interface Dialer {
        Attempt dial(WkAddr addr, Sink sink);
    }

    public interface Timer {
        void post(long delayMs, Runnable cb);

        long nowMs();
    }

    public interface Outcome {
        void onWinner(WkAddr addr, int tableIndex, Attempt winnerAttempt, long elapsedMs);

        void onRoundFailed();
    }

    public interface Quality {
        List<WkAddr> order(List<WkAddr> addrs);

        void onFailed(WkAddr addr);

        /**
         * Consulted only when the racer has no last winner of its own.
         */
        default String lastWinner() {
            return null;
        }
    }

    private static final class Candidate {
        final WkAddr addr;
        /**
         * The candidate's position in the table, matched by key, when the round was built.
         */
        final int tableIndex;
        long startedMs;
        Attempt attempt;

        Candidate(WkAddr addr, int tableIndex) {
            this.addr = addr;
            this.tableIndex = tableIndex;
        }
    }
}
