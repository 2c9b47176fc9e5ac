/*
 * Wraps a native offline speech-synthesis engine reached through SynthesisOfflineJni as a
 * process-wide singleton. initEngine runs on a pool thread: it checks the front, back and speaker
 * files, records each speaker, writes a JSON attention file and a plain-text config into the app
 * files directory, and passes the config path to native init, which fills pTTSHandle. The tuning
 * setters and startSynthesizer then act on that handle and are refused until init has succeeded.
 * startSynthesizer queues a SynthesizeTask on a single-thread executor; the task splits the text,
 * registers a callback that buffers audio in remaining, and sends that buffer to the
 * SynthesizerCallback when interval or subtitle data arrives. Two voice maps, one for init-time
 * speakers and one for models loaded later, supply speak ids, sample rates and language checks.
 */
package com.dalsaria.tts.offline;

import android.content.Context;
import android.text.TextUtils;

import com.dalsaria.tts.base.component.BakerBaseConstants;
import com.dalsaria.tts.base.component.GsonConverter;
import com.dalsaria.tts.base.component.ThreadPoolUtil;
import com.dalsaria.tts.base.component.bean.BakerError;
import com.dalsaria.tts.base.component.bean.BakerInterval;
import com.dalsaria.tts.base.component.bean.BakerSpeaker;
import com.dalsaria.tts.base.component.bean.TextInterval;
import com.dalsaria.tts.base.component.callback.LogUtils;
import com.dalsaria.tts.base.component.callback.SynthesizerCallback;
import com.dalsaria.tts.offline.bean.BakerTtsAttention;
import com.dalsaria.tts.offline.bean.InitStatus;
import com.dalsaria.tts.offline.bean.SynthesizeStatus;
import com.dalsaria.tts.offline.bean.TimbreBean;
import com.dalsaria.tts.offline.callback.InnerCallBack;
import com.dalsaria.tts.offline.callback.SynthesizerOfflineInitCallback;
import com.dalsaria.tts.offline.util.UtilOffline;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("FieldCanBeLocal")
public class SynthesisOfflineEngine {
    /**
     * Set by initEngine; used only to find the app files directory where the attention and config
     * files are written.
     */
    private Context mContext;
    /**
     * Built from the speaker list at init; setVoice uses the size of its speaker list as the valid
     * id range.
     */
    private BakerTtsAttention ttsAttention;
    /**
     * The most recently started task. A worker compares this with itself so that a superseded task
     * does not overwrite the status of the newer one.
     */
    private volatile SynthesizeTask synthesizeTask;
    /**
     * Written by setText on the caller thread and read by the task on the worker thread; it is not
     * cleared after synthesis, so the same text can be synthesized again.
     */
    private String contentText;
    /**
     * Key into the two voice maps; startSynthesizer refuses to run unless this names a loaded
     * model that supports the current language.
     */
    private String mCurrentVoiceName;

    private SynthesizeStatus mSynthesizeStatus = SynthesizeStatus.STATUS_SYNTHESIZE_IDLE;

    /**
     * Codes 2 and 14 are handled as UTF-8 and synthesized whole; every other code is GBK-encoded
     * and split by the native engine first.
     */
    private int language = 5;
    /**
     * Zero sends buffered audio on each interval result; non-zero collects intervals and sends
     * audio only when a subtitle result arrives.
     */
    private int enableSubtitles = 0;

    /**
     * One-element array used as an out-parameter, so native init can return the engine handle;
     * element 0 is passed to every later native call.
     */
    private final long[] pTTSHandle = new long[1];
    /**
     * A single thread runs tasks one at a time, so a new task starts only after the previous run
     * has returned.
     */
    private final ExecutorService workService = Executors.newSingleThreadExecutor();
    private SynthesizerCallback callback;
    /**
     * Audio bytes from the native callback collect here until a flush sends them; it lives on the
     * engine, not the task, and is set back to null after each delivery.
     */
    byte[] remaining = null;

    private SynthesisOfflineEngine() {
    }

    /**
     * Holder idiom: the instance is created when the holder class is first loaded, and the JVM
     * guarantees that class initialization happens once.
     */
    public static SynthesisOfflineEngine getInstance() {
        return SynthesisOfflineEngineHolder.instance;
    }

    private static class SynthesisOfflineEngineHolder {
        private final static SynthesisOfflineEngine instance = new SynthesisOfflineEngine();
    }


    public boolean getInitStatus() {
        return mInitStatus == InitStatus.STATUS_INITIATED_SUC;
    }

    public boolean isInitIng() {
        return mInitStatus == InitStatus.STATUS_INITIATED_ING;
    }

    /**
     * True only in the success, idle or error states, so it is false while a task is started or
     * after a cancel.
     */
    public boolean getParamStatus() {
        return mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_SUC
                || mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_IDLE
                || mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_ERROR;

    }

    /**
     * Unlike getParamStatus, this also accepts the cancelled state but first requires a successful
     * init.
     */
    public boolean getSynthesisStatus() {
        if (!getInitStatus()) {
            return false;
        }
        return mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_SUC
                || mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_IDLE
                || mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_CANCEL
                || mSynthesizeStatus == SynthesizeStatus.STATUS_SYNTHESIZE_ERROR;

    }

    /**
     * Moves from uninitiated to initiating just before native init, then to success or error;
     * onDestroy returns it to uninitiated after a successful uninit.
     */
    private InitStatus mInitStatus = InitStatus.STATUS_UNINITIATED;

    /**
     * Returns at once; validation, file writing and native init happen on a pool thread, and the
     * result reaches initCallback from that thread. Only the language reset to 5 happens on the
     * calling thread.
     */
    public void initEngine(Context context, String[] frontPath, String[] backPath, List<BakerSpeaker> speakers, SynthesizerOfflineInitCallback initCallback) {
        this.mContext = context;
        language = 5;

        ThreadPoolUtil.execute(() -> {

            // Null or empty path arrays are rejected before any file check, and the init status is
            // left unchanged.
            if (frontPath == null || frontPath.length < 1 || backPath == null || backPath.length < 1) {
                throwInitError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "front file or back file is null!", initCallback);
                return;
            }

            // The first missing front file aborts init; the back files and speakers are then never
            // checked.
            for (String path : frontPath) {
                if (!new File(path).exists()) {
                    throwInitError("23180022", "The front file is not exist!", initCallback);
                    return;
                }
            }


            for (String path : backPath) {
                if (!new File(path).exists()) {
                    throwInitError("23180022", "The back file is not exist!", initCallback);
                    return;
                }
            }

            // A null speaker list registers no voices. Each speaker is keyed by getInfo, and its
            // list index becomes its speak id. A duplicate info key replaces the earlier entry. A
            // missing file stops the loop but leaves earlier speakers in the map.
            if (speakers != null) {
                for (int i = 0; i < speakers.size(); i++) {
                    File file = new File(speakers.get(i).getChn());
                    if (!file.exists()) {
                        throwInitError("23180022", String.format(Locale.CHINA, "The No %d speaker chn file is not exist!", i), initCallback);
                        return;
                    }
                    mInitVoiceMap.put(speakers.get(i).getInfo(),
                            new TimbreBean(i, speakers.get(i).getInfo(), speakers.get(i).getChn(), speakers.get(i).getMgvocoder()));
                    // The model is authorized by its file name and the name's length. The return
                    // code is only logged and does not stop init.
                    int ret = SynthesisOfflineJni.authorizeModel(file.getName(), file.getName().length());
                    LogUtils.getInstance().e("authorizeModel = "+ret);
                }
            }
            // Uses the enableSubtitles value at this moment, so setEnableSubtitles must be called
            // before init for the value to reach the attention file.
            ttsAttention = new BakerTtsAttention(speakers, enableSubtitles);

            String attentionFilePath = this.mContext.getFilesDir().getAbsolutePath() + File.separator + "tts_attention.json";
            UtilOffline.writeFile(attentionFilePath, new Gson().toJson(ttsAttention));
            LogUtils.getInstance().e("attentionFilePath==" + attentionFilePath);

            // For front path a and back path b, the builder produces lines "front", "a", "back",
            // "b", "back_nn_config_path <json path>" and "valid_temp_dir ". The files directory
            // follows on its own line with no trailing newline.
            String configFilePath = this.mContext.getFilesDir().getAbsolutePath() + File.separator + "tts_attn.conf";
            StringBuilder builder = new StringBuilder();
            builder.append("front").append("\n");
            for (String path : frontPath) {
                builder.append(path).append("\n");
            }

            builder.append("back").append("\n");
            for (String path : backPath) {
                builder.append(path).append("\n");
            }
            builder.append("back_nn_config_path ").append(attentionFilePath).append("\n")
                    .append("valid_temp_dir ").append("\n").append(this.mContext.getFilesDir());

            UtilOffline.writeFile(configFilePath, builder.toString());
            LogUtils.getInstance().e("configFilePath==" + configFilePath);

            // Set only here, so isInitIng reports true just while native init is running.
            mInitStatus = InitStatus.STATUS_INITIATED_ING;
            // On success the native side stores the new handle in pTTSHandle[0].
            int resCode = SynthesisOfflineJni.init(pTTSHandle, configFilePath);
            if (resCode != 0) {
                mInitStatus = InitStatus.STATUS_INITIATED_ERROR;
                throwInitError(BakerBaseConstants.ERROR_CODE_OFFLINE_INIT_ERROR, "init failed, please see the detail info from engine logs", initCallback);
            } else {
                mInitStatus = InitStatus.STATUS_INITIATED_SUC;
                if (initCallback != null) {
                    initCallback.initEngineSuccess();
                }
            }
        });
    }

    /**
     * Synchronized with onDestroy. The callback is stored first so that any validation error below
     * reaches it. The running task is cancelled before any check, so even a rejected start stops
     * the previous synthesis. Checks run in order: text, callback, init state, voice name, model
     * loaded, language match.
     */
    public synchronized void startSynthesizer(SynthesizerCallback callback) {
        this.callback = callback;
        cancelSynthesize();

        if (TextUtils.isEmpty(contentText)) {
            throwError(BakerBaseConstants.ERROR_CODE_STRING_NULL, "合成文本为空");
            return;
        }

        if (callback == null) {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "callback is null.");
            return;
        }

        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when do the task. ");
            return;
        }

        if (TextUtils.isEmpty(mCurrentVoiceName)) {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "请设置发音人");
            return;
        }

        if (!isModelLoad(mCurrentVoiceName)) {
            throwError(BakerBaseConstants.TTS_ENGINE_LOAD_MODE_ERROR, "模型尚未加载");
            return;
        }
        if (!isSupportLanguage(language, mCurrentVoiceName)) {
            throwError(BakerBaseConstants.TTS_ENGINE_LOAD_MODE_ERROR, "发音人和模型不对应");
            return;
        }

        // Runs on the calling thread before the task is queued, so onSynthesisStarted always comes
        // before onPrepared.
        callback.onSynthesisStarted();
        setSynthesizeStatus(SynthesizeStatus.STATUS_SYNTHESIZE_START);

        // Resets the native sp2Split setting to 1 on every start, whatever was set before.
        setSp2Split(1);

        // The field is replaced before execution, so the older task sees that it is no longer
        // current and skips its status updates.
        synthesizeTask = new SynthesizeTask();
        workService.execute(synthesizeTask);

    }


    /**
     * Only raises the task's flag. The worker checks it between sub-texts, and the inner callbacks
     * return -1 once it is set.
     */
    public void cancelSynthesize() {
        if (synthesizeTask != null) {
            synthesizeTask.cancel();
        }
    }

    private class SynthesizeTask implements Runnable {
        /**
         * Makes onPrepared fire once per task, on the first audio packet or the first interval
         * result, whichever comes first.
         */
        private boolean bePrepared = false; // The flag to record where is the first packet.
        /**
         * Set from other threads through cancel and read on the worker thread and in the native
         * callbacks.
         */
        private boolean forceCancel;

        public SynthesizeTask() {
        }

        @Override
        public void run() {
            // Gives the worker thread audio priority for the whole run.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            String[] textSub;
            // A task cancelled while it was still queued returns here without touching status or
            // calling any callback.
            if (forceCancel)
                return;
            try {

                // For languages 2 and 14 the whole text is one piece. Otherwise the GBK bytes go
                // to native textSub, which returns the sub-texts to synthesize in turn.
                if (language == 14 || language == 2) {
                    textSub = new String[]{contentText};

                } else {
                    // 文本预处理，获取子文本
                    byte[] pText = contentText.getBytes("gbk");
                    textSub = SynthesisOfflineJni.textSub(pTTSHandle[0], pText, pText.length, language);
                }

                // The callback is registered on the native layer again for each run, replacing the
                // previous one, so only the current task's flags and buffer logic apply.
                SynthesisOfflineJni.setInnerCallBack(new InnerCallBack() {
                    @Override
                    public int onAudioDataResult(byte[] bytes) {

                        if (forceCancel)
                            return -1;

                        if (callback != null) {
                            // If the callback is null, incoming audio is dropped and 0 is still
                            // returned.
                            if (!bePrepared) {
                                callback.onPrepared();
                                bePrepared = true;
                            }

                            byte[] temp;

                            // Each chunk is appended by allocating a new array; for example, 320
                            // buffered bytes plus a 640-byte chunk give a 960-byte buffer.
                            if (remaining != null && remaining.length > 0) {
                                temp = new byte[remaining.length + bytes.length];
                                System.arraycopy(remaining, 0, temp, 0, remaining.length);
                                System.arraycopy(bytes, 0, temp, remaining.length, bytes.length);
                            } else {
                                temp = new byte[bytes.length];
                                System.arraycopy(bytes, 0, temp, 0, bytes.length);
                            }

                            remaining = temp;
                        }

                        return 0;
                    }

                    @Override
                    public int onIntervalInfoResult(String intervalInfo) {

                        // Empty interval strings are ignored and do not trigger onPrepared.
                        if (!TextUtils.isEmpty(intervalInfo)) {
                            if (forceCancel) {
                                return -1;
                            }

                            BakerInterval bakerInterval = GsonConverter.fromJson(intervalInfo, BakerInterval.class);

                            if (callback != null) {

                                if (!bePrepared) {
                                    callback.onPrepared();
                                    bePrepared = true;
                                }
                                // With subtitles off, the buffered audio is sent together with
                                // this chunk's interval strings and the buffer is cleared, so each
                                // delivery matches one interval result.
                                if (enableSubtitles == 0) {
                                    callback.onBinaryReceived(remaining, bakerInterval.getInterval(), bakerInterval.getInterval_x(), false, new ArrayList<>());
                                    remaining = null;
                                } else {
                                    // The "&" separator is added only when the accumulated text is
                                    // longer than five characters and does not already end with
                                    // "&". A six-character total gets "&" before the next chunk; a
                                    // total of five characters or fewer is joined directly.
                                    if (totalInterval != null && totalInterval.length() > 5 && !totalInterval.endsWith("&")) {
                                        totalInterval = totalInterval + "&";
                                    }

                                    if (totalIntervalx != null && totalIntervalx.length() > 5 && !totalIntervalx.endsWith("&")) {
                                        totalIntervalx = totalIntervalx + "&";
                                    }
                                    totalInterval = totalInterval + bakerInterval.getInterval();
                                    totalIntervalx = totalIntervalx + bakerInterval.getInterval_x();
                                }
                            }
                        }
                        return 0;
                    }

                    @Override
                    public int onSubtitlesResult(String subtitlesString) {
                        if (forceCancel) {
                            return -1;
                        }

                        LogUtils.getInstance().d("subtitlesString:" + subtitlesString);

                        // With subtitles off this result is only logged. With them on, the JSON
                        // array is parsed into TextInterval items and sent with the collected
                        // audio and intervals, and then all three accumulators are reset.
                        if (enableSubtitles != 0) {
                            Type listType = new TypeToken<ArrayList<TextInterval>>() {
                            }.getType();
                            ArrayList<TextInterval> list = GsonConverter.fromJson(subtitlesString, listType);

                            callback.onBinaryReceived(remaining, totalInterval, totalIntervalx, false, list);

                            totalInterval = "";
                            totalIntervalx = "";
                            remaining = null;
                        }

                        return 0;
                    }
                });

                // A null split result ends the task with no completion callback and no status
                // change.
                if (textSub != null) {
                    for (String subText : textSub) {

                        LogUtils.getInstance().d("synthesis text:" + subText);

                        byte[] pText;

                        // 合成文本
                        if (language == 14 || language == 2) {
                            pText = subText.getBytes(StandardCharsets.UTF_8);
                        } else {
                            pText = subText.getBytes("gbk");
                        }

                        // Audio, interval and subtitle data for this sub-text arrive through the
                        // inner callback registered above.
                        int synState = SynthesisOfflineJni.synthesis(pTTSHandle[0], pText, pText.length);

                        // A non-zero engine code stops the whole task: the remaining sub-texts are
                        // skipped, the error is reported and no completion callback follows.
                        if (synState != 0) {
                            throwError(BakerBaseConstants.convertEngineErrorToSDKError(synState));
                            setSynthesizeStatus(SynthesizeStatus.STATUS_SYNTHESIZE_ERROR);
                            return;
                        }

                        // Cancellation is checked only between sub-texts, and the cancel status is
                        // set only if this task is still the current one.
                        if (forceCancel) {
                            if (synthesizeTask == this)
                                setSynthesizeStatus(SynthesizeStatus.STATUS_SYNTHESIZE_CANCEL);
                            break;
                        }


                        // Audio not yet sent by an interval or subtitle result is sent after each
                        // sub-text with empty interval strings. The subtitle accumulators are not
                        // reset here.
                        if (remaining != null && remaining.length > 0 && callback != null) {
                            callback.onBinaryReceived(remaining, "", "", false, new ArrayList<>());
                            remaining = null;
                        }
                    }
                } else {
                    return;
                }

                if (synthesizeTask == this)
                    setSynthesizeStatus(SynthesizeStatus.STATUS_SYNTHESIZE_SUC);

                // A zero-length packet marked as last tells the receiver that the stream has
                // ended, and then completion is reported; both are skipped for a cancelled task.
                if (forceCancel == false && callback != null) {
                    callback.onBinaryReceived(new byte[0], "", "", true, new ArrayList<>());
                    remaining = null;
                    callback.onSynthesisCompleted();
                }

            } catch (Exception e) {

                // Any exception, such as an encoding or JSON parse failure, sets the error status
                // even if a newer task is current, and reports a fixed code with the message.
                setSynthesizeStatus(SynthesizeStatus.STATUS_SYNTHESIZE_ERROR);
                throwError("23180014", "task error : " + e.getMessage());
                e.printStackTrace();
            }
        }


        public void cancel() {
            forceCancel = true;
        }
    }


    public void setSynthesizeStatus(SynthesizeStatus mSynthesizeStatus) {
        this.mSynthesizeStatus = mSynthesizeStatus;
    }

    /**
     * Codes 0 to 17 are accepted. The Java field is stored before the native call, so the split
     * and encoding choice changes even if the native call fails.
     */
    public void setLanguage(int language) {
        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setLanguage. ");
            return;
        }

        if (language >= 0 && language <= 17) {
            this.language = language;
            LogUtils.getInstance().d("setLanguage：" + language);
            if (SynthesisOfflineJni.setLanguage(this.pTTSHandle[0], language) != 0) {
                throwError(BakerBaseConstants.TTS_ENGINE_PARAM_ERROR, "Error happened on set language!");
            }
        } else {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Out of language range");
        }
    }

    /**
     * Levels 0 to 9 pass through convert before reaching the engine; for example, level 5 becomes
     * 100.
     */
    public void setVolume(int volume) {

        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setVolume. ");
            return;
        }

        if (volume >= 0 && volume <= 9) {
            LogUtils.getInstance().d("setVolume:" + volume);

            if (SynthesisOfflineJni.setVolume(this.pTTSHandle[0], convert(volume)) != 0) {
                throwError(BakerBaseConstants.TTS_ENGINE_PARAM_ERROR, "Error happened on set volume!");
            }

        } else {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Out of volume range");
        }
    }

    /**
     * Same range and mapping as volume; for example, speed 0 is sent as 51.
     */
    public void setSpeed(int speed) {

        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setSpeed. ");
            return;
        }
        if (speed >= 0 && speed <= 9) {
            LogUtils.getInstance().d("setSpeed:" + speed);

            if (SynthesisOfflineJni.setSpeed(pTTSHandle[0], convert(speed)) != 0) {
                throwError(BakerBaseConstants.TTS_ENGINE_PARAM_ERROR, "Error happened on set speed!");
            }
        } else {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Out of speed range");
        }
    }

    /**
     * Same range and mapping as volume; for example, pitch 9 is sent as 199.
     */
    public void setPitch(int pitch) {

        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setPitch. ");
            return;
        }
        if (pitch >= 0 && pitch <= 9) {
            LogUtils.getInstance().d("set pitch:" + pitch);

            if (SynthesisOfflineJni.setPitch(pTTSHandle[0], convert(pitch)) != 0) {
                throwError(BakerBaseConstants.TTS_ENGINE_PARAM_ERROR, "Error happened on set pitch!");
            }
        } else {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Out of pitch range");
        }
    }

    /**
     * The voice name is taken from the init map first and then from the hot-load map, so a match
     * in the hot-load map wins. This happens before the init and range checks, so the name changes
     * even when an error follows.
     */
    public void setVoice(int voice) {

        for (String key : mInitVoiceMap.keySet()) {
            TimbreBean bean = mInitVoiceMap.get(key);
            if (bean != null && bean.mSpeakId == voice) {
                mCurrentVoiceName = bean.mVoiceName;
            }
        }
        for (String key : mVoiceMap.keySet()) {
            TimbreBean bean = mVoiceMap.get(key);
            if (bean != null && bean.mSpeakId == voice) {
                mCurrentVoiceName = bean.mVoiceName;
            }
        }

        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setVoice. ");
            return;
        }

        if (ttsAttention == null || ttsAttention.getSpeakers() == null) {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Speaker is null");
            return;
        }

        // The upper bound is the number of speakers given at init, so speak ids that are not below
        // that count are rejected here.
        if (voice >= 0 && voice < ttsAttention.getSpeakers().size()) {
            LogUtils.getInstance().d("set speackId: " + voice);

            if (SynthesisOfflineJni.setSpeakerId(pTTSHandle[0], voice) != 0) {
                throwError(BakerBaseConstants.TTS_ENGINE_PARAM_ERROR, "Error happened on setSpeakerId!");
            }

        } else {
            throwError(BakerBaseConstants.ERROR_CODE_PARAMS_NOT_AVAILABLE, "Out of Speaker range");
        }
    }


    /**
     * Requires the model in either map; isModelLoad then guarantees that getVoiceId finds a real
     * id rather than its default of 0.
     */
    public void setVoiceId(String voiceName) {
        if (mInitStatus != InitStatus.STATUS_INITIATED_SUC) {
            throwError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "The engine un init when setVoice. ");
            return;
        }

        if (!isModelLoad(voiceName)) {
            throwError(BakerBaseConstants.TTS_ENGINE_LOAD_MODE_ERROR, "模型尚未加载");
            return;
        }

        mCurrentVoiceName = voiceName;
        SynthesisOfflineJni.setSpeakerId(pTTSHandle[0], getVoiceId(voiceName));
    }

    /**
     * Starts at 16000. If the voice is found (hot-load map first), the five characters after the
     * last "/mg" in its vocoder path are parsed; a path ending in "/mg24000.dat" gives 24000. Any
     * parse or bounds exception keeps 16000.
     */
    public int getSimpleRate(String voiceName) {

        int rate = 16000;
        try {
            //是否已经加载了
            TimbreBean bean = mVoiceMap.get(voiceName);
            if (bean == null) {
                bean = mInitVoiceMap.get(voiceName);
            }

            if (bean != null) {
                String mg = bean.mMgPath;
                int index = mg.lastIndexOf("/mg");
                rate = Integer.parseInt(mg.substring(index + 3, index + 8));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rate;
    }

    /**
     * Whitespace-only text is ignored and the previous text stays; accepted text is stored without
     * trimming.
     */
    public void setText(String text) {
        if (!TextUtils.isEmpty(text.trim())) {
            this.contentText = text;
        }
    }

    /**
     * Passes the value straight to the native engine using the current handle.
     */
    public void setSp2Split(int sp2Split) {
        SynthesisOfflineJni.sp2Split(pTTSHandle[0], sp2Split);
    }


    /**
     * Errors go only to the synthesis callback that was last stored; when none has been set, they
     * are dropped.
     */
    private void throwError(BakerError bakerError) {
        if (callback != null) {
            callback.onTaskFailed(bakerError);
        }
    }

    /**
     * Init errors go to the callback passed to initEngine, not to the synthesis callback.
     */
    private void throwInitError(String code, String msg, SynthesizerOfflineInitCallback callback) {
        if (callback != null) {
            callback.onTaskFailed(new BakerError(code, msg));
        }
    }


    private void throwError(String exceptionCode, String exceptionMsg) {
        if (callback != null) {
            callback.onTaskFailed(new BakerError(exceptionCode, exceptionMsg));
        }
    }

    /**
     * Synchronized with startSynthesizer. Uninit runs only after a successful init; on native
     * success it resets the status and clears both voice maps, so models must be loaded again
     * after a new init. A missing native library surfaces as UnsatisfiedLinkError and is reported
     * as an error.
     */
    public void onDestroy() {
        synchronized (this) {
            cancelSynthesize();
            try {
                if (getInitStatus()) {
                    int ret = SynthesisOfflineJni.unInit(pTTSHandle[0]);
                    if (ret == 0) {
                        mInitStatus = InitStatus.STATUS_UNINITIATED;
                        mVoiceMap.clear();
                        mInitVoiceMap.clear();
                    }
                    LogUtils.getInstance().e("onDestroy(), ret = " + ret);
                }

            } catch (UnsatisfiedLinkError e) {
                throwError("23180024", e.getMessage());
            }
        }
    }

    /**
     * Read by the inner callbacks on each result, so a change affects a running task from its next
     * callback onward.
     */
    public void setEnableSubtitles(int enableSubtitles) {
        this.enableSubtitles = enableSubtitles;
    }

    public void setDebug(boolean debug) {
        SynthesisOfflineJni.setDebug(debug);
    }


    /**
     * Models loaded after init through loadModel, keyed by the name given there; only these can be
     * uninstalled.
     */
    private final HashMap<String, TimbreBean> mVoiceMap = new HashMap<>();
    /**
     * Speakers given to initEngine, keyed by their info string, with speak ids equal to their list
     * index.
     */
    private final HashMap<String, TimbreBean> mInitVoiceMap = new HashMap<>();


    /**
     * Returns false for init-time models and for unknown names; a hot-loaded model is removed from
     * the map only when native uninstall returns 0.
     */
    public boolean unInstallModel(String soName) {
        //初始化加载的
        TimbreBean bean = mInitVoiceMap.get(soName);
        if (bean != null) {
            return false;
        }

        //热加载的
        bean = mVoiceMap.get(soName);
        if (bean == null) {
            return false;
        }

        int ret = SynthesisOfflineJni.unInstallModel(soName);

        if (ret == 0) {
            mVoiceMap.remove(soName);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 if the model is already loaded or the load succeeds, -1 if the native load worked
     * but no speak id was returned, and -2 if the native load failed. Only a result of 0 adds the
     * model to the map.
     */
    public int loadModel(String soName, String chnPath, String mgPath) {
        //是否已经加载了
        if (isModelLoad(soName)) {
            return 0;
        }

        File file = new File(chnPath);
        SynthesisOfflineJni.authorizeModel(file.getName(), file.getName().length());

        int ret = SynthesisOfflineJni.loadModel(soName, chnPath, mgPath);
        if (ret == 0) {
            int speakId = getSpeakId(soName);
            if (speakId != -1) {
                mVoiceMap.put(soName, new TimbreBean(speakId, soName, chnPath, mgPath));
            } else {
                throwError(BakerBaseConstants.TTS_ENGINE_GET_SPEAKID_ERROR, "获取Speak Id 失败");
                return -1;
            }
        } else {
            throwError(BakerBaseConstants.TTS_ENGINE_LOAD_MODE_ERROR, "热加载模型失败");
            return -2;
        }
        return 0;
    }


    /**
     * A name counts as loaded if either map has an entry for it with a non-null speak id.
     */
    public boolean isModelLoad(String soName) {
        //是否已经加载了
        if (TextUtils.isEmpty(soName)) {
            return false;
        }
        TimbreBean bean = mInitVoiceMap.get(soName);
        TimbreBean hotBean = mVoiceMap.get(soName);
        return (bean != null && bean.mSpeakId != null) || (hotBean != null && hotBean.mSpeakId != null);
    }

    /**
     * The init map is preferred; an unknown name gives 0.
     */
    private Integer getVoiceId(String voiceName) {
        TimbreBean bean = mInitVoiceMap.get(voiceName);
        if (bean != null && bean.mSpeakId != null) {
            return bean.mSpeakId;
        }

        bean = mVoiceMap.get(voiceName);
        if (bean == null) {
            return 0;
        }
        return bean.mSpeakId;
    }


    /**
     * Interval strings collected in subtitle mode between subtitle results; onSubtitlesResult
     * sends and resets them.
     */
    private String totalInterval = "";
    private String totalIntervalx = "";


    /**
     * loadModel treats -1 as failure to get an id.
     */
    private int getSpeakId(String soName) {
        return SynthesisOfflineJni.getSpeakId(soName);
    }

    /**
     * Returns the native result code unchanged.
     */
    public int refreshFrontFile(String url) {
        return SynthesisOfflineJni.refreshFrontFile(pTTSHandle[0], url);
    }


    //获取发音人 判断模型是否支持合成语言
    public boolean isSupportLanguage(int requestedLanguage, String voiceName) {
        // 0 means the language is unknown, which matches no requested language. The hot-load map
        // is checked first, then the three characters after the last "/mix" in the speaker path
        // are parsed and taken modulo 100; for example, "/mix105..." gives 105, then 5.
        int modelLanguage = 0;
        try {

            TimbreBean bean = mVoiceMap.get(voiceName);
            if (bean == null) {
                bean = mInitVoiceMap.get(voiceName);
            }

            if (bean != null) {
                String mixPath = bean.mMixPath;
                int index = mixPath.lastIndexOf("/mix");
                String modelLanguageText = mixPath.substring(index + 4, index + 7);
                LogUtils.getInstance().e("mixPath::" + mixPath + ";language::" + requestedLanguage + ";mixLanguage::" + modelLanguageText);

                modelLanguage = Integer.parseInt(modelLanguageText) % 100;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Model codes 1, 2, 3, 5 and 6 accept only the same requested code, model code 11 accepts
        // request 14, and every other pair is rejected.
        return (((modelLanguage == 1) && (requestedLanguage == 1))
                ||
                ((modelLanguage == 2) && (requestedLanguage == 2))
                ||
                ((modelLanguage == 3) && (requestedLanguage == 3))
                ||
                ((modelLanguage == 5) && (requestedLanguage == 5))
                ||
                ((modelLanguage == 6) && (requestedLanguage == 6))
                ||
                ((modelLanguage == 11) && (requestedLanguage == 14))
        );
    }

    /**
     * 参数等级转换
     */
    private int convert(int level) {

        // Levels below 5 map to 50 + 10 * level, except 0, which maps to 51. Levels from 5 upward
        // map to 25 * level - 25, except 9, which maps to 199. For example: 0→51, 1→60, 4→90,
        // 5→100, 6→125, 8→175, 9→199.
        if (level < 5) {
            if (level == 0)
                return 51;
            else
                return 50 + level * 10;
        } else {
            if (level == 9) {
                return 199;
            } else {
                return (level * 25) - 25;
            }
        }
    }
}
