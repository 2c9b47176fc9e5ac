package org.torsatra.xiangstorevoice

import java.io.File
import java.security.MessageDigest

/** Disk cache keyed by sha256(text). Files are written to a .tmp file and then
 *  renamed onto the final .pcm name, so partially written files are never read
 *  as audio. */
class PcmFileCache(private val dir: File, private val synth: (String) -> ByteArray?) {
    fun fileOf(text: String): File {
        // The 32-byte digest becomes a 64-character hex name, so text of any length maps to a
        // fixed, filesystem-safe file name.
        val h = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return File(dir, h.joinToString("") { "%02x".format(it) } + ".pcm")
    }

    /** (pcm 字节, 是否命中)。仅未命中时触发合成;合成失败或结果为空返 null。 */
    fun get(text: String): Pair<ByteArray, Boolean>? {
        val f = fileOf(text)
        // A missing file has length 0, so missing and empty files both count as misses. A failed
        // read also falls through to synthesis.
        if (f.length() > 0) runCatching { return f.readBytes() to true }
        val got = synth(text)
        if (got == null || got.isEmpty()) return null
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, f.name + ".tmp")
            tmp.writeBytes(got)
            // A failed write or rename leaves no cache entry, but the synthesized bytes are still
            // returned.
            if (!tmp.renameTo(f)) tmp.delete()
        }
        return got to false
    }
}
