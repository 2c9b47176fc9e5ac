package org.torsatra.contract

/**
 * 配置值消费端口。
 */
interface ConfigSink {
    /** 启动阶段:同步安装资产侧快照。 */
    fun installStartupAssets(snapshot: FullSnapshot)

    /** 启动阶段:同步安装模块覆盖项。 */
    fun installStartupOverrides(overrides: ModuleOverrides)

    /** 启动阶段:同步安装远端状态。 */
    fun installStartupRemote(state: RemoteState)

    /** 提交整表模块覆盖项。 */
    suspend fun submitOverrides(overrides: ModuleOverrides)

    /** 提交整层远端状态。 */
    suspend fun submitRemote(state: RemoteState)
}
