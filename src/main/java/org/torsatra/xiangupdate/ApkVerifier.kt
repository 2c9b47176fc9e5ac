/*
 * Checks a downloaded APK before it reaches the system installer and returns null on success or a
 * reason string that becomes the failure reason. verify runs its gates in a fixed order: the
 * archive must parse, the package name must match, the version must equal the expected one and
 * exceed the installed one, and the signing-certificate sets must be equal. It stops at the first
 * gate that fails.
 */
package org.torsatra.xiangupdate

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

/**
 * 下好的安装包在交给系统安装器**之前**验一遍。三道门,任一失败都返回原因字符串:
 *
 * 1. **包名** == 本机;
 * 2. **版本号** == 配置登记的,且必须比当前已装版本新;
 * 3. **签名证书** == 当前已装应用。
 *
 * Android 28+ 的签名在 signingInfo 里,老版本在 signatures 里,两路都处理,
 * 签名历史也按集合比。
 */
internal object ApkVerifier {

    /** null=通过;否则=拒绝原因(面向读者的中文,直接进 Failed.reason)。 */
    fun verify(ctx: Context, apk: File, expectVersionCode: Int): String? {
        val pm = ctx.packageManager
        val info = archiveInfo(pm, apk.path) ?: return "安装包无法解析"

        if (info.packageName != ctx.packageName) return "安装包不是小象商家(${info.packageName})"

        // The expected Int is widened to Long so the two codes compare exactly. For example, if
        // 120 is expected, a file with 121 is rejected here even though it is newer.
        val inFile = PackageInfoCompat.getLongVersionCode(info)
        if (inFile != expectVersionCode.toLong()) {
            return "版本号不符:包内 $inFile,配置 $expectVersionCode"
        }

        // 必须真比当前版本新
        val current = ownVersionCode(ctx)
        // Equal also counts as not newer: with 120 installed, a file with 120 is rejected.
        if (inFile <= current) return "不是更新的版本(包内 $inFile ≤ 当前 $current)"

        val remote = signatures(info) ?: return "读不到安装包签名"
        // Any exception while reading this app's own package info becomes null, so it is reported
        // the same way as having no certificates.
        val local = runCatching {
            signatures(pm.getPackageInfo(ctx.packageName, signingFlag()))
        }.getOrNull() ?: return "读不到当前应用签名"

        // Set equality ignores order and duplicates, but one extra or missing certificate on
        // either side rejects the package.
        if (remote != local) return "签名与当前应用不一致"
        return null
    }

    private fun signingFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }

    private fun archiveInfo(pm: PackageManager, path: String): PackageInfo? {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        return pm.getPackageArchiveInfo(path, flags)
    }

    /**
     * 取本包签名证书的文本表示集合 -- Signature.toCharsString(),直接拿来比。
     * 没有签名时返回 null。
     */
    private fun signatures(info: PackageInfo): Set<String>? {
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
            val sigInfo = info.signingInfo!!
            // With a single signer the full rotation history is compared, so both sides must share
            // the same key lineage, not just the current key.
            if (sigInfo.hasMultipleSigners()) sigInfo.apkContentsSigners
            else sigInfo.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") info.signatures
        }
        if (certs.isNullOrEmpty()) return null
        return certs.map { it.toCharsString() }.toSet()
    }
}
