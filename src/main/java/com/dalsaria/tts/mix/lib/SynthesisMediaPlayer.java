/*
 * Plays synthesized 16-bit mono PCM through one AudioTrack, fed by a background thread that drains
 * BakerSynthesisData block by block. init builds or rebuilds the track and starts the thread.
 * play, pause and stop only change the track's play state or clear the queue, and the thread
 * reacts on its next pass. While playing, a low queue wakes synthesis through
 * SynthesisMixEngine.resumeSynthesis, and the last block of an empty queue pauses the track and
 * reports completion through the optional mediaCallback.
 */
package com.dalsaria.tts.mix.lib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalsaria.tts.base.component.BakerBaseConstants;
import com.dalsaria.tts.base.component.bean.BakerError;
import com.dalsaria.tts.base.component.bean.BakerSynthesisData;
import com.dalsaria.tts.base.component.bean.OneSecPcmBlock;
import com.dalsaria.tts.base.component.callback.LogUtils;
import com.dalsaria.tts.mix.lib.callback.SynthesizerMixMediaCallback;

/**
 * 声音播放对象
 */
public class SynthesisMediaPlayer {

    //采样率
    public int mSimpleRate = 16000;
    /**
     * Volatile so the play thread sees a track that init replaced from another thread.
     */
    public volatile AudioTrack audioTrack;
    public SynthesizerMixMediaCallback mediaCallback;


    /**
     * The shared instance is created when this holder class is first touched, not when the player
     * class loads.
     */
    public static final class SynthesisMediaPlayerHolder {
        public static SynthesisMediaPlayer instance = new SynthesisMediaPlayer();
    }

    /**
     * 播放线程
     */
    public Thread mPlayThread;

    /**
     * 初始化
     * 初始化AudioTrack
     */
    public void init(int simpleRate) {
        LogUtils.getInstance().d("BakerMediaPlayer init 开始 simpleRate-" + simpleRate);
        // The track is rebuilt only on the first call or when the rate changes, after the old one
        // is released. For example, init(16000) twice keeps the track, then init(24000) releases
        // it and builds a 24000 Hz one. A new track starts stopped, so play must be called again.
        if (audioTrack == null || mSimpleRate != simpleRate) {
            LogUtils.getInstance().d("BakerMediaPlayer init change mSimpleRate-" + mSimpleRate + ";simpleRate:" + simpleRate);
            this.mSimpleRate = simpleRate;
            if (audioTrack != null) {
                audioTrack.release();
            }
            // Minimum buffer for mono 16-bit PCM at this rate; stream mode lets the thread push
            // each block with write as it arrives.
            int bufferSize = AudioTrack.getMinBufferSize(mSimpleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSimpleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }

        //播放线程
        if (mPlayThread == null || mPlayThread.getState() == Thread.State.TERMINATED) {
            // The thread never leaves the loop except through an exception; a thread that ended
            // that way is replaced. It reads audioTrack on every pass, so a track rebuilt by a
            // later init is picked up.
            mPlayThread = new Thread(() -> {
                try {
                    while (true) {
                        // Blocks are taken only while the track is playing; otherwise the thread
                        // sleeps 500 ms and checks again, so a pause leaves the queue untouched.
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            OneSecPcmBlock pcmBlock = BakerSynthesisData.pollData();
                            // Checked after every poll, even one that returned nothing, so
                            // synthesis is asked to resume whenever the queue reports a low cache.
                            if (BakerSynthesisData.isLowCache()) {
                                SynthesisMixEngine.getInstance().resumeSynthesis();
                            }
                            if (pcmBlock != null) {
                                // Completion needs both the last flag and an empty queue; a last
                                // block with data still queued is written like any other. Without
                                // a callback the final bytes are written and the track stays
                                // playing.
                                if (pcmBlock.isLast() && BakerSynthesisData.size() == 0) {
                                    if (pcmBlock.getBlockbytes() != null)
                                        audioTrack.write(pcmBlock.getBlockbytes(), 0, pcmBlock.getBlockbytes().length);
                                    if (mediaCallback != null) {
                                        LogUtils.getInstance().d("---onCompletion---");
                                        audioTrack.pause();
                                        mediaCallback.onCompletion();
                                    }
                                } else {
                                    if (pcmBlock.getBlockbytes() != null)
                                        audioTrack.write(pcmBlock.getBlockbytes(), 0, pcmBlock.getBlockbytes().length);
                                }
                            }
                        } else {
                            Thread.sleep(500);
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the thread until the next init, including an interrupt
                    // during the sleep. It is reported only when a callback is set.
                    if (mediaCallback != null) {
                        mediaCallback.onError(new BakerError(BakerBaseConstants.ERROR_CODE_MEDIA_ERROR, "播放出现错误：" + e.getMessage()));
                        LogUtils.getInstance().d("errorCode=90006, errorMsg=" + e.getMessage());
                    }
                    return;
                }
            });
        }
        // A freshly built thread is not alive and gets started; a running one is left as is, so
        // repeated init calls never start a second thread.
        if (!mPlayThread.isAlive()) {
            mPlayThread.start();
        }
    }

    /**
     * 暂停播放，不清空合成队列，回调 noPlay
     */
    public void pause() {
        LogUtils.getInstance().d("BakerMediaPlayer pause()-1");
        if (audioTrack != null) {
            LogUtils.getInstance().d("BakerMediaPlayer pause()-2::" + audioTrack.getPlayState());
            // Only a playing track is paused, so noPlay fires once per actual pause and not on
            // repeated calls.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.pause();
                LogUtils.getInstance().d("BakerMediaPlayer pause()");
                if (mediaCallback != null) {
                    mediaCallback.noPlay();
                }
            }
        }
    }

    public void play() {
        // A new track reports stopped, so it can be started here just like a paused one; calling
        // play while already playing does nothing and sends no playing callback.
        if (audioTrack != null && (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED
                || audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)) {
            audioTrack.play();
            LogUtils.getInstance().d("BakerMediaPlayer play 开始");
            if (mediaCallback != null) {
                mediaCallback.playing();
            }
        }
    }

    /**
     * 停止，不回调完成
     */
    public void stop() {
        LogUtils.getInstance().d("BakerMediaPlayer stop ");
        // pause may fire noPlay; the queued blocks are then cleared and flush discards audio
        // written to the track but not yet played, so nothing left over plays after a stop.
        pause();
        BakerSynthesisData.clean();
        if (audioTrack != null) {
            audioTrack.flush();
        }
    }
}
