package com.dalsaria.tts.mix.lib

import android.media.AudioTrack
import app.tts.TtsEngine
import com.dalsaria.tts.base.component.bean.BakerError
import com.dalsaria.tts.base.component.bean.BakerSynthesisData
import com.dalsaria.tts.mix.lib.callback.SynthesizerMixMediaCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SynthesisMixEngineTest {
    @Test fun nullInitArgumentsBecomeEmptyAndEmptyOnlineVoiceIsIgnored() {
        val calls = mutableListOf<Pair<String, List<Any?>>>()
        val recorder = Proxy.newProxyInstance(TtsEngine::class.java.classLoader, arrayOf(TtsEngine::class.java)) { _, m, a ->
            calls += m.name to (a?.toList() ?: emptyList()); null
        } as TtsEngine
        val field = SynthesisMixEngine::class.java.getDeclaredField("engine").apply { isAccessible = true }
        val engine = SynthesisMixEngine.getInstance()
        val saved = field.get(engine)
        field.set(engine, recorder)
        try {
            engine.secondInitMixEngine(null, null, null, null)
            engine.setVoiceNameOnline("")
            engine.setVoiceNameOnline(null)
            engine.setVoiceNameOnline("v1")
            engine.setOfflineVoiceName(null)
        } finally {
            field.set(engine, saved)
        }
        val (name, args) = calls[0]
        assertEquals("secondInitMixEngine", name)
        assertArrayEquals(arrayOf<String>(), args[0] as Array<*>)
        assertArrayEquals(arrayOf<String>(), args[1] as Array<*>)
        assertEquals(emptyList<Any>(), args[2])
        assertEquals(null, args[3])
        assertEquals(listOf("setVoiceNameOnline" to listOf("v1"), "setOfflineVoiceName" to listOf(null)), calls.drop(1))
    }

    @Test fun mediaPlayerRebuildsTrackOnRateChangeAndPlaysRegroupedBlocksToCompletion() {
        BakerSynthesisData.clean()
        val events = LinkedBlockingQueue<String>()
        val player = SynthesisMediaPlayer()
        val cb = object : SynthesizerMixMediaCallback() {
            override fun playing() { events += "playing" }
            override fun noPlay() { events += "noPlay" }
            override fun onError(error: BakerError) { events += "error ${error.code}" }
            override fun onCompletion() { events += "completion" }
        }
        player.mediaCallback = cb
        player.init(16000)
        val first = player.audioTrack
        val thread = player.mPlayThread
        player.init(16000)
        assertSame(first, player.audioTrack)
        player.init(24000)
        assertNotSame(first, player.audioTrack)
        assertEquals(24000, player.audioTrack.sampleRate)
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.state)
        assertSame(thread, player.mPlayThread)
        try {
            // 1000 + 7000 bytes: two full 3200-byte blocks, then the 1600-byte tail padded and marked last.
            cb.onBinaryReceived(ByteArray(1000) { 1 }, "s", "1", false, null)
            assertEquals(0, BakerSynthesisData.size())
            cb.onBinaryReceived(ByteArray(7000) { 2 }, "s", "2", true, null)
            assertEquals(3, BakerSynthesisData.size())
            player.play()
            assertEquals("playing", events.poll(1, TimeUnit.SECONDS))
            assertEquals("completion", events.poll(3, TimeUnit.SECONDS))
            assertEquals(0, BakerSynthesisData.size())
            assertEquals(AudioTrack.PLAYSTATE_PAUSED, player.audioTrack.playState)
            // stop on a paused track reports nothing and clears what is queued.
            cb.onBinaryReceived(ByteArray(3200), "s", "3", false, null)
            player.stop()
            assertEquals(0, BakerSynthesisData.size())
            assertTrue(events.isEmpty())
            // A play thread ended by an error is replaced by the next init.
            thread.interrupt()
            thread.join(2000)
            assertEquals("error 23180021", events.poll(1, TimeUnit.SECONDS))
            player.init(24000)
            assertTrue(player.mPlayThread.isAlive)
        } finally {
            player.mediaCallback = null
            player.mPlayThread.interrupt()
        }
    }
}
