/*
 * A single fetch's outcome, which is a body with an optional ETag, a 304 NotModified, or a failure
 * reason with detail.
 */
package org.torsatra.config

/**
 * 一次拉取的结果:内容、304 未变或失败。
 */
sealed class FetchResult {
    class Body(val bytes: ByteArray, val etag: String?) : FetchResult() {
        // toString 只打大小与 etag,不打印报文内容。
        override fun toString(): String = "Body(${bytes.size}B, etag=$etag)"
    }
    object NotModified : FetchResult()
    data class Failed(val reason: FetchFailure, val detail: String = "") : FetchResult()
}
