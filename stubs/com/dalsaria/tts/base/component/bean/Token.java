// Stand-in for the TTS SDK core's online token bean (Token), read from the token JSON.
package com.dalsaria.tts.base.component.bean;

public class Token {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }
}
