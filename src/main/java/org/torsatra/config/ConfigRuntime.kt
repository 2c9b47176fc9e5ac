package org.torsatra.config

import java.util.concurrent.ExecutorService

/**
 * 远程层同步装配后持有的原语。
 */
class ConfigRuntime internal constructor(
    val cache: CacheStore,
    val keyring: Keyring,
    val keyGenStore: KeyGenStore,
    val pipeline: Pipeline,
    // 单写线程。
    internal val singleWriter: ExecutorService,
)
