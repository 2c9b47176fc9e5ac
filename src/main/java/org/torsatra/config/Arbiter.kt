package org.torsatra.config

/**
 * 缓存仲裁裁决器 —— 新数据是否允许替换当前缓存。
 *
 * 判定依据 [Meta] 的两个字段：
 *
 *  - `epoch`   —— 坐标系纪元。
 *  - `version` —— 配置内容基线号。
 *
 * ### 规则真值表
 *
 * ```
 *  current == null                         → NEWER
 *  incomingEpoch  > currentEpoch           → EPOCH_RESET
 *  incomingEpoch  < currentEpoch           → SAME_OR_OLDER
 *  incomingVersion > currentVersion        → NEWER
 *  incomingVersion == currentVersion       → sameContent ? SAME_OR_OLDER : CONTENT_CHANGED
 *  incomingVersion < currentVersion        → SAME_OR_OLDER
 * ```
 */
object Arbiter {

    /**
     * Epoch is compared before version, so incoming (epoch 2, version 1) against current (1, 50)
     * gives EPOCH_RESET. sameContent defaults to true, so a caller that passes nothing treats an
     * equal version as SAME_OR_OLDER.
     */
    fun judge(incoming: Meta, current: Meta?, sameContent: Boolean = true): Verdict {
        if (current == null) return Verdict.NEWER
        if (incoming.epoch > current.epoch) return Verdict.EPOCH_RESET
        if (incoming.epoch < current.epoch) return Verdict.SAME_OR_OLDER
        // epoch 相同：按 version 单调判定。
        if (incoming.version > current.version) return Verdict.NEWER
        // version 相同——按内容是否有变判定。
        if (incoming.version == current.version) {
            return if (sameContent) Verdict.SAME_OR_OLDER else Verdict.CONTENT_CHANGED
        }
        return Verdict.SAME_OR_OLDER
    }
}
