package org.torsatra.config

import java.util.concurrent.Executor
import kotlin.math.max
import kotlin.math.min

/**
 * 前后台门控调度 —— 纯逻辑，接缝全注入。
 * 三接缝：[timer]=Timer 接口；[worker]=跑抓取的执行器；
 * [fetchOnce]=执行一轮完整抓取，返回该轮是否成功(决定退避归零/累加)。
 *
 * 规则：
 *  - onForeground 防 burst：距上次抓取 < FOREGROUND_MIN_GAP_MS 则**不立即拉**、仅排定下一跳。
 *  - 串行 + 合并：inFlight 期间到点/前台 → 只置 pending、不并发拉、不计次；本轮完成后若 pending → 立即补一拍。
 *  - 退避：按 fetchOnce 返回值累计失败次数，失败时按 SHORT_BACKOFF_MS 排下一跳，超出表长取末项；成功归零。
 *  - 下一跳 = lastAttemptAt + 间隔，已过期则立即。
 *  - onForeground 时失败数归零，区间达标则 trigger()。
 */
class Scheduler(
    private val timer: Timer,
    private val worker: Executor,
    private val fetchOnce: () -> Boolean
) {
    /**
     * backoffMs needs failures ≥ 1: 1 gives 30s, 2 gives 60s, 3 or more give 120s.
     */
    companion object {
        /** 无失败时的轮询间隔。 */
        const val POLL_INTERVAL_MS = 240_000L
        /** 前台防 burst:两次抓取距离不小于此。 */
        const val FOREGROUND_MIN_GAP_MS = 60_000L
        /** 连续失败时的退避表 */
        val SHORT_BACKOFF_MS = longArrayOf(30_000L, 60_000L, 120_000L)
        /** 第 n 次连续失败的退避；超出表长取末项。 */
        internal fun backoffMs(failures: Int): Long =
            SHORT_BACKOFF_MS[min(failures, SHORT_BACKOFF_MS.size) - 1]
    }

    private val lock = Any()
    private var foreground = false
    private var failures = 0
    private var inFlight = false
    private var pending = false
    private var lastAttemptAt: Long? = null   // 最后一次抓取完成时间；null=从未抓取，调度回落 now
    private var scheduled: Timer.Handle? = null
    private var attemptCount = 0

    /** 已完成的抓取轮数。 */
    val attempts: Int get() = synchronized(lock) { attemptCount }

    fun onForeground() {
        val runNow = synchronized(lock) {
            foreground = true
            failures = 0                 // 唤醒时失败数归零
            val since = lastAttemptAt   // 上次抓取至今的区间;null(从未抓取) → 立即拉
            since == null || (timer.now() - since) >= FOREGROUND_MIN_GAP_MS
        }
        // The lock is released before trigger; if a round started meanwhile, trigger only sets
        // pending.
        if (runNow) trigger() else synchronized(lock) { scheduleNext() }
    }

    /** 进后台:只停调度、不取消在跑的抓取;回前台按防 burst 续/立即拉。 */
    fun onBackground() = synchronized(lock) { foreground = false; cancelScheduled() }

    /** 发起一轮抓取(串行)。inFlight 期间到点只置 pending(合并一拍),不并发不计次。 */
    fun trigger() {
        synchronized(lock) {
            if (inFlight) { pending = true; return }
            inFlight = true   // 发起就占位,串行
            cancelScheduled()
        }
        // Runs outside the lock, so fetchOnce never executes while holding it.
        worker.execute { runCycle() }
    }

    private fun runCycle() {
        var ok = false   // 初值 false 使异常也计失败。
        try { ok = fetchOnce() } catch (e: Exception) { ok = false }
        val hasPending = synchronized(lock) {
            inFlight = false
            ++attemptCount
            // Measured at completion, so the next poll counts from when a fetch ended, not when it
            // started.
            lastAttemptAt = timer.now()   // 本轮结束即记，不论成败
            failures = if (ok) 0 else failures + 1   // 成功归零；失败累计
            val p = pending; pending = false
            // With pending set no timer is armed here; the trigger below starts a round whose end
            // arms it.
            if (!p) scheduleNext()
            p
        }
        if (hasPending) trigger()   // 合并一拍：立即再发起
    }

    private fun scheduleNext() {   // 调用方须持锁
        cancelScheduled()
        if (!foreground) return   // 后台不排;onForeground 唤醒
        val delay = if (failures == 0) POLL_INTERVAL_MS else backoffMs(failures)
        // 从最近一次抓取起算；从未抓取则从 now 起算。
        val nextAt = (lastAttemptAt ?: timer.now()) + delay
        // Overdue slots clamp to 0, e.g. lastAttemptAt 1000, delay 30000, now 40000 gives 0.
        val delaySched = max(0L, nextAt - timer.now())
        // Firing during a round goes through trigger, so it only merges into pending.
        scheduled = timer.schedule(delaySched) { trigger() }
    }

    private fun cancelScheduled() { scheduled?.cancel(); scheduled = null }
}
