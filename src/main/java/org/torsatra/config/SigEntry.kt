package org.torsatra.config

/**
 * 签名列表中的一条。[sigB64] 为 raw r‖s(64 字节)的 base64url 编码;算法见 [Verifier.ALG]。
 */
data class SigEntry(val kid: String, val sigB64: String)
