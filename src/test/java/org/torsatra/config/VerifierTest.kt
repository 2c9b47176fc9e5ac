/*
 * Covers the Verifier's gates on parsed envelopes, Keyring parsing, SigCodec's DER/raw conversion,
 * the standard and URL-safe base64 decoders, and Arbiter.judge's ordering of epoch, version and
 * content. k1 (generation 1) and k2 (generation 2) share one keyring for the verifier tests.
 */
package org.torsatra.config

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VerifierTest {
    private val k1 = TestKey("k1", 1)
    private val k2 = TestKey("k2", 2)
    private val v = Verifier(keyring(k1, k2))

    /**
     * The parse result is asserted non-null; min is the key-generation floor.
     */
    private fun verify(env: String, min: Int = 0) = v.verify(Envelope.parse(env)!!, min)
    private fun reason(env: String, min: Int = 0) = (verify(env, min) as VerifyResult.Rejected).reason

    @Test
    fun gates() {
        val p = payload()
        // Both signatures verify, so both generations are reported.
        assertEquals(setOf(1, 2), (verify(envelope(p, k1, k2)) as VerifyResult.Accepted).signerGens)
        assertEquals(RejectReason.BAD_ALG, reason(envelope(p, k1, alg = "RS256")))
        // Keys below the floor do not count; the other signature still does.
        assertEquals(RejectReason.NO_VALID_SIGNATURE, reason(envelope(p, k1), min = 2))
        assertEquals(setOf(2), (verify(envelope(p, k1, k2), min = 2) as VerifyResult.Accepted).signerGens)
        // Unknown kid k9, then an envelope with no signatures at all.
        assertEquals(RejectReason.NO_VALID_SIGNATURE, reason(envelope(p, TestKey("k9", 1))))
        assertEquals(RejectReason.NO_VALID_SIGNATURE, reason(envelope(p)))
        // Padded base64 payload and a DER signature in place of raw r‖s.
        assertEquals(RejectReason.BAD_PAYLOAD_ENCODING, reason("""{"alg":"ES256","payload":"${b64u(p.toByteArray())}=","sigs":[]}"""))
        val der = b64u(k1.der(p.toByteArray()))
        // A DER-encoded signature in the sig field is not accepted in place of raw r‖s.
        assertEquals(RejectReason.NO_VALID_SIGNATURE, reason("""{"alg":"ES256","payload":"${b64u(p.toByteArray())}","sigs":[{"kid":"k1","sig":"$der"}]}"""))
        // One byte past MAX_PAYLOAD_BYTES.
        val big = ByteArray(Verifier.MAX_PAYLOAD_BYTES + 1)
        assertEquals(RejectReason.PAYLOAD_TOO_LARGE, reason("""{"alg":"ES256","payload":"${b64u(big)}","sigs":[]}"""))
        // An envelope without a sigs field does not parse.
        assertEquals(null, Envelope.parse("""{"alg":"ES256","payload":"x"}"""))
    }

    @Test
    fun keyringParsing() {
        // Entries may be separated by ';' as well as the newline keyring() uses.
        val ring = Keyring.parse("${k1.line};${k2.line}")
        assertEquals(2, ring.maxGeneration)
        assertEquals(1, ring.entry("k1")!!.generation)
        // A blank keyring parses as empty instead of failing.
        assertEquals(0, Keyring.parse(" ").size)
        // Rejected in turn: a missing key field, generation 0, a blank kid, AAAA as key material,
        // and a duplicated line.
        for (bad in listOf("k1:1", "k1:0:${k1.line.substringAfterLast(':')}", " :1:AAAA", "k1:1:AAAA", "${k1.line}\n${k1.line}"))
            assertTrue(bad, runCatching { Keyring.parse(bad) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun sigCodec() {
        val raw = ByteArray(64).also { it[0] = 0x80.toByte(); it[63] = 5 }
        val der = SigCodec.rawToDer(raw)
        // r gets a sign byte (02 21 00 80 …), s shrinks to one byte (02 01 05).
        assertEquals(2 + 35 + 3, der.size)
        assertArrayEquals(raw, SigCodec.derToRaw(der))
        // Zero r and s each shrink to a single-byte INTEGER.
        assertArrayEquals(byteArrayOf(0x30, 6, 2, 1, 0, 2, 1, 0), SigCodec.rawToDer(ByteArray(64)))
        val bad = listOf(
            byteArrayOf(0x30, 6, 2, 1, 0, 2, 1, 0, 0),           // trailing byte
            byteArrayOf(0x30, 7, 2, 2, 0, 5, 2, 1, 0),           // non-minimal 00 05
            byteArrayOf(0x30, 6, 2, 1, 0x80.toByte(), 2, 1, 0),  // negative
            byteArrayOf(0x30, 0x81.toByte(), 6, 2, 1, 0, 2, 1, 0), // long form length
            byteArrayOf(0x30, 5, 2, 0, 2, 1, 0),                 // empty INTEGER
        )
        for (b in bad) assertTrue(runCatching { SigCodec.derToRaw(b) }.exceptionOrNull() is IllegalArgumentException)
        // Raw signatures must be exactly 64 bytes.
        assertTrue(runCatching { SigCodec.rawToDer(ByteArray(63)) }.isFailure)
    }

    @Test
    fun base64() {
        // The standard decoder takes '/', with or without padding.
        assertEquals("hi?", String(Base64Std.decode("aGk/")))
        assertEquals("hi", String(Base64Std.decode("aGk=")))
        assertEquals("hi", String(Base64Std.decode("aGk")))
        assertEquals("hi>", String(Base64Url.decode("aGk-")))
        // The URL decoder refuses padding, '/', a lone character, bad characters, and aGl, which
        // differs from aGk only in trailing bits that must be zero.
        for (bad in listOf("aGk=", "aGk/", "a", "aGl", "aG!k")) assertTrue(bad, runCatching { Base64Url.decode(bad) }.isFailure)
        assertTrue(runCatching { Base64Std.decode("a===") }.isFailure)
        assertTrue(runCatching { Base64Std.decode("aGk-") }.isFailure)
    }

    @Test
    fun arbiterTable() {
        // same defaults to true, meaning the candidate content matches the current content.
        fun j(e: Int, v: Long, cur: Meta?, same: Boolean = true) = Arbiter.judge(Meta(e, v), cur, same)
        assertEquals(Verdict.NEWER, j(1, 1, null))
        // A higher epoch wins regardless of version.
        assertEquals(Verdict.EPOCH_RESET, j(2, 1, Meta(1, 50)))
        // A lower epoch loses even with a far higher version.
        assertEquals(Verdict.SAME_OR_OLDER, j(1, 99, Meta(2, 1)))
        assertEquals(Verdict.NEWER, j(1, 6, Meta(1, 5)))
        assertEquals(Verdict.SAME_OR_OLDER, j(1, 5, Meta(1, 5)))
        // Equal meta with different content is flagged; an older version with different content is
        // still just older.
        assertEquals(Verdict.CONTENT_CHANGED, j(1, 5, Meta(1, 5), same = false))
        assertEquals(Verdict.SAME_OR_OLDER, j(1, 4, Meta(1, 5), same = false))
    }
}
