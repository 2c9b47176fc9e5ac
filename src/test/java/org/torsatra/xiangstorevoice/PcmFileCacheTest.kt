package org.torsatra.xiangstorevoice

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PcmFileCacheTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun missSynthesisesThroughTmpThenHitsFromDisk() {
        val dir = tmp.root.resolve("voice-cache/beiru-s5")
        var calls = 0
        val cache = PcmFileCache(dir) { calls++; byteArrayOf(1, 2, 3, 4) }
        val (first, firstHit) = cache.get("您有新订单")!!
        assertFalse(firstHit)
        // The name is sha256 of the UTF-8 text in hex; the .tmp file was renamed away.
        val f = cache.fileOf("您有新订单")
        assertEquals(64, f.name.removeSuffix(".pcm").length)
        assertEquals(listOf(f.name), dir.list()!!.toList())
        val (again, hit) = cache.get("您有新订单")!!
        assertTrue(hit)
        assertArrayEquals(first, again)
        assertEquals(1, calls)
        // An empty cache file is a miss and is synthesised again.
        f.writeBytes(ByteArray(0))
        assertFalse(cache.get("您有新订单")!!.second)
        assertEquals(2, calls)
    }

    @Test fun nullOrEmptySynthesisCachesNothingAndFailedRenameStillReturnsBytes() {
        val dir = tmp.root.resolve("c")
        assertNull(PcmFileCache(dir) { null }.get("a"))
        assertNull(PcmFileCache(dir) { ByteArray(0) }.get("a"))
        assertFalse(dir.exists())
        // A directory in the way of the final name makes the rename fail: the tmp file is dropped.
        val cache = PcmFileCache(dir) { byteArrayOf(9) }
        cache.fileOf("b").mkdirs()
        assertArrayEquals(byteArrayOf(9), cache.get("b")!!.first)
        assertFalse(dir.resolve(cache.fileOf("b").name + ".tmp").exists())
    }
}
