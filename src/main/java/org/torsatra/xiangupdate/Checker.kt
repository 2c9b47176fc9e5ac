package org.torsatra.xiangupdate

import java.util.concurrent.atomic.AtomicBoolean
import org.torsatra.contract.UpgradeSection

/**
 * 升级检测的判决编排:
 * read 读当前 contract 的 upgrade 段,refresh 触发一次拉取,apply 跑 UpgradeGate。
 * 返回 (本次结论, 本次读到的 section);已有检测在跑则返 null。
 * blocked 命中时直接判 BLOCK,不刷新。
 */
class Checker(
    private val read: () -> UpgradeSection?,
    private val refresh: () -> Unit,
    private val apply: (UpgradeSection?) -> UpgradeGate.Verdict,
    private val blocked: () -> Boolean,
    /** 触发拉取后等新快照出现的手段,可注入;默认用 [awaitNew]。 */
    private val await: (UpgradeSection?) -> UpgradeSection? = { prev -> awaitNew(prev, read) },
) {
    private val busy = AtomicBoolean(false)

    fun run(): Pair<UpgradeGate.Verdict, UpgradeSection?>? {
        // This check comes before the busy flag, so BLOCK is returned even while another check is
        // running, and no refresh is triggered.
        if (blocked()) return UpgradeGate.Verdict.BLOCK to read()
        // Only one run at a time. A concurrent caller gets null at once instead of waiting.
        if (!busy.compareAndSet(false, true)) return null
        try {
            val cur = read()
            // 先拿旧快照判:已是 BLOCK 就不再刷新
            if (apply(cur) == UpgradeGate.Verdict.BLOCK) return UpgradeGate.Verdict.BLOCK to cur
            refresh()
            // 等新快照出现(超时则取最后一次读到的),再判一次
            val next = await(cur)
            return apply(next) to next
        } finally {
            // The flag is cleared even when read, refresh or apply throws, so later runs are not
            // locked out.
            busy.set(false)
        }
    }
}
