/*
 * Helpers that build signed config envelopes for tests. Each TestKey yields a keyring line
 * (kid:gen: plus base64 of the X.509-encoded public key) and signs data. envelope
 * base64url-encodes the payload and attaches one signature per key, in order.
 */
package org.torsatra.config

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** A P-256 test key: its keyring line and raw r‖s signatures. */
class TestKey(val kid: String, val gen: Int) {
    /**
     * A new key pair per instance, so two TestKeys with the same kid and gen do not verify each
     * other's signatures.
     */
    private val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    val line = "$kid:$gen:" + Base64.getEncoder().encodeToString(pair.public.encoded)
    fun der(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(data); sign() }
    /**
     * Java produces DER signatures; SigCodec converts them to raw r‖s before unpadded base64url
     * encoding.
     */
    fun sig(data: ByteArray) = b64u(SigCodec.derToRaw(der(data)))
}

fun b64u(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

fun keyring(vararg keys: TestKey) = Keyring.parse(keys.joinToString("\n") { it.line })

fun envelope(payload: String, vararg keys: TestKey, alg: String = "ES256"): String {
    val p = payload.toByteArray()
    val sigs = keys.joinToString(",") { """{"kid":"${it.kid}","sig":"${it.sig(p)}"}""" }
    return """{"alg":"$alg","payload":"${b64u(p)}","sigs":[$sigs]}"""
}

fun payload(version: Long = 1, keyGen: Int = 1, epoch: Int = 1, extra: String = ""): String =
    """{"epoch":$epoch,"version":$version,"keyGen":$keyGen,"modules":{"im":true}$extra}"""
