package org.torsatra.contract

/**
 * APK 更新段:版本号、SHA-256、大小与下载地址列表。
 */
data class ApkSection(
    val versionCode: Int,
    val sha256: String,
    val sizeBytes: Long,
    val urls: List<String>,
)
