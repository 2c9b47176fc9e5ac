// Stand-in for the TTS SDK core's authorised voice name bean (BakerNameBean), read from the server's JSON.
package com.dalsaria.tts.base.component.bean;

public class BakerNameBean {
    private String chPbFileName;

    public String getChPbFileName() {
        return chPbFileName;
    }
}
