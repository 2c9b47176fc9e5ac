/*
 * Turns text into 16-bit mono PCM with an offline mix synthesis engine and plays it through
 * AudioTrack. load copies voice assets into app storage, authenticates, then initialises the
 * engine, and tracks progress through the loaded flag and loadLatch. synthBlocking waits on that
 * latch first, so it can be called while loading is still under way. synthBlocking and
 * playBlocking each block the calling thread, and stop, called from another thread, ends both
 * through the stopped flag, the shared track and cancelSynthesis. release runs stop then unload,
 * so a later load starts again from authentication.
 */
package org.torsatra.xiangstorevoice

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log

import com.dalsaria.tts.base.component.BakerBaseConstants
import com.dalsaria.tts.base.component.bean.BakerError
import com.dalsaria.tts.base.component.bean.BakerSpeaker
import com.dalsaria.tts.base.component.bean.TextInterval
import com.dalsaria.tts.mix.lib.SynthesisMixEngine
import com.dalsaria.tts.mix.lib.callback.SynthesisMixAuthCallback
import com.dalsaria.tts.mix.lib.callback.SynthesisMixCallback
import com.dalsaria.tts.mix.lib.callback.SynthesizerInitCallback
import com.dalsaria.tts.offline.SynthesisOfflineEngine

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Bake identity stamp: "$version;" followed by the name=value pairs of [files], joined with ";". */
fun bakerStamp(version: String, files: List<Pair<String, Long>>): String =
    files.joinToString(prefix = "$version;", separator = ";") { (n, l) -> "$n=$l" }

/** 离线合成(SynthesisMixEngine)+ AudioTrack 播放 16-bit 单声道 PCM。 */
class Speaker(private val ctx: Context) {
    /**
     * The engine comes from getInstance, and synthBlocking installs a fresh callback on it for
     * each call.
     */
    private val engine = SynthesisMixEngine.getInstance()
    @Volatile private var loaded = false
    /** Set while a load is under way; counted down when it succeeds or fails. */
    @Volatile private var loadLatch: CountDownLatch? = null
    /**
     * Holds the track being played so that stop on another thread can halt it; it is null outside
     * playBlocking.
     */
    @Volatile private var track: AudioTrack? = null
    /**
     * stop sets this flag and each playBlocking clears it at the start; the playback loop polls
     * it.
     */
    @Volatile private var stopped = false

    /** 拷音色文件、鉴权、初始化引擎;就绪后调 onReady。已加载直接回调,加载中不重复发起。 */
    fun load(onReady: () -> Unit) {
        // If the engine is already loaded, onReady runs at once. While a load is in progress, the
        // call returns without ever invoking this onReady.
        if (loaded) return onReady()
        if (loadLatch != null) return
        val latch = CountDownLatch(1).also { loadLatch = it }
        // On any failure the latch is cleared and released, so waiting synthBlocking calls wake
        // and see loaded=false, and a later load can start again.
        val fail = { why: String -> Log.w(TAG, "load failed: $why"); loadLatch = null; latch.countDown() }
        // A copy error is reported through fail and returns before authentication.
        val files = runCatching { prepareVoiceFiles() }.getOrElse { return fail("voice files: $it") }
        // Voice files are chosen by name prefix: front and back files form the resource list, and
        // the first mix and mg files go to the speaker.
        fun pick(prefix: String) = files.filter { it.name.startsWith(prefix) }.map { it.path }
        // Authentication uses client values from BuildConfig, and engine initialisation starts
        // only in its success callback.
        engine.firstDoAuthentication(ctx, BakerBaseConstants.SynthesisType.OFFLINE, BuildConfig.BAKER_CLIENT_ID,
            BuildConfig.BAKER_SECRET, "", VOICE, object : SynthesisMixAuthCallback {
                override fun onSuccess(type: BakerBaseConstants.SynthesisType) = engine.secondInitMixEngine(
                    (pick("front") + pick("back")).toTypedArray(), null,
                    listOf(BakerSpeaker(VOICE, pick("mix").firstOrNull(), pick("mg").firstOrNull())),
                    object : SynthesizerInitCallback {
                        // loaded is set before the latch opens, so a waiter released here sees the
                        // engine as ready.
                        override fun onSuccess() { loaded = true; loadLatch = null; latch.countDown(); onReady() }
                        override fun onTaskFailed(error: BakerError) = fail("init ${error.code} ${error.message}")
                    })

                override fun onFailed(error: String) = fail("auth $error")
            })
    }

    /** 合成一段文本,返回完整 PCM;未加载、失败或超时返回 null。 */
    fun synthBlocking(text: String): ByteArray? {
        // This waits up to LOAD_WAIT_S only while a load is running; otherwise it returns at once
        // and the loaded check decides.
        loadLatch?.await(LOAD_WAIT_S, TimeUnit.SECONDS)
        if (!loaded) return null
        val out = ByteArrayOutputStream()
        val done = CountDownLatch(1)
        var ok = false
        // PCM chunks collect in out until completion or failure releases done.
        engine.setSynthesizerCallback(object : SynthesisMixCallback() {
            override fun onSynthesisStarted() {}
            override fun onPrepared() {}
            override fun onBinaryReceived(data: ByteArray?, sessionId: String?, sentenceId: String?,
                                          isFinal: Boolean, textIntervals: ArrayList<TextInterval>?) {
                data?.let { out.write(it) }
            }
            override fun onSynthesisCompleted() { ok = true; done.countDown() }
            override fun onTaskFailed(error: BakerError) {
                Log.w(TAG, "synth failed: ${error.code} ${error.message}"); done.countDown()
            }
        })
        engine.startSynthesis(text)
        // On timeout the synthesis is cancelled. The buffer is returned only if completion was
        // reported, so partial audio is dropped.
        if (!done.await(SYNTH_WAIT_S, TimeUnit.SECONDS)) engine.cancelSynthesis()
        return if (ok) out.toByteArray() else null
    }

    /**
     * 阻塞播放,播完返回 true;被 stop 或出错返回 false。stream=false 时整段装入 MODE_STATIC 缓冲。
     */
    fun playBlocking(pcm: ByteArray, stream: Boolean): Boolean {
        stopped = false
        // The sample rate comes from the offline engine for the same voice, so playback speed
        // matches the synthesised PCM.
        val rate = SynthesisOfflineEngine.getInstance().getSimpleRate(VOICE)
        val t = runCatching {
            // Static mode sizes the buffer to the whole clip and fills it before play. Stream mode
            // uses the minimum buffer size and writes after play, where the write blocks while the
            // track drains.
            AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                if (stream) AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                else pcm.size, if (stream) AudioTrack.MODE_STREAM else AudioTrack.MODE_STATIC)
        }.getOrElse { Log.w(TAG, "AudioTrack: $it"); return false }
        track = t
        return try {
            if (!stream) t.write(pcm, 0, pcm.size)
            t.play()
            if (stream) t.write(pcm, 0, pcm.size)
            // 2 bytes per frame (16-bit mono): wait until the head has passed every frame.
            while (!stopped && t.playbackHeadPosition < pcm.size / 2) Thread.sleep(20)
            // A stop during playback makes this false even though the loop has exited.
            !stopped
        } catch (e: Exception) {
            Log.w(TAG, "play failed: $e")
            false
        } finally {
            // The track is released on every path, errors included, and the shared reference is
            // cleared first.
            track = null
            t.release()
        }
    }

    /** 停止当前播放与合成。 */
    fun stop() {
        stopped = true
        // track may already be null or released, and runCatching absorbs any exception from stop.
        runCatching { track?.stop() }
        engine.cancelSynthesis()
    }

    /** 卸载引擎,下次 load 重新鉴权初始化。 */
    fun unload() {
        // The engine is released only after a completed load.
        if (loaded) engine.release()
        loaded = false
    }

    fun release() {
        stop()
        unload()
    }

    /** assets/tts 下的音色文件拷到 files/tts;印记(bakerStamp)未变则不重拷。 */
    private fun prepareVoiceFiles(): List<File> {
        val dir = File(ctx.filesDir, "tts").apply { mkdirs() }
        val names = ctx.assets.list("tts").orEmpty().sorted()
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName.orEmpty()
        // Each asset's size is taken from available() on its opened stream.
        val stamp = bakerStamp(version, names.map { n -> n to ctx.assets.open("tts/$n").use { it.available().toLong() } })
        val stampFile = File(dir, "stamp")
        // Assets are copied again when the stamp file is missing or differs, which happens after a
        // version change or when an asset size changes. The stamp is written last, so an
        // interrupted copy is redone on the next load.
        if (!stampFile.exists() || stampFile.readText() != stamp) {
            for (n in names) ctx.assets.open("tts/$n").use { i -> File(dir, n).outputStream().use { i.copyTo(it) } }
            stampFile.writeText(stamp)
        }
        return names.map { File(dir, it) }
    }

    companion object {
        private const val TAG = "StoreVoice"
        // 离线发音人;PCM 缓存目录同名(voice-cache/beiru-s5)
        private const val VOICE = "beiru-s5"
        /**
         * Both waits are measured in seconds.
         */
        private const val LOAD_WAIT_S = 30L
        private const val SYNTH_WAIT_S = 30L
    }
}
