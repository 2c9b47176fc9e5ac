package org.torsatra.config

import android.util.Log
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * DoH 兜底:原线域名列表耗尽时跑一轮增强拉取。经 DNS-over-HTTPS(JSON 形)查 [name] 的 TXT 记录,
 * 每条记录的字符串段拼成一只信封;先用 [keyring] 与 [minKeyGen] 预验,只把验得过的交给
 * [applyEnvelope] —— Pipeline 的验真出口,落盘与下发仍只走那里。
 *
 * `onRaceExhausted()` 同步阻塞,调用方负责放到 IO 线程。
 */
class DohFallback(
    private val keyring: Keyring,
    private val minKeyGen: () -> Int,
    private val applyEnvelope: (ByteArray) -> PipelineOutcome,
    private val resolvers: List<String> = listOf("https://dns.primary.example/resolve", "https://dns.backup.example/resolve"),
    private val name: String = "_cfg.primary.example",
    private val client: OkHttpClient = Fetcher.defaultClient(),
) {
    private companion object {
        const val TAG = "ConfigDoh"
        const val TYPE_TXT = 16
        /** TXT 展示形里的一个带引号字符串段。 */
        val SEGMENT = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")
    }

    /** 逐个 resolver 查 TXT;首个交给 Pipeline 的信封即止,返回其结局。没有可交的信封 → null。 */
    fun onRaceExhausted(): PipelineOutcome? {
        for (resolver in resolvers) {
            val url = resolver.toHttpUrlOrNull()?.newBuilder()
                ?.addQueryParameter("name", name)?.addQueryParameter("type", "TXT")?.build() ?: continue
            val answers = try {
                client.newCall(Request.Builder().url(url).header("Accept", "application/dns-json").build())
                    .execute().use { r -> if (r.isSuccessful) r.body.string() else null }
            } catch (e: Exception) {
                null
            }?.let { txtRecords(it) } ?: continue
            for (txt in answers) {
                val env = Envelope.parse(txt) ?: continue
                // 预验不过的记录不往 Pipeline 送;Pipeline 仍会自己再验一遍。
                if (Verifier(keyring).verify(env, minKeyGen()) !is VerifyResult.Accepted) continue
                val outcome = applyEnvelope(txt.toByteArray(Charsets.UTF_8))
                runCatching { Log.i(TAG, "DoH 兜底($resolver):$outcome") }
                return outcome
            }
        }
        runCatching { Log.w(TAG, "DoH 兜底无可用信封") }
        return null
    }

    /** DoH JSON 应答 → 每条 TXT 记录拼好的文本;应答畸形 → null。 */
    private fun txtRecords(json: String): List<String>? = try {
        val o = JSONObject(json)
        if (o.optInt("Status", -1) != 0) null
        else {
            val arr = o.optJSONArray("Answer")
            (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val a = arr!!.getJSONObject(i)
                if (a.optInt("type") != TYPE_TXT) null
                else SEGMENT.findAll(a.getString("data")).joinToString("") {
                    it.groupValues[1].replace(Regex("\\\\(.)"), "$1")
                }
            }
        }
    } catch (e: Exception) {
        null
    }
}
