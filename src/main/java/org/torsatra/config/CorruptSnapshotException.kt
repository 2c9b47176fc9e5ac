package org.torsatra.config

/**
 * 快照内容损坏时抛出的异常。
 */
class CorruptSnapshotException(message: String) : IllegalStateException(message)
