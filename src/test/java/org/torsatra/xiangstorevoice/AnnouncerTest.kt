package org.torsatra.xiangstorevoice

import android.content.Context
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnnouncerTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun Announcer.say(vararg s: String): Boolean {
        val q = LinkedBlockingQueue<Boolean>()
        speak(s.toList()) { q += it }
        return q.poll(5, TimeUnit.SECONDS)!!
    }

    @Test fun volumeIsRestoredOnlyWhileStillRaised() {
        assertEquals(5, volumeToRestore(5, 15, 15))
        assertNull(volumeToRestore(5, 15, 10))
        assertNull(volumeToRestore(15, 15, 15))
    }

    @Test fun oneFailedSegmentFailsTheWholeAnnouncementAndUnloadWaitsForIdle() {
        PcmFileCache(File(app.filesDir, "voice-cache/beiru-s5")) { null }.fileOf("已缓存").apply {
            parentFile!!.mkdirs(); writeBytes(ByteArray(320))
        }
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val a = Announcer(app)
        // The uncached segment needs synthesis, which the refused licence stops: nothing is played.
        assertFalse(a.say("已缓存", "未缓存"))
        assertNull(shadowOf(am).lastAudioFocusRequest)
        assertFalse(a.say("   "))
        val pending = Announcer::class.java.getDeclaredField("pendingUnload").apply { isAccessible = true }
        val first = pending.get(a) as ScheduledFuture<*>
        assertTrue(first.getDelay(TimeUnit.MILLISECONDS) in Announcer.IDLE_MS - 5_000..Announcer.IDLE_MS)
        // A new announcement cancels the pending unload and schedules its own.
        assertTrue(a.say("已缓存"))
        assertTrue(first.isCancelled)
        assertFalse((pending.get(a) as ScheduledFuture<*>).isCancelled)
        a.release()
    }
}
