/*
 * Turns an Envelope into a VerifyResult: verify screens alg and payload size, then passes each
 * signature whose kid maps to a key at or above minKeyGen to verifyOne, collecting the generations
 * that pass.
 */
package org.torsatra.config

import java.security.GeneralSecurityException
import java.security.Signature

/**
 * ES256 验签闸门。**fail-closed**:任何异常/畸形输入均返回 Rejected,从不抛出。
 *   1) alg 必须为 ES256
 *   2) payload 做 base64url 解码,超过 65536 字节即拒绝
 *   3) 按 kid 在 keyring 中查公钥;generation 低于 minKeyGen 的公钥不参与验签
 *   4) sig = raw r‖s(64B) -> DER -> JCA 验签;任一签名通过即接受,返回通过的 generation 集合
 *
 * Signature 实例非线程安全,每次验签单独创建。
 */
class Verifier(private val keyring: Keyring) {

    companion object {
        const val ALG = "ES256"
        const val MAX_PAYLOAD_BYTES = 65536
        const val RAW_SIG_BYTES = 64
    }

    fun verify(envelope: Envelope, minKeyGen: Int): VerifyResult {
        if (envelope.alg != ALG) return VerifyResult.Rejected(RejectReason.BAD_ALG, envelope.alg)

        val payloadBytes = try {
            Base64Url.decode(envelope.payloadB64)
        } catch (e: IllegalArgumentException) {
            return VerifyResult.Rejected(RejectReason.BAD_PAYLOAD_ENCODING, e.message ?: "")
        }
        // The limit is checked after decoding, so it applies to raw bytes, not base64 text;
        // exactly 65536 bytes still passes.
        if (payloadBytes.size > MAX_PAYLOAD_BYTES)
            return VerifyResult.Rejected(RejectReason.PAYLOAD_TOO_LARGE, payloadBytes.size.toString())

        // LinkedHashSet keeps first-seen order and merges several valid signatures from one
        // generation into one entry.
        val signerGens = LinkedHashSet<Int>()
        for (sig in envelope.sigs) {
            // Unknown kids are skipped, not rejected, so one stray signature cannot veto the
            // others.
            val entry = keyring.entry(sig.kid) ?: continue
            if (entry.generation < minKeyGen) continue
            if (verifyOne(entry, sig.sigB64, payloadBytes)) signerGens.add(entry.generation)
        }
        if (signerGens.isEmpty()) return VerifyResult.Rejected(RejectReason.NO_VALID_SIGNATURE)
        return VerifyResult.Accepted(payloadBytes, signerGens)
    }

    /** 单条签名验签;畸形字节或验签异常只视为该签名不可用,返回 false。 */
    private fun verifyOne(entry: KeyEntry, sigB64: String, payloadBytes: ByteArray): Boolean {
        return try {
            val rawSig = Base64Url.decode(sigB64)
            require(rawSig.size == RAW_SIG_BYTES) { "sig 必须定长 $RAW_SIG_BYTES 字节 r‖s,实得 ${rawSig.size}" }
            val verifier = Signature.getInstance("SHA256withECDSA")  // 每次调用单独创建
            verifier.initVerify(entry.key)
            verifier.update(payloadBytes)
            // SigCodec converts raw r‖s to the DER form that JCA verify expects; false only means
            // this one signature failed.
            verifier.verify(SigCodec.rawToDer(rawSig))
        } catch (e: IllegalArgumentException) {
            false
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
