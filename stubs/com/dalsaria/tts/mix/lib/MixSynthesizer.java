// Stand-in for the TTS SDK core's mixed online/offline synthesizer (MixSynthesizer). Authentication
// goes to the AuthManager stand-in, which always refuses, so the engine is never initialised: init
// and synthesis report the SDK's own error codes.
package com.dalsaria.tts.mix.lib;

import android.content.Context;

import app.tts.SynthesisStatusCallback;
import app.tts.TtsEngine;
import auth.AuthManager;
import com.dalsaria.tts.base.component.BakerBaseConstants;
import com.dalsaria.tts.base.component.bean.BakerError;
import com.dalsaria.tts.base.component.bean.BakerSpeaker;
import com.dalsaria.tts.base.component.callback.SynthesizerCallback;
import com.dalsaria.tts.mix.lib.callback.SampleRate;
import com.dalsaria.tts.mix.lib.callback.SynthesisMixAuthCallback;
import com.dalsaria.tts.mix.lib.callback.SynthesizerInitCallback;

import java.util.List;

public class MixSynthesizer implements TtsEngine {
    private SynthesizerCallback callback;

    @Override
    public void firstDoAuthentication(Context context, BakerBaseConstants.SynthesisType type, String clientId,
                                      String clientSecret, String voiceOnline, String voiceOffline,
                                      SynthesisMixAuthCallback authCallback) {
        AuthManager auth = new AuthManager();
        auth.authListener = new SynthesisStatusCallback() {
            @Override
            public void onSuccess() {
                authCallback.onSuccess(type);
            }

            @Override
            public void onFailed(String msg) {
                authCallback.onFailed(msg);
            }
        };
        auth.activate(context, clientId, clientSecret);
    }

    @Override
    public void secondInitMixEngine(String[] offlineConfigs, String[] onLineConfig, List<BakerSpeaker> speakers,
                                    SynthesizerInitCallback initCallback) {
        if (initCallback != null) {
            initCallback.onTaskFailed(new BakerError(BakerBaseConstants.ERROR_CODE_AUTHOR_ERROR, "not authorised"));
        }
    }

    @Override
    public void setSynthesizerCallback(SynthesizerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void startSynthesis(List<String> texts) {
        startSynthesis(String.join("", texts));
    }

    @Override
    public void startSynthesis(String text) {
        if (callback != null) {
            callback.onTaskFailed(new BakerError(BakerBaseConstants.TTS_ENGINE_UN_INIT, "engine not initialised"));
        }
    }

    @Override
    public void setDebug(boolean isDebug) {
        BakerBaseConstants.setIsDebug(isDebug);
    }

    @Override
    public void setCacheSize(int bufferSize) {
        BakerBaseConstants.setSynthesisCacheBufferSize(bufferSize);
    }

    // Nothing is initialised, so the remaining calls have nothing to act on.
    @Override public void setSynthesisType(BakerBaseConstants.SynthesisType type) { }
    @Override public void setLanguage(String language) { }
    @Override public void setVolume(int voiceVolume) { }
    @Override public void setSpeed(int speed) { }
    @Override public void setOnlineSimpleRate(SampleRate sampleRate) { }
    @Override public void setOnLineConnectTimeOut(int timeout) { }
    @Override public void setPitch(int pitch) { }
    @Override public void setVoiceNameOffline3(int index) { }
    @Override public void setOfflineVoiceName(String name) { }
    @Override public void setVoiceNameOnline(String name) { }
    @Override public void cancelSynthesis() { }
    @Override public void resumeSynthesis() { }
    @Override public void isRefreshOfflineAuthorize() { }
    @Override public boolean refreshFrontFile(String url) { return false; }
    @Override public boolean isModelLoad(String type) { return false; }
    @Override public boolean loadModel(String type, String resUrl, String cacheDir) { return false; }
    @Override public boolean unInstallModel(String type) { return false; }
    @Override public void enableSubtitles(boolean isEnableSubtitles) { }
    @Override public void bakerPlay() { }
    @Override public void bakerStopPlay() { }
    @Override public void bakerPause() { }
    @Override public void release() { }
}
