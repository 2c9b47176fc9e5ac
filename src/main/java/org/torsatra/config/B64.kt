package org.torsatra.config

/**
 * Base64 解码器 —— 同时支持 **标准字母表**(`+` `/`,可选 `=` padding)与
 * **URL-safe 字母表**(`-` `_`,padding 由 [allowPadding] 决定)。
 *
 * 纯 Kotlin 实现,无平台依赖。
 */
internal object B64 {
    /**
     * 把 Base64 字符串解码为字节数组。
     *
     * @param urlSafe true 用 `-`/`_`;false 用 `+`/`/`,且另一字母表视为非法字符。
     * @param allowPadding true 允许 `=` padding;false 禁止。
     */
    fun decode(s: String, urlSafe: Boolean, allowPadding: Boolean): ByteArray {
        var len = s.length
        if (allowPadding) {
            // 去掉尾部 padding;最多只允许 2 个 `=`。
            while (len > 0 && s[len - 1] == '=') len--
            require(s.length - len <= 2) { "base64 padding 超过 2 个" }
        }
        val mod = len % 4
        // 4n+1 永不合法(6 bit 至少要 8 bit 才能拼 1 字节)。
        require(mod != 1) { "base64 长度非法:$len" }
        // Example: 6 characters give 1*3 + 1 = 4 bytes, which is 36 bits with 4 left over.
        val outLen = (len / 4) * 3 + when (mod) {
            2 -> 1   // 2 字符 → 1 字节
            3 -> 2   // 3 字符 → 2 字节
            else -> 0 // 4 字符 → 3 字节(mod==0 已含在 len/4*3 里)
        }
        val out = ByteArray(outLen)
        var acc = 0   // 累积的拼接值
        var bits = 0  // 当前未输出的 bit 数
        var oi = 0    // 写输出指针
        for (i in 0 until len) {
            val c = s[i]
            val v = sextet(c, urlSafe)
            require(v >= 0) { "非法 base64 字符 '$c'(urlSafe=$urlSafe)" }
            // acc is never masked; old bits shift off the top of the Int, which does no harm
            // because only the low bits+8 bits are ever read.
            acc = (acc shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out[oi++] = ((acc ushr bits) and 0xFF).toByte()
            }
        }
        // 末尾残留的 bit 必须全为 0。
        require(((1 shl bits) - 1) and acc == 0) { "base64 尾部残留非零位" }
        check(oi == outLen)
        return out
    }

    /**
     * 给单个 base64 字符 c 返回 6-bit 值(0..63)。
     * 非法字符返回 -1。
     */
    private fun sextet(c: Char, urlSafe: Boolean): Int = when {
        c in 'A'..'Z' -> c - 'A'
        c in 'a'..'z' -> c - 'a' + 26
        c in '0'..'9' -> c - '0' + 52
        c == '-' -> if (urlSafe) 62 else -1
        c == '_' -> if (urlSafe) 63 else -1
        c == '+' -> if (urlSafe) -1 else 62
        c == '/' -> if (urlSafe) -1 else 63
        else -> -1
    }
}
