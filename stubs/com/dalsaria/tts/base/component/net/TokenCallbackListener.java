// Stand-in for the TTS SDK core's online token listener (TokenCallbackListener).
package com.dalsaria.tts.base.component.net;

import com.dalsaria.tts.base.component.bean.Token;

public interface TokenCallbackListener {
    void onFailure(Exception e);

    void onSuccess(Token token);
}
