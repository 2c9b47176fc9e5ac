/*
 * Speaks a list of text segments. Each non-blank segment is read from a PCM file cache, or
 * synthesized by Speaker on a miss. The segments are joined into one buffer and played once, with
 * the volume raised and audio focus held. All speak work runs on one single-thread scheduled
 * worker. After each speak, that worker schedules the engine to unload after IDLE_MS, and the next
 * speak cancels the pending unload. release stops the worker before it releases the speaker.
 */
package org.torsatra.xiangstorevoice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** 播后音量仍是抬上去的值才恢复原音量;期间用户手动调过则保留其设定。 */
fun volumeToRestore(original: Int, raised: Int, now: Int): Int? =
    if (original != raised && now == raised) original else null

/** 分段合成文本(带 PCM 缓存),拼成一段后一次性播报。 */
class Announcer(private val ctx: Context) {
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val speaker = Speaker(ctx)
    private val cache =
        PcmFileCache(File(ctx.filesDir, "voice-cache/beiru-s5")) { speaker.load {}; speaker.synthBlocking(it) }
    /**
     * Read and written only on the worker thread.
     */
    private var pendingUnload: ScheduledFuture<*>? = null

    /** 严格顺序逐段,一次音频会话,done 回传是否整段播出。 */
    fun speak(segments: List<String>, done: (Boolean) -> Unit) {
        worker.execute {
            pendingUnload?.cancel(false)   // 取消待执行的卸载
            var hit = 0
            var total = 0
            // 各段 PCM 先拼好,再在一次音频会话里播出
            val pcm = ByteArrayOutputStream()
            for (seg in segments) {
                if (seg.isBlank()) continue
                // A null result means synthesis failed; that segment is not counted in total.
                val (bytes, cacheHit) = cache.get(seg) ?: run {
                    // 合成失败:跳过这段
                    Log.w(TAG, "SEG-FAIL: $seg")
                    continue
                }
                total++
                if (cacheHit) hit++
                pcm.write(bytes)
            }
            Log.i(TAG, "播报 $total 段,缓存命中 $hit/$total:${segments.joinToString("")}")
            // Success needs bytes, every non-blank segment produced, and playback returning true.
            // For example, 3 non-blank segments with one failure give total 2, which is not 3, so
            // loud is never called and done gets false.
            val ok = pcm.size() > 0 && total == segments.count { it.isNotBlank() } &&
                loud { speaker.playBlocking(pcm.toByteArray(), false) }
            // 空闲 IDLE_MS 后卸载语音引擎
            pendingUnload = worker.schedule({ speaker.unload() }, IDLE_MS, TimeUnit.MILLISECONDS)
            // done is called on the worker thread.
            done(ok)
        }
    }

    /** 临时把媒体音量抬到最大并申请音频焦点后播放,播完释放焦点并按需恢复音量。 */
    private fun loud(play: () -> Boolean): Boolean {
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // orig is captured before the raise so it can be restored in finally.
        val orig = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // 已是最大音量则不动
        if (orig != max) runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0) }
            .onFailure { Log.w(TAG, "抬音量失败(勿扰/固定音量设备?): $it") }
        // Focus is requested only on API 26 and above, as transient with ducking allowed; on older
        // versions playback runs without focus.
        val focus = if (Build.VERSION.SDK_INT >= 26)
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build().also { am.requestAudioFocus(it) }
        else null
        try {
            return play()
        } finally {
            // Being in finally, focus release and volume restore run even if play throws.
            if (focus != null && Build.VERSION.SDK_INT >= 26) am.abandonAudioFocusRequest(focus)
            // The volume is restored only if this call changed it and the user has not changed it
            // since. With orig 5 and max 15, a current value of 15 restores 5, while a current
            // value of 10 gives null and the volume stays.
            volumeToRestore(orig, max, am.getStreamVolume(AudioManager.STREAM_MUSIC))?.let { restore ->
                runCatching { am.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0) }
            }
            Log.i(TAG, "音量 $orig→$max,播后 ${am.getStreamVolume(AudioManager.STREAM_MUSIC)}")
        }
    }

    fun stop() {
        // This runs directly on the caller's thread rather than on the worker, so it does not
        // queue behind a running speak job.
        speaker.stop()
    }

    /**
     * shutdownNow also drops a pending unload and interrupts a running job; the speaker is released
     * once the worker has stopped, so it is still touched from one thread at a time.
     */
    fun release() { worker.shutdownNow(); worker.awaitTermination(1, TimeUnit.SECONDS); speaker.release() }

    companion object {
        private const val TAG = "StoreVoice"
        // 空闲超过此时长卸载语音引擎
        const val IDLE_MS = 180_000L
    }
}
