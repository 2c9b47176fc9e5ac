/*
 * Holds process-wide routing state shared with the interceptor: the apex list, the translation
 * between logical and wire labels, the active index and per-apex failure timestamps. configure
 * validates its input and resets this state. reportFailure moves to the next index after repeated
 * failures on the active apex. maybeProbePrimary returns to index 0 after the probe interval.
 * attachPersistence restores a saved index and registers the writer that every index change calls.
 * Mutating methods are synchronized, while labelOf and rewriteTo read volatile snapshots without
 * taking the lock.
 */
package org.torsatra.edgesign

import android.util.Log
import okhttp3.HttpUrl

/**
 * 多 apex 路由状态：维护 apex 列表、label 映射、故障转移与首选恢复状态。
 *
 * - 故障转移：60s 滑动窗内当前 apex 失败 3 次（[reportFailure]）→ 切到下一个 apex。
 * - 恢复：停留备用 apex ≥30min 后，下次检查重置回 index 0（primary）。
 *
 * labels 把逻辑 label 映射为 host 上实际使用的 wire label；无映射的 label 原样透传。
 *
 * 可在运行时重新 [configure] + [attachPersistence]（恢复已持久化的 apex 索引）。
 * 日志调用走 [runCatching]，失败时忽略。
 */
object Apexes {

    private const val TAG = "torsatra-net"
    const val CANONICAL = "primary.example"        // 兜底 apex
    private const val PROBE_MS = 30 * 60 * 1000L   // 备用→primary 周期探测间隔
    private const val WINDOW_MS = 60_000L
    private const val FAIL_THRESHOLD = 3

    private var apexList: List<String> = listOf(CANONICAL)
    /**
     * Always contains CANONICAL, so hosts under the fallback apex stay recognised even when it is
     * not in the configured list.
     */
    @Volatile private var knownApexes: List<String> = listOf(CANONICAL)  // labelOf 用：列表 + canonical
    @Volatile private var labelMap: Map<String, String> = emptyMap()      // 逻辑 label → wire label
    @Volatile private var labelReverse: Map<String, String> = emptyMap()  // wire label → 逻辑 label
    private var apexIdx = 0

    private val failures = HashMap<String, ArrayDeque<Long>>()  // apex → 失败时刻（ms 滑动窗）
    private var switchedAtMs = 0L
    // 持久化回调：apexIdx 变更时写入，下次 attachPersistence 时恢复。
    private var persist: ((Int) -> Unit)? = null

    /**
     * Replaceable time source: reportFailure and maybeProbePrimary use it as their default now,
     * and attachPersistence stamps restores with it.
     */
    var clock: () -> Long = System::currentTimeMillis

    /**
     * Lowercase only and needs at least one dot, so "a.b" passes while "A.b" or a bare label
     * fails.
     */
    private val HOSTNAME = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$")
    private val LABEL = Regex("^[a-z0-9-]+$")

    /**
     * 配置 apex 拓扑 + label 映射。相同配置时幂等；否则重置故障转移状态。
     * apex 列表为空或含非法 host、label 含 "cfg" 键或非法字符、映射值重复时返回 false。
     */
    @Synchronized
    fun configure(
        apexes: List<String>,
        labels: Map<String, String> = emptyMap(),
    ): Boolean {
        if (apexes.isEmpty() || !apexes.all { HOSTNAME.matches(it) }) return false
        if (!labels.all { (label, wire) -> label != "cfg" && LABEL.matches(label) && LABEL.matches(wire) }) return false
        // If two logical labels mapped to the same wire label, the reverse map would lose one of
        // them, so duplicate values are rejected.
        if (labels.values.toSet().size != labels.size) return false
        // An identical configuration returns true and leaves the failover state and the index as
        // they are.
        if (apexes == apexList && labels == labelMap) return true
        apexList = apexes.toList()
        knownApexes = if (CANONICAL in apexList) apexList else apexList + CANONICAL
        labelMap = labels.toMap()
        labelReverse = labels.entries.associate { (label, wire) -> wire to label }
        apexIdx = 0
        switchedAtMs = 0L
        failures.clear()
        // The reset index 0 is written through directly, because setApexIdx is bypassed here.
        persist?.invoke(0)
        warn("configured apex=$apexList labels=$labelMap")
        return true
    }

    /** 无 label 映射的简写。 */
    fun configure(apexes: List<String>): Boolean = configure(apexes, emptyMap())

    /** 当前逻辑 label → wire label 映射。 */
    @Synchronized
    fun labels(): Map<String, String> = labelMap

    /** 启动期自举链：拓扑列表 + canonical 兜底（去重）。 */
    @Synchronized
    fun bootstrap(): List<String> = (apexList + CANONICAL).distinct()

    @Synchronized
    fun current(): String = apexList.getOrElse(apexIdx) { CANONICAL }

    @Synchronized
    fun list(): List<String> = apexList

    /** host 的逻辑 label（取匹配最长的已知 apex），不属于已知 apex 的 host 返回 null。 */
    fun labelOf(host: String): String? {
        var best = ""
        for (a in knownApexes) {
            // Skips apexes no longer than the current best, and hosts too short to hold a label
            // plus a dot, so the longest matching suffix wins.
            if (a.length <= best.length || host.length <= a.length + 1) continue
            // The dot check stops "xb.c" from matching apex "b.c". With known apexes b.c and
            // x.b.c, host a.x.b.c matches both and resolves through x.b.c to the label a.
            if (host.endsWith(a) && host[host.length - a.length - 1] == '.') best = a
        }
        if (best.isEmpty()) return null
        // The label is everything before the apex, and it may itself contain dots.
        val lbl = host.substring(0, host.length - best.length - 1)
        // Maps a wire label back to its logical name; a label with no mapping is returned as it
        // stands.
        return labelReverse[lbl] ?: lbl
    }

    /** 把 [url] 的 host 重写为 `<wireLabel>.<apex>`。非已知 apex 的 host 或无需改动时原样返回。 */
    fun rewriteTo(url: HttpUrl, apex: String): HttpUrl {
        // With labels {api: v2}, hosts v2.old.apex and api.old.apex both resolve to logical api
        // and are both rewritten to v2.<apex>.
        val lbl = labelOf(url.host) ?: return url
        val wire = labelMap[lbl] ?: lbl
        val target = "$wire.$apex"
        // Returns the same instance when the host already matches, and the interceptor detects
        // that case by identity comparison.
        return if (target == url.host) url else url.newBuilder().host(target).build()
    }

    /** 记录 [apex] 一次传输失败。若当前活跃 apex 在 60s 内达 [FAIL_THRESHOLD] 次则切换。 */
    @Synchronized
    fun reportFailure(apex: String, now: Long = clock()): Boolean {
        val q = failures.getOrPut(apex) { ArrayDeque() }
        q.addLast(now)
        // Drops timestamps at least 60 s old. With failures at 0 s, 20 s and 61 s, the first is
        // evicted and the count is 2, so no switch happens.
        while (q.isNotEmpty() && now - q.first() >= WINDOW_MS) q.removeFirst()
        if (q.size < FAIL_THRESHOLD) return false
        // Failures on an apex that is no longer current are still recorded but cannot trigger a
        // further switch. A single-apex list never switches.
        if (apex != current() || apexList.size < 2) return false
        // Clearing every history gives the next apex an empty window.
        failures.clear()
        switchedAtMs = now
        // Wraps around, so the last apex is followed by index 0.
        setApexIdx((apexIdx + 1) % apexList.size)
        warn("apex switch: $apex -> ${current()}")
        return true
    }

    /** 记录 [apex] 一次成功请求（清掉它的失败历史）。 */
    @Synchronized
    fun reportSuccess(apex: String) {
        failures.remove(apex)
    }

    /**
     * apexIdx 变更写穿持久化；未注入 persist 时只改内存状态。
     */
    private fun setApexIdx(i: Int) {
        // An unchanged index causes no persistence write.
        if (apexIdx == i) return
        apexIdx = i
        persist?.invoke(i)
    }

    /** probe primary apex：停留备用 ≥30 分钟则重置回 index 0。 */
    @Synchronized
    fun maybeProbePrimary(now: Long = clock()): Boolean {
        // With a switch at 0 ms, a call at 1,800,000 ms resets to the primary, while one at
        // 1,799,999 ms does not.
        if (apexIdx == 0 || now - switchedAtMs < PROBE_MS) return false
        switchedAtMs = 0L
        failures.clear()
        setApexIdx(0)
        warn("probe primary apex ${current()}")
        return true
    }

    /**
     * 注入持久化（read 恢复 index、write 保存）。读取的 index 在列表范围内且与当前不同时才恢复。
     * [write] 由 [setApexIdx] 在每次切换后调用。
     */
    @Synchronized
    fun attachPersistence(read: () -> Int, write: (Int) -> Unit) {
        // The writer is registered before the restore, but the restore assigns apexIdx directly
        // and writes nothing back. A later topology change through configure resets the index and
        // writes 0 through this callback.
        persist = write
        val saved = read()
        // A saved index outside the current list is ignored, leaving the current apex in place.
        if (saved in apexList.indices && saved != apexIdx) {
            apexIdx = saved
            switchedAtMs = clock()   // 恢复到备用 apex 时从现在开始计算探测间隔
        }
    }

    private fun warn(msg: String) {
        runCatching { Log.w(TAG, msg) }
    }
}
