package org.torsatra.config

/** URL-safe Base64 解码(RFC 4648 §5:`-`/`_`,无 padding)。非法字符 fail-loud。 */
object Base64Url {
    /**
     * Any `=`, `+` or `/` is rejected as an illegal character.
     */
    fun decode(s: String): ByteArray = B64.decode(s, urlSafe = true, allowPadding = false)
}
