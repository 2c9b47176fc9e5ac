package org.torsatra.config

/** 标准 Base64 解码。允许末尾 `=` padding。 */
object Base64Std {
    /**
     * Padding is optional here; unpadded input of a valid length also decodes.
     */
    fun decode(s: String): ByteArray = B64.decode(s, urlSafe = false, allowPadding = true)
}
