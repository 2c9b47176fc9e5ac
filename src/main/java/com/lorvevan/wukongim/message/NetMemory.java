/*
 * Keeps a separate memory for each network bucket, holding recent RTT samples and the success and
 * failure history of each candidate, and turns it into timeout budgets and a candidate order.
 * useBucket picks the bucket that every later read and write goes to. addRtt feeds the
 * percentile-based budgets, and record feeds the 8-bit result windows that isBanned,
 * compareQuality, order, lastWinner and bannedAmong read. Every public method locks the instance,
 * and each mutation sets dirty and then calls save, which serializes the whole bucket map into the
 * injected Store. State is loaded once, by parse in the constructor.
 */
package com.lorvevan.wukongim.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 弱网记忆。
 *
 * <p>按网络桶隔离 RTT 样本与候选记忆,最多保留最近使用的 {@link #MAX_BUCKETS} 个网络桶。根据当前桶的 RTT 分位数计算各类超时预算,并记录候选成败用于排序与临时冷却;冷却只影响排序,不会把节点逐出候选集合。样本不足时用 {@code *_DEFAULT} 兜底。
 *
 * <p><b>线程模型</b>:{@code synchronized} 保护。持久化委托给构造时注入的 {@link Store},本类零 Android 依赖、零 IO。
 *
 * <h3>持久化格式(v1)</h3>
 * 以版本号 "1" 开头;US(0x1F) 分隔桶;桶内 RS(0x1E) 分隔 桶名/updatedAt/RTT 环/候选条目;候选条目内 GS(0x1D) 分隔 候选key/窗口/lastFail/lastSuccess。RTT 环为逗号分隔;候选 key 不能包含这些控制分隔符。版本不匹配 → 不加载;损坏 → 丢弃全部记忆。
 */
public final class NetMemory {

    /** 持久化后端。 */
    public interface Store {
        /** 读取已持久化字符串,没有返回 null。 */
        String load();

        /** 持久化字符串。 */
        void save(String encoded);
    }

    // ── 可调常数 ──

    /** 网络桶超过该时长未使用/写入则删除。 */
    public static final long EXPIRE_MS = 86_400_000L;
    /** 每个网络桶最多保留最近 20 次 RTT。 */
    public static final int RTT_WINDOW = 20;
    /** 全局持久化最多保留最近使用的 20 个网络桶。 */
    public static final int MAX_BUCKETS = 20;
    /** 每候选滚动窗口长度。 */
    public static final int RESULT_WINDOW_BITS = 8;
    /** 样本不足时的 p50 兜底。 */
    public static final long P50_DEFAULT_MS = 300;
    /** 样本不足时的 p95 兜底。 */
    public static final long P95_DEFAULT_MS = 800;
    /**
     * 窗口内失败 ≥ const 且末尾至少一次失败时才临时冷却。
     *
     * <p>冷却时长随 trailingFails 超出本常数后<b>按 {@link #banBaseMs} 线性递增</b>(不是指数):
     * {@code ban = min(base × (1 + max(0, trailingFails − BAN_MIN_FAILS)), BAN_CAP_MS)}。
     * 全部候选同时冷却时 {@link #order} 会退回全量避免空列表。
     */
    public static final int BAN_MIN_FAILS = 3;
    /** 冷却时长上限。 */
    public static final long BAN_CAP_MS = 30 * 60_000L;
    /** 同一候选同一结果(成功/失败)两次记录至少间隔 const,间隔内的重复记录忽略。 */
    public static final long RECORD_THROTTLE_MS = 10_000;
    /** 弱网记忆落盘节流:非强制保存时,距上次保存≥const 才真正写,变更在窗口内合并。 */
    public static final long SAVE_THROTTLE_MS = 10_000;

    /**
     * 冷却时长基准,单位 ms(运行时可改,小于 1000 时按 1000 计)。默认 360000。放大即线性放宽,缩小即更积极。
     */
    public static volatile long banBaseMs = 360_000;

    /**
     * These three control characters split the serialized text at three levels. A bucket name or
     * candidate key that contains one would make parse split it in the wrong place.
     */
    private static final char US = 0x1F;
    private static final char RS = 0x1E;
    private static final char GS = 0x1D;
    /** 桶名为空时使用的默认桶。 */
    public static final String UNKNOWN_BUCKET = "unknown";

    /**
     * 单个候选在某网络桶内的滚动记忆:结果窗口(末位为最近一次,1=失败)、lastFail、lastSuccess。
     * 按 {@code buckets.get(current).cands.get(candKey)} 读写。
     */
    static final class Cand {
        /**
         * Bit 0 holds the latest result. record shifts left and masks to 8 bits, so after a
         * success, then a failure, then a failure the value is 0b011 = 3.
         */
        int window = 0;
        /**
         * A value of 0 means "never", and both the record throttle and isBanned treat it as having
         * no timestamp.
         */
        long lastFail = 0;
        long lastSuccess = 0;
    }

    /** 单网络环境桶：RTT 样本 + 候选记忆。updatedAt 用于 EXPIRE_MS 过期判断。 */
    static final class Bucket {
        /**
         * Oldest sample first; addRtt drops index 0 once the list holds more than RTT_WINDOW
         * samples.
         */
        final List<Integer> rtt = new ArrayList<>();
        /**
         * Insertion order is kept, so serialize writes candidates in first-seen order, and
         * lastWinner breaks ties toward the earlier key.
         */
        final Map<String, Cand> cands = new LinkedHashMap<>();
        long updatedAt = 0;
    }

    private final Store store;
    /**
     * Insertion order doubles as recency order: useBucket removes and re-inserts the chosen
     * bucket, so the head is always the least recently used one.
     */
    private final LinkedHashMap<String, Bucket> buckets = new LinkedHashMap<>();
    /**
     * Starts at "unknown" so that cur() has a bucket to use before useBucket is first called.
     */
    private String current = UNKNOWN_BUCKET;
    /**
     * 0 means nothing has been saved yet, so the first non-forced save is never throttled.
     */
    private long lastSaveAt = 0;
    /** 自上次落盘以来是否有变更,未变更时不重写。 */
    private boolean dirty = false;

    /** 从 Store 反序列化网络桶的 RTT 样本与候选记忆。损坏自动丢弃。 */
    public NetMemory(final Store store) {
        this.store = store;
        // A null store means nothing is loaded and save never writes. A NumberFormatException or
        // similar from parse discards any partly loaded buckets.
        try { parse(store == null ? null : store.load()); }
        catch (final Exception e) { buckets.clear(); }
    }

    /**
     * 切换到指定网络桶并刷新其使用时间；空名归到 "unknown"。先删除过期的桶,再按最近使用保留最多 MAX_BUCKETS 个。换桶不清除其它桶的记忆,回来记忆仍在。
     */
    public synchronized void useBucket(final String bucket, final long now) {
        // The name is trimmed, so " wifi " and "wifi" share one bucket.
        final String cleanBucket = bucket == null || bucket.trim().isEmpty() ? UNKNOWN_BUCKET : bucket.trim();

        // 全局 TTL：所有网络桶超过 86400s 没有使用/写入就删除。
        final List<String> expired = new ArrayList<>();
        // Keys are collected first and removed afterwards, because removing while iterating the
        // entry set would throw ConcurrentModificationException. A bucket expires when exactly 24
        // h have passed.
        for (final Map.Entry<String, Bucket> e : buckets.entrySet())
            if (now - e.getValue().updatedAt >= EXPIRE_MS) expired.add(e.getKey());
        for (final String k : expired) buckets.remove(k);

        Bucket b = buckets.remove(cleanBucket);
        if (b == null) b = new Bucket();
        b.updatedAt = now;
        // The current bucket now sits at the tail, so the eviction loop below only ever removes
        // older buckets.
        buckets.put(cleanBucket, b); // 显式 move-to-tail,最近使用的桶排在最后,淘汰从头部开始。
        while (buckets.size() > MAX_BUCKETS) {
            final String eldest = buckets.keySet().iterator().next();
            buckets.remove(eldest);
        }
        // Re-selecting the same bucket with nothing expired only refreshes updatedAt in memory.
        // That refresh is persisted with the next real change.
        if (!cleanBucket.equals(current) || !expired.isEmpty()) dirty = true;
        current = cleanBucket;
        save(now, false);
    }

    /** 当前用于读写 RTT/候选记忆的网络桶名。 */
    public synchronized String bucket() {
        return current;
    }

    /**
     * Lazily creates the current bucket. Because of this, read-only calls such as p50 can also
     * insert an empty bucket, without setting dirty.
     */
    private Bucket cur() {
        Bucket b = buckets.get(current);
        if (b == null) {
            b = new Bucket();
            buckets.put(current, b);
        }
        return b;
    }

    /** 收一个 RTT 采样(忽略 ≤0 或 >60s 的值),保留最近 20 个。只写当前网络桶。 */
    public synchronized void addRtt(final long ms, final long now) {
        // Values outside 1..60000 are dropped silently; 60000 is kept and 60001 is not.
        if (ms <= 0 || ms > 60_000) return;
        final Bucket b = cur();
        b.rtt.add((int) ms);
        while (b.rtt.size() > RTT_WINDOW)
            b.rtt.remove(0);
        b.updatedAt = now;
        dirty = true;
        save(now, false);
    }

    /** 当前桶最近 RTT 的中位数。 */
    public synchronized long p50() {
        return pct(0.50, P50_DEFAULT_MS);
    }

    /** 当前桶最近 RTT 的 95 分位。 */
    public synchronized long p95() {
        return pct(0.95, P95_DEFAULT_MS);
    }

    /**
     * Nearest-rank percentile on a sorted copy, so the stored samples keep their arrival order.
     * With 10 samples, p=0.5 gives index 4 (the 5th smallest) and p=0.95 gives ceil(9.5)−1 = 8
     * (the 9th smallest).
     */
    private long pct(final double p, final long def) {
        final List<Integer> r = cur().rtt;
        if (r.isEmpty()) return def;
        final int[] s = new int[r.size()];
        for (int i = 0; i < s.length; i++)
            s[i] = r.get(i);
        Arrays.sort(s);
        int idx = (int) Math.ceil(p * s.length) - 1;
        // These bounds keep the index in range for very small p or for rounding up at p=1.
        if (idx < 0) idx = 0;
        if (idx >= s.length) idx = s.length - 1;
        return s[idx];
    }

    /** clamp(p50×4, 2s, 8s) */
    public synchronized long sendAckBudgetMs() {
        // With no samples the default is 300 → 1200, which is raised to 2000. A p50 of 1500 gives
        // 6000.
        return clamp(p50() * 4, 2_000, 8_000);
    }

    /** clamp(p95×3, 2s, 8s) */
    public synchronized long probeBudgetMs() {
        // With the p95 default of 800 this gives 2400. A p95 of 3000 would give 9000, which is
        // capped at 8000.
        return clamp(p95() * 3, 2_000, 8_000);
    }

    /** clamp(p95×6, 4s, 10s) */
    public synchronized long keeperProbeBudgetMs() {
        // With the default of 800 this gives 4800, which lies inside the 4–10 s range.
        return clamp(p95() * 6, 4_000, 10_000);
    }

    /** clamp(p50×6, 3s, 5s) */
    @SuppressWarnings("NumericOverflow")
    public synchronized long keeperIdleMs() {
        // With the default of 300 this gives 1800, which is raised to 3000. Any p50 of about 834
        // or more hits the 5000 cap.
        return clamp(p50() * 6, 3_000, 5_000);
    }


    /**
     * clamp(p95×10, 10s, 30s)
     */
    public synchronized long idleHeartbeatMs() {
        // With the default of 800 this gives 8000, which is raised to 10000. A p95 of 3000 or more
        // is capped at 30000.
        return clamp(p95() * 10, 10_000, 30_000);
    }

    /**
     * 记录一次候选结果。只写当前网络桶。
     * <p>结果窗口左移并在末位记入本次结果(1=失败);lastSuccess/lastFail 分别只落在各自的成败分支。
     * <p>同一候选同一结果两次记录至少间隔 RECORD_THROTTLE_MS,间隔内的重复记录直接忽略。
     */
    public synchronized void record(final String key, final boolean success, final long now) {
        // A null or empty key records nothing and creates no entry.
        if (key == null || key.isEmpty()) return;
        final Bucket b = cur();
        Cand c = b.cands.get(key);
        if (c == null) {
            c = new Cand();
            b.cands.put(key, c);
        }
        // The throttle only compares against the same outcome. With a failure at 1000, a second
        // failure at 5000 is ignored, but a success at 5000 is still recorded.
        final long lastSame = success ? c.lastSuccess : c.lastFail;
        if (lastSame > 0 && now - lastSame < RECORD_THROTTLE_MS) return; // 节流:同结果间隔太近,无新信息,不写不存

        // Example: a window of 0b0011 followed by a success becomes 0b0110. Bits shifted past the
        // 8th are lost.
        c.window = ((c.window << 1) | (success ? 0 : 1)) & 0xFF;

        if (success) c.lastSuccess = now;
        else {
            c.lastFail = now;
        }
        b.updatedAt = now;
        dirty = true;
        // The save is forced, so each accepted record bypasses SAVE_THROTTLE_MS and writes at
        // once.
        save(now, true); // 状态变更(滚动窗口/lastFail/lastSuccess)→落盘
    }

    /** 当前桶下 candKey 的窗口内累计失败次数。 */
    public synchronized int failsInWindow(final String key) {
        final Cand c = cur().cands.get(key);
        // Counts the 1 bits, which are the failures among the last 8 results.
        return c == null ? 0 : Integer.bitCount(c.window & 0xFF);
    }

    /** 末尾连续失败。 */
    public synchronized int trailingFails(final String key) {
        final Cand c = cur().cands.get(key);
        if (c == null) return 0;
        // Counts 1 bits from bit 0 upward. For example, 0b1011 gives 2 and 0b0110 gives 0, because
        // the latest result was a success.
        int n = 0, w = c.window & 0xFF;
        while (n < RESULT_WINDOW_BITS && (w & 1) == 1) {
            n++;
            w >>= 1;
        }
        return n;
    }

    /** 临时冷却时长。base 可调生效(动态读 banBaseMs)。 */
    public synchronized long banTimeMs(final String key) {
        final long base = Math.max(1_000, banBaseMs);
        // With the default base of 360000: 1 to 3 trailing failures give 360000, 5 give 1080000,
        // and 8 give 6×360000, which is capped at 1800000.
        final int over = Math.max(0, trailingFails(key) - BAN_MIN_FAILS); // 超出阈值的失败次数(每多1次加一档base)
        return Math.min(BAN_CAP_MS, base + over * base); // base起,随连败递增,封顶
    }

    /** 是否冷却中：窗口内失败达阈值、末尾有失败,且距 lastFail 未满 banTimeMs。 */
    public synchronized boolean isBanned(final String key, final long now) {
        final Cand c = cur().cands.get(key);
        if (c == null) return false;
        // At least 3 failures must fall within the last 8 results.
        if (Integer.bitCount(c.window & 0xFF) < BAN_MIN_FAILS) return false; // 窗口内未达脏阈值不冷却
        // The latest result must be a failure, so a single success ends the cooldown.
        if (trailingFails(key) < 1) return false; // 末尾没有连败不冷却
        return c.lastFail > 0
                && (now - c.lastFail) < banTimeMs(key);
    }

    /**
     * 比较候选质量(供排序):
     * - ① 窗口失败数少者优
     * - ② 失败数相同比 lastFail,lastFail 晚(更接近现在)者差,排后。
     * - ③ lastFail 也相同比 lastSuccess,lastSuccess 晚者好,排前.
     * 负数=a 更优。
     */
    public synchronized int compareQuality(final String aKey, final String bKey) {
        // An unseen key counts as zero failures and zero timestamps, so it ranks alongside the
        // cleanest candidates. Among equal fail counts, an unseen key beats any key that has
        // failed.
        final Cand a = cur().cands.get(aKey), b = cur().cands.get(bKey);
        final int af = a == null ? 0 : Integer.bitCount(a.window & 0xFF);
        final int bf = b == null ? 0 : Integer.bitCount(b.window & 0xFF);
        if (af != bf) return Integer.compare(af, bf);

        final long aLf = a == null ? 0 : a.lastFail;
        final long bLf = b == null ? 0 : b.lastFail;
        // Negative when a failed earlier, so the candidate whose failure is older ranks first.
        if (aLf != bLf) return Long.compare(aLf, bLf); //lastFail 晚(更近)→差→排后
        // The arguments are swapped so that the later lastSuccess sorts first.
        return Long.compare(b == null ? 0 : b.lastSuccess, a == null ? 0 : a.lastSuccess); //lastSuccess 晚→好→排前
    }

    /**
     * 排除冷却中候选后排序。返回新列表（不改输入）：先按原列表位置,位置相同(同 key)再按 compareQuality。
     * 全部候选同时冷却时退回全量，避免空列表。
     */
    public synchronized List<WkAddr> order(final List<WkAddr> input, final long now) {
        final List<WkAddr> kept = new ArrayList<>(input.size());
        for (final WkAddr c : input) {
            if (!isBanned(c.key(), now)) kept.add(c); // 剔除冷却中的候选
        }
        // The input is returned as a copy in its original order, with no sorting applied.
        if (kept.isEmpty()) return new ArrayList<>(input); // 全部冷却，退回全量
        // A duplicated key keeps the position of its last occurrence. Distinct keys therefore keep
        // their input order, and only entries that share a key tie and fall through to
        // compareQuality.
        final java.util.Map<String, Integer> rank = new java.util.LinkedHashMap<>();
        for (int i = 0; i < input.size(); i++)
            rank.put(input.get(i).key(), i); // 原静态顺序
        // Collections.sort is stable, so equal entries keep their relative order from the input.
        Collections.sort(kept, (x, y) -> {
            final int ri = rank.get(x.key()) == null ? 0 : rank.get(x.key()),
                    rj = rank.get(y.key()) == null ? 0 : rank.get(y.key());
            if (ri != rj) return Integer.compare(ri, rj); // 层1:原静态列表优先序
            return compareQuality(x.key(), y.key());// 层2:质量
        });
        return kept;
    }

    /**
     * 当前桶中最近一次结果为成功、且 lastSuccess 最新的候选 key;没有返回 null。
     */
    public synchronized String lastWinner() {
        String best = null;
        // Starting at 0 means a candidate that has never succeeded (lastSuccess 0) is never
        // chosen.
        long bestTs = 0;
        for (final java.util.Map.Entry<String, Cand> en : cur().cands.entrySet()) {
            final Cand c = en.getValue();
            if (((c.window) & 1) != 0) continue; // 最近一次失败(末位=1)的不当赢家
            // The comparison is strict, so on equal timestamps the key inserted first wins.
            if (c.lastSuccess > bestTs) {
                bestTs = c.lastSuccess;
                best = en.getKey();
            }
        }
        return best;
    }

    /**
     * 从给定候选集合里筛出当前正在冷却的 key+剩余秒+窗口失败数,供日志用。
     * 只读、不改状态。
     */
    public synchronized List<String> bannedAmong(final List<WkAddr> candidates, final long now) {
        final List<String> out = new ArrayList<>();
        for (final WkAddr c : candidates) {
            if (isBanned(c.key(), now)) {
                final Cand x = cur().cands.get(c.key());
                // The remaining time is the ban length minus the time since lastFail. For example,
                // a 360000 ban with the last failure 10000 ago gives 350000, shown as 350 s after
                // integer division.
                final long remain = banTimeMs(c.key()) - (now - x.lastFail);
                out.add(c.key() + "(剩 " + Math.max(0, remain) / 1000 + "s,窗口失败 " + failsInWindow(c.key())
                        + ")");
            }
        }
        return out;
    }

    /** 强制落盘(有变更时)。 */
    public synchronized void flush(final long now) {
        // Forcing only skips the time throttle; with no store or no changes, nothing is written.
        save(now, true);
    }

    // ── 持久化 ──

    /** 有变更才落盘;非强制时按 SAVE_THROTTLE_MS 节流。写入异常忽略。 */
    private void save(final long now, final boolean force) {
        if (store == null || !dirty) return;
        // Example: after a save at 1000, a non-forced call at 9000 is skipped and one at 11000
        // writes.
        if (!force && lastSaveAt > 0 && (now - lastSaveAt) < SAVE_THROTTLE_MS)
            return; // 节流:时间窗内最多一次,变更在窗内合并等下次保存
        // Both fields are updated before the write, so a Store exception is swallowed and still
        // counts as a save, both for throttling and for clearing dirty.
        lastSaveAt = now;
        dirty = false;
        try {
            store.save(serialize());
        } catch (final Exception ignored) {
        }
    }

    synchronized String serialize() {
        // The leading "1" is the format version that parse checks in its first field.
        final StringBuilder s = new StringBuilder("1");
        for (final Map.Entry<String, Bucket> en : buckets.entrySet()) {
            final Bucket b = en.getValue();
            // Each bucket is written as: US, name, RS, updatedAt, RS, the comma-joined RTT values,
            // then one RS-prefixed entry per candidate in the form key GS window GS lastFail GS
            // lastSuccess.
            s.append(US).append(en.getKey())
                    .append(RS).append(b.updatedAt)
                    .append(RS);
            for (int i = 0; i < b.rtt.size(); i++) {
                if (i > 0) s.append(',');
                s.append(b.rtt.get(i));
            }
            for (final Map.Entry<String, Cand> ce : b.cands.entrySet()) {
                final Cand c = ce.getValue();
                s.append(RS).append(ce.getKey()).append(GS)
                        .append(c.window).append(GS)
                        .append(c.lastFail).append(GS)
                        .append(c.lastSuccess);
            }
        }
        return s.toString();
    }

    private void parse(final String v) {
        if (v == null || v.isEmpty()) return;
        // The limit of −1 keeps trailing empty fields, so a bucket with no RTT samples still
        // yields its empty third field.
        final String[] p = v.split(String.valueOf(US), -1);
        if (!"1".equals(p[0])) return; // 格式版本不匹配 → 丢弃
        for (int i = 1; i < p.length; i++) {
            final String[] f = p[i].split(String.valueOf(RS), -1);
            // Segments with fewer than 3 fields are skipped instead of failing the load.
            if (f.length < 3) continue;
            final Bucket b = new Bucket();
            // A bad number throws here, and the constructor then clears every bucket.
            b.updatedAt = Long.parseLong(f[1]);
            if (!f[2].isEmpty())
                for (final String t : f[2].split(","))
                    b.rtt.add(Integer.parseInt(t));
            for (int j = 3; j < f.length; j++) { // 候选
                final String[] c = f[j].split(String.valueOf(GS), -1);
                if (c.length < 4) continue;
                final Cand cand = new Cand();
                // The window is masked to 8 bits to match what record keeps.
                cand.window = Integer.parseInt(c[1]) & 0xFF;
                cand.lastFail = Long.parseLong(c[2]);
                cand.lastSuccess = Long.parseLong(c[3]);
                b.cands.put(c[0], cand);
            }
            // Buckets are re-inserted in their saved order, which was recency order, so the
            // least-recently-used order survives a reload. Expiry and MAX_BUCKETS are applied on
            // the next useBucket call.
            buckets.put(f[0], b);
        }
    }

    /**
     * Pins v to the range [lo, hi]; for example, clamp(1200, 2000, 8000) gives 2000. This assumes
     * lo ≤ hi.
     */
    static long clamp(final long v, final long lo, final long hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
