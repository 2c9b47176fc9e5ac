// Stand-in for the TTS SDK core's offline engine init listener (SynthesizerOfflineInitCallback).
package com.dalsaria.tts.offline.callback;

import com.dalsaria.tts.base.component.bean.BakerError;

public interface SynthesizerOfflineInitCallback {
    void initEngineSuccess();

    void onTaskFailed(BakerError error);
}
