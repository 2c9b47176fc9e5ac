/*
 * Parses signed-envelope JSON into an algorithm, a Base64 payload and (kid, sig) pairs, without
 * checking signatures.
 */
package org.torsatra.config

import org.json.JSONException
import org.json.JSONObject

/**
 * 信封 JSON 的 data 形态:算法、payload(Base64)与签名列表。端侧只解析,不重算规范化。
 */
data class Envelope(val alg: String, val payloadB64: String, val sigs: List<SigEntry>) {
    companion object {
        /**
         * Any JSONException, such as a missing "sigs" key or a field that is not a string, yields
         * null. An empty sigs array gives an empty list.
         */
        fun parse(json: String): Envelope? {
            return try {
                val o = JSONObject(json)
                val sigsArr = o.getJSONArray("sigs")
                Envelope(
                    alg = o.getString("alg"),
                    payloadB64 = o.getString("payload"),
                    sigs = (0 until sigsArr.length()).map {
                        val s = sigsArr.getJSONObject(it)
                        SigEntry(s.getString("kid"), s.getString("sig"))
                    },
                )
            } catch (e: JSONException) {
                null // 形状不对 = 错信封
            }
        }
    }
}
