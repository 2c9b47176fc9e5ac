// Stand-in for the TTS SDK core's native engine listener (InnerCallBack); results go back to the engine.
package com.dalsaria.tts.offline.callback;

public interface InnerCallBack {
    int onAudioDataResult(byte[] bytes);

    int onIntervalInfoResult(String intervalInfo);

    int onSubtitlesResult(String subtitles);
}
