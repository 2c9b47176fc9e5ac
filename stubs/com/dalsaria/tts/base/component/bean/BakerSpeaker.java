// Stand-in for the TTS SDK core's speaker bean (BakerSpeaker): voice name and its model file paths.
package com.dalsaria.tts.base.component.bean;

public class BakerSpeaker {
    private final String info;
    private final String chn;
    private final String mgvocoder;

    public BakerSpeaker(String info, String chn, String mgvocoder) {
        this.info = info;
        this.chn = chn;
        this.mgvocoder = mgvocoder;
    }

    public String getInfo() {
        return info;
    }

    public String getChn() {
        return chn;
    }

    public String getMgvocoder() {
        return mgvocoder;
    }
}
