package org.torsatra.xiangim.push

/**
 * 推送 token 上报:只在会话就绪(有带会话 token 的 http)时上报当前 token,
 * 失败的留到下次 flush;上报成功之前 needsRetry() 一直为真。所有调用都在主线程。
 */
class PushTokenUploader(private val deviceId: () -> String, private val bundleId: String) {
    companion object {
        /** 第 tries 次尝试后的等待:30s 起逐次翻倍,封顶 30 分钟。 */
        fun retryDelayMs(tries: Int): Long = minOf(30_000L shl minOf(tries, 6), 30 * 60_000L)
    }

    private var http: ((String, String, Map<String, String>?, (Boolean) -> Unit) -> Unit)? = null
    private var vendor = ""
    private var token = ""
    /** 当前 token 已在本会话上报成功。 */
    private var uploaded = false

    fun setToken(vendor: String, token: String) {
        if (vendor == this.vendor && token == this.token && uploaded) return
        this.vendor = vendor; this.token = token; uploaded = false
        flush()
    }

    /** 会话就绪且有未上报的 token 时上报一次。 */
    fun flush() {
        val h = http ?: return
        if (token.isEmpty() || uploaded) return
        val sent = token
        val body = mapOf("device_id" to deviceId(), "bundle_id" to bundleId, "vendor" to vendor, "token" to sent)
        h("POST", "/v1/user/push_token", body) { ok ->
            // 会话已换/已结束,或期间换了 token:这次结果不算数
            if (ok && http === h && sent == token) uploaded = true
        }
    }

    fun needsRetry(): Boolean = !uploaded

    fun sessionReady(http: (String, String, Map<String, String>?, (Boolean) -> Unit) -> Unit) {
        this.http = http
        uploaded = false
        flush()
    }

    /** 解绑本设备(已上报过时),并丢掉本会话的 http。 */
    fun sessionEnded() {
        if (uploaded) http?.invoke("DELETE", "/v1/user/push_token?device_id=${deviceId()}&bundle_id=$bundleId", null) {}
        http = null
        uploaded = false
    }
}
