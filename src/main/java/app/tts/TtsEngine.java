package app.tts;

import android.content.Context;

import com.dalsaria.tts.base.component.BakerBaseConstants;
import com.dalsaria.tts.base.component.bean.BakerSpeaker;
import com.dalsaria.tts.base.component.callback.SynthesizerCallback;
import com.dalsaria.tts.mix.lib.callback.SampleRate;
import com.dalsaria.tts.mix.lib.callback.SynthesisMixAuthCallback;
import com.dalsaria.tts.mix.lib.callback.SynthesizerInitCallback;

import java.util.List;

/**
 * TTS引擎接口，包含了tts引擎必备的方法
 */
public interface TtsEngine {

    /**
     * 第一步：
     * 鉴权并设置合成类型
     */
    void firstDoAuthentication(Context context, BakerBaseConstants.SynthesisType type, String hashMap,
                               String xRandom, String timesTamp, String sign,
                               SynthesisMixAuthCallback callback);

    /**
     * 设置合成类型
     */
    void setSynthesisType(BakerBaseConstants.SynthesisType type);

    /**
     * 第二步：
     * 初始化语音引擎
     *
     * @param offlineConfigs       离线音色
     * @param onLineConfig         在线音色
     * @param mappingConfigs       发音人列表
     * @param initCallback         引擎初始化回调接口
     */
    void secondInitMixEngine(String[] offlineConfigs, String[] onLineConfig, List<BakerSpeaker> mappingConfigs, SynthesizerInitCallback initCallback);

    /**
     * 合成多段文本
     *
     * @param ttsTexts 合成文本
     */
    void startSynthesis(List<String> ttsTexts);

    /**
     * 合成单段文本
     *
     * @param text 合成文本
     */
    void startSynthesis(String text);


    /**
     * 设置语音合成（TTS）播报文本的语种
     */
    void setLanguage(String language);

    /**
     * 设置当前音量
     *
     * @param voiceVolume 设置当前音量
     */
    void setVolume(int voiceVolume);

    /**
     * 设置当前语速
     *
     * @param speed 设置当前语速
     */
    void setSpeed(int speed);

    /**
     * 设置在线合成的采样率
     *
     * @param sampleRate 采样率
     */
    void setOnlineSimpleRate(SampleRate sampleRate);

    /**
     * 设置在线合成连接超时时间
     *
     * @param timeout 超时时间
     */
    void setOnLineConnectTimeOut(int timeout);

    /**
     * 设置语调
     */
    void setPitch(int pitch);

    /**
     * debug开关
     *
     * @param isDebug 是否开启debug
     */
    void setDebug(boolean isDebug);

    /**
     * 设置缓冲/切分片段大小
     *
     * @param bufferSize 片段大小
     */
    void setCacheSize(int bufferSize);

    /**
     * 按索引设置离线发音人
     *
     * @param index 索引
     */
    void setVoiceNameOffline3(int index);


    /**
     * 按名称设置离线发音人
     *
     * @param voiceName 发音人名称
     */
    void setOfflineVoiceName(String voiceName);

    /**
     * 按名称设置在线发音人
     *
     * @param voiceName 发音人名称
     */
    void setVoiceNameOnline(String voiceName);

    /**
     * 设置语音合成监听
     *
     * @param callback 合成监听
     */
    void setSynthesizerCallback(SynthesizerCallback callback);

    /**
     * 停止合成
     */
    void cancelSynthesis();

    /**
     * 继续合成
     */
    void resumeSynthesis();

    /**
     * 刷新离线授权
     */
    void isRefreshOfflineAuthorize();

    /**
     * 刷新前置文件
     */
    boolean refreshFrontFile(String url);

    /**
     * 判断是否加载指定模型
     */
    boolean isModelLoad(String type);

    /**
     * 加载指定模型
     */
    boolean loadModel(String type, String resUrl, String cacheDir);

    /**
     * 卸载指定模型
     */
    boolean unInstallModel(String type);


    /**
     * 是否进行字幕合成
     *
     * @param isEnableSubtitles 是否开启字幕合成
     */
    void enableSubtitles(boolean isEnableSubtitles);

    /**
     * 播放
     */
    void bakerPlay();

    /**
     * 停止
     */
    void bakerStopPlay();

    /**
     * 暂停
     */
    void bakerPause();

    /**
     * 释放资源
     */
    void release();
}
