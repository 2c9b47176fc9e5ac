/*
 * Outcome of Verifier.verify: Accepted carries decoded bytes and passing generations, Rejected
 * carries a reason and optional detail.
 */
package org.torsatra.config

sealed class VerifyResult {
    class Accepted(val payloadBytes: ByteArray, val signerGens: Set<Int>) : VerifyResult() {
        override fun toString() = "Accepted(payload=${payloadBytes.size}B, signerGens=$signerGens)"
    }

    data class Rejected(val reason: RejectReason, val detail: String = "") : VerifyResult()
}
