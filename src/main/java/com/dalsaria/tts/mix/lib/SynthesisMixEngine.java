/*
 * Single entry point that implements TtsEngine by forwarding every call to one MixSynthesizer,
 * created on first use. It adds only small guards: null configuration arrays and lists become
 * empty ones before the second init step, and a null or empty online voice name is dropped. Return
 * values from the model methods pass back unchanged. The media player's play thread also reaches
 * it through getInstance to resume synthesis when buffered audio runs low, so that call can arrive
 * from the play thread rather than the caller's.
 */
package com.dalsaria.tts.mix.lib;

import android.content.Context;
import android.text.TextUtils;

import app.tts.TtsEngine;
import com.dalsaria.tts.base.component.BakerBaseConstants;
import com.dalsaria.tts.base.component.bean.BakerSpeaker;
import com.dalsaria.tts.base.component.callback.SynthesizerCallback;
import com.dalsaria.tts.mix.lib.callback.SampleRate;
import com.dalsaria.tts.mix.lib.callback.SynthesisMixAuthCallback;
import com.dalsaria.tts.mix.lib.callback.SynthesizerInitCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线合成、离线合成 统一调用类
 */
public class SynthesisMixEngine implements TtsEngine {

    /**
     * Holder idiom: the singleton is built when getInstance first touches this class, and class
     * initialization makes that happen once.
     */
    private static class SynthesisMixEngineHolder {
        private static final SynthesisMixEngine instance = new SynthesisMixEngine();
    }

    public static SynthesisMixEngine getInstance() {
        return SynthesisMixEngineHolder.instance;
    }

    /**
     * Delegate behind every method, created by getEngine on the first call without any locking.
     */
    private TtsEngine engine;

    private SynthesisMixEngine() {
    }

    private TtsEngine getEngine() {
        if (engine == null) {
            engine = new MixSynthesizer();
        }
        return engine;
    }

    @Override
    public void setSynthesizerCallback(SynthesizerCallback synthesizerCallback) {
        getEngine().setSynthesizerCallback(synthesizerCallback);
    }

    @Override
    public void firstDoAuthentication(final Context context, final BakerBaseConstants.SynthesisType synthesisType,
                                      String DEVELOPER_KEY, String DEVELOPER_SECRET, String voiceNameOnline,
                                      String voiceNameOffline, final SynthesisMixAuthCallback callbackLister) {
        getEngine().firstDoAuthentication(context, synthesisType, DEVELOPER_KEY, DEVELOPER_SECRET, voiceNameOnline, voiceNameOffline, callbackLister);
    }

    @Override
    public void secondInitMixEngine(String[] offlineConfigs, String[] onLineConfig, List<BakerSpeaker> mappingConfigs,
                                    SynthesizerInitCallback synthesizerInitCallback) {
        // Example: secondInitMixEngine(null, cfg, null, cb) forwards an empty array, cfg, an empty
        // list and cb, so MixSynthesizer never gets null configs; the callback is passed through
        // even if null.
        getEngine().secondInitMixEngine(offlineConfigs == null ? new String[]{} : offlineConfigs,
                onLineConfig == null ? new String[]{} : onLineConfig,
                mappingConfigs == null ? new ArrayList<>() : mappingConfigs, synthesizerInitCallback);
    }

    @Override
    public void setSynthesisType(BakerBaseConstants.SynthesisType synthesisType) {
        getEngine().setSynthesisType(synthesisType);
    }

    @Override
    public void setVoiceNameOnline(String voiceName) {
        // A null or empty name is ignored and the previous online voice stays, unlike
        // setOfflineVoiceName, which forwards any value including null.
        if (!TextUtils.isEmpty(voiceName)) {
            getEngine().setVoiceNameOnline(voiceName);
        }

    }

    @Override
    public void setOfflineVoiceName(String voiceName) {
        getEngine().setOfflineVoiceName(voiceName);
    }

    @Override
    public void setOnlineSimpleRate(SampleRate sampleRate) {
        getEngine().setOnlineSimpleRate(sampleRate);
    }

    @Override
    public void setCacheSize(int cacheSize) {
        getEngine().setCacheSize(cacheSize);
    }

    @Override
    public void setOnLineConnectTimeOut(int onLineConnectTimeOut) {
        getEngine().setOnLineConnectTimeOut(onLineConnectTimeOut);
    }

    @Override
    @Deprecated
    public void setVoiceNameOffline3(int index) {
        getEngine().setVoiceNameOffline3(index);
    }

    @Override
    public void enableSubtitles(boolean enableSubtitles) {
        getEngine().enableSubtitles(enableSubtitles);
    }

    @Override
    public void setDebug(boolean isDebug) {
        getEngine().setDebug(isDebug);
    }

    @Override
    public void setLanguage(String language) {
        getEngine().setLanguage(language);
    }

    @Override
    public void startSynthesis(String waitForSynthText) {
        // Text goes straight through; no check on null or empty text happens here.
        getEngine().startSynthesis(waitForSynthText);
    }

    @Override
    public void startSynthesis(List<String> waitForSynthText) {
        getEngine().startSynthesis(waitForSynthText);
    }

    @Override
    public void release() {
        // release does not clear the delegate, so calls made after release reuse the same
        // MixSynthesizer rather than creating a new one.
        getEngine().release();
    }

    @Override
    public void cancelSynthesis() {
        getEngine().cancelSynthesis();
    }

    @Override
    public void bakerPause() {
        getEngine().bakerPause();
    }

    @Override
    public void resumeSynthesis() {
        // Also called by the SynthesisMediaPlayer play thread whenever BakerSynthesisData reports
        // a low cache.
        getEngine().resumeSynthesis();
    }

    @Override
    public void bakerPlay() {
        getEngine().bakerPlay();
    }

    @Override
    public void bakerStopPlay() {
        getEngine().bakerStopPlay();
    }

    @Override
    public void isRefreshOfflineAuthorize() {
        getEngine().isRefreshOfflineAuthorize();
    }

    @Override
    public boolean loadModel(String type, String resUrl, String cacheDir) {
        // This and the other boolean model methods return whatever MixSynthesizer returns; no
        // checks on type, URL or directory are made here.
        return getEngine().loadModel(type, resUrl, cacheDir);
    }

    @Override
    public boolean unInstallModel(String type) {
        return getEngine().unInstallModel(type);
    }

    @Override
    public void setSpeed(int speed) {
        getEngine().setSpeed(speed);
    }

    @Override
    public void setPitch(int pitch) {
        getEngine().setPitch(pitch);
    }

    @Override
    public void setVolume(int volume) {
        getEngine().setVolume(volume);
    }

    @Override
    public boolean isModelLoad(String type) {
        return getEngine().isModelLoad(type);
    }

    @Override
    public boolean refreshFrontFile(String url) {
        return getEngine().refreshFrontFile(url);
    }
}
