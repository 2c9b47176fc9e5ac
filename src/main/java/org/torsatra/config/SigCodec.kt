package org.torsatra.config

/**
 * ECDSA 原始 r‖s(64B) ⇄ DER 互转。纯算术，无异步。
 *
 * DER-ECDSA-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }
 *
 * 规则：
 *  - r/s 各严格 32 字节(P-256);值按 32 字节固定宽度、左补 0x00。
 *  - 首字节最高位为 1(负数 INTEGER,缺符号位前导 00)直接拒。
 *  - 多余前导 00(非最小编码,如 `00 05..`)直接拒——堵 malleability。
 *  - DER 头只认 30 L 短长(0x30 + 1 字节长度,内容<128 不需长形式)。
 */
object SigCodec {

    private const val N = 32                      // P-256 单坐标字节数
    private const val TAG_INTEGER: Byte = 0x02
    private const val TAG_SEQUENCE: Byte = 0x30

    /** DER → raw r‖s(64B)。失败一律 IllegalArgumentException。 */
    fun derToRaw(der: ByteArray): ByteArray {
        // 外层 SEQUENCE
        require(der.size >= 2) { "DER 太短:${der.size}" }
        require(der[0] == TAG_SEQUENCE) { "外层不是 SEQUENCE:0x%02x".format(der[0]) }
        val seqLen = der[1].toInt() and 0xFF
        require(seqLen < 0x80) { "不支持长形式/不定长长度:0x%02x".format(der[1]) }
        // Exact match: trailing bytes after the SEQUENCE are rejected, not ignored.
        require(seqLen + 2 == der.size) { "SEQUENCE 声明 $seqLen 字节,实际余 ${der.size - 2}" }

        val (rBytes, afterR) = readInteger(der, 2)
        val (sBytes, afterS) = readInteger(der, afterR)
        require(afterS == der.size) { "SEQUENCE 内 r/s 之后还有 ${der.size - afterS} 字节" }

        // Always 64 bytes, since each half is padded to exactly N.
        return toFixed32(rBytes, "r") + toFixed32(sBytes, "s")
    }

    /** raw r‖s(64B) → DER。输出是最小编码的 DER。 */
    fun rawToDer(raw: ByteArray): ByteArray {
        require(raw.size == N * 2) { "r‖s 必须 ${N * 2} 字节,实得 ${raw.size}" }
        // Each INTEGER takes 3 to 35 bytes, so the body is 6 to 70.
        val seqBody = encodeInteger(raw.copyOfRange(0, N)) + encodeInteger(raw.copyOfRange(N, N * 2))
        check(seqBody.size < 0x80) { "SEQUENCE body 意外超长:${seqBody.size}" } // ECDSA r/s 恒<72,绝不溢出单字节长度
        return byteArrayOf(TAG_SEQUENCE, seqBody.size.toByte()) + seqBody
    }

    // ---- 内部 ----

    /**
     * 解码一个 DER INTEGER,返回 (整数值字节, 下一个 offset)。
     * 不在此去符号位或固定宽度——由 [toFixed32] 统一校验。
     */
    private fun readInteger(b: ByteArray, off: Int): Pair<ByteArray, Int> {
        require(off + 2 <= b.size) { "INTEGER 头截断于 offset=$off" }
        require(b[off] == TAG_INTEGER) { "期望 INTEGER,实得 tag 0x%02x".format(b[off]) }
        val len = b[off + 1].toInt() and 0xFF
        // Zero length is rejected; an INTEGER needs at least one content byte.
        require(len in 1..0x7F) { "INTEGER 长度非法:$len" } // P-256 r/s ~32B,短形式足够
        val start = off + 2
        require(start + len <= b.size) { "INTEGER 长度 $len 越界" }
        return b.copyOfRange(start, start + len) to (start + len)
    }

    /**
     * 把 DER INTEGER 值字节(允许 ≤33 字节、唯一一个 0x00 前导符号位)规范成 32 字节固定宽度、左补零。
     * [name] 仅用于错误信息。
     */
    private fun toFixed32(v: ByteArray, name: String): ByteArray {
        require(v.isNotEmpty()) { "$name 的 INTEGER 值为空" }
        require((v[0].toInt() and 0x80) == 0) { "$name 是负数 INTEGER(缺符号位前导 00)" }
        // 多余前导 00:存在一个前导 00 且下一字节最高位也是 0 ⇒ 非最小编码。
        if (v[0].toInt() == 0 && v.size > 1 && (v[1].toInt() and 0x80) == 0) {
            throw IllegalArgumentException("$name 非最小编码:多余的前导 00")
        }
        val stripped = if (v[0].toInt() == 0) v.copyOfRange(1, v.size) else v
        // Catches 33 bytes without a sign byte, and any value longer than 33 bytes.
        require(stripped.size <= N) { "$name 剥去符号位后 ${stripped.size} 字节 > $N" }
        val out = ByteArray(N)
        // Left-pads: a 1-byte value 05 becomes 31 zero bytes followed by 05.
        stripped.copyInto(out, destinationOffset = N - stripped.size)
        return out
    }

    /** 把定长大端整数(r 或 s 各 N 字节)编码成 DER INTEGER:去掉可省的前导 00,必要时加回 1 字节符号前导。 */
    private fun encodeInteger(magnitude: ByteArray): ByteArray {
        // 去掉可省的前导零(保留至少 1 字节);全零时编码为 0x00,不抛。
        var i = 0
        // Stops at the last byte, so 32 zero bytes encode as the single byte 00.
        while (i < magnitude.size - 1 && magnitude[i].toInt() == 0) i++
        var v = magnitude.copyOfRange(i, magnitude.size)
        // 最小编码:若最高位为 1,加 1 字节 0x00 前导保持正数。
        if ((v[0].toInt() and 0x80) != 0) v = byteArrayOf(0) + v
        // Content is at most 33 bytes, so the length fits one short-form byte; an r starting 0x80
        // gives 02 21 00 80 ….
        return byteArrayOf(TAG_INTEGER, v.size.toByte()) + v
    }
}
