/*
 * Runs Timer tasks on a ScheduledExecutorService, by default one thread named config-timer, so
 * scheduled tasks run one after another.
 */
package org.torsatra.config

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * [Timer] 的 ScheduledExecutorService 实现。时间取自单调时钟 System.nanoTime；
 * 计划任务只存在于进程内存，进程死即随之消失。
 */
class RealTimer(
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "config-timer") }
) : Timer {
    // nanoTime has an arbitrary origin, so this millisecond value is meaningful only as a
    // difference between two now() calls.
    override fun now(): Long = System.nanoTime() / 1_000_000

    override fun schedule(delayMs: Long, task: () -> Unit): Timer.Handle {
        val f = executor.schedule(Runnable { task() }, delayMs, TimeUnit.MILLISECONDS)
        return Timer.Handle { f.cancel(false) }   // 不打断在跑的任务
    }
}
