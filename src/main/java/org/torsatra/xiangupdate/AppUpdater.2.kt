package org.torsatra.xiangupdate

/** 把更新状态映射成字典:state 名、下载百分比、失败理由、是否网络类失败。 */
fun describe(s: AppUpdater.State): Map<String, Any?> {
    val state = when (s) {
        is AppUpdater.State.Idle -> "IDLE"
        is AppUpdater.State.Probing -> "PROBING"
        is AppUpdater.State.Downloading -> "DOWNLOADING"
        is AppUpdater.State.Verifying -> "VERIFYING"
        is AppUpdater.State.Ready -> "READY"
        is AppUpdater.State.Failed -> "FAILED"
    }
    // Total is raised to at least 1, so an unknown or zero total gives 0% rather than dividing by
    // zero. For example, 512 of 2048 gives 25.
    return mapOf(
        "state" to state,
        "pct" to ((s as? AppUpdater.State.Downloading)?.let {
            (it.done * 100 / it.total.coerceAtLeast(1L)).toInt()
        } ?: 0),
        "reason" to (s as? AppUpdater.State.Failed)?.reason,
        "network" to ((s as? AppUpdater.State.Failed)?.network ?: false),
    )
}

// 非网络类的失败理由
internal val NON_NETWORK = setOf("校验失败", "改名失败", "没有可用的下载源")

private const val TAG = "AppUpdater"
