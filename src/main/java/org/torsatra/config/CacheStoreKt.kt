@file:JvmName("CacheStoreKt")

package org.torsatra.config

import org.torsatra.contract.RemoteState
import java.security.MessageDigest

/** [LoadResult] → [RemoteState] 投影。 */
fun LoadResult.toRemoteState(): RemoteState = when (this) {
    is LoadResult.Valid -> RemoteState.Valid(snapshot)
    LoadResult.NeverFetched -> RemoteState.NeverFetched
    LoadResult.Invalidated -> RemoteState.Invalidated
}

/**
 * 已验签信封 payload 的内容标识:SHA-256 摘要的小写十六进制串。
 */
fun payloadDigest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }
