// Stand-in for the TTS SDK core's synthesis listener (SynthesizerCallback).
package com.dalsaria.tts.base.component.callback;

import com.dalsaria.tts.base.component.bean.BakerError;
import com.dalsaria.tts.base.component.bean.TextInterval;

import java.util.ArrayList;

public interface SynthesizerCallback {
    void onSynthesisStarted();

    void onPrepared();

    void onBinaryReceived(byte[] data, String sessionId, String sentenceId, boolean isFinal,
                          ArrayList<TextInterval> textIntervals);

    void onSynthesisCompleted();

    void onTaskFailed(BakerError error);
}
