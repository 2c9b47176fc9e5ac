package org.torsatra.contract

/** 快照来源。 */
enum class SnapshotSource { ASSETS, REMOTE, DEBUG_OVERLAY }
