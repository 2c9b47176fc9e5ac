// Stand-in for the TTS SDK core's interval bean (BakerInterval), read from the engine's interval JSON.
package com.dalsaria.tts.base.component.bean;

public class BakerInterval {
    private String interval;
    private String interval_x;

    public String getInterval() {
        return interval;
    }

    public String getInterval_x() {
        return interval_x;
    }
}
