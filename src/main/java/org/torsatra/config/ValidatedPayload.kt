/*
 * Holds a verified payload's metadata, key generation, signer generations and parsed snapshot,
 * plus the raw payload bytes.
 */
package org.torsatra.config

import org.torsatra.contract.FullSnapshot

/** 验签通过后的强类型结果。 */
class ValidatedPayload(
    val meta: Meta,
    val keyGen: Int,
    val signerGens: Set<Int>,
    val snapshot: FullSnapshot,
    /** 原始 payload 字节。 */
    val payloadBytes: ByteArray,
) {
    /**
     * Prints module flags and home grid ids instead of the raw byte array.
     */
    override fun toString() =
        "ValidatedPayload(meta=$meta, keyGen=$keyGen, signerGens=$signerGens, " +
            "modules=${snapshot.modules.flags}, homeGrid=${snapshot.homeGrid.map { it.id }})"
}
