package org.torsatra.contract

/**
 * 升级信息：最低与最新版本号、下载地址及可选的提示文案和 APK 信息。
 */
data class UpgradeSection(
    val minVersionCode: Int,
    val latestVersionCode: Int,
    val url: String,
    val message: String? = null,
    val apk: ApkSection? = null,
)
