// Stand-in for the TTS SDK core's error bean (BakerError): a code and a message.
package com.dalsaria.tts.base.component.bean;

public class BakerError {
    private String code;
    private String message;

    public BakerError() {
    }

    public BakerError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
