/*
 * Handles token fetch results with a retry budget kept in AuthorizationOnLine.retryCount. A
 * failure or an empty token spends one retry while any remain; otherwise it reports to the shared
 * listener. A good token goes to OnlineTokenStore.accessToken, resets the budget to 2 and reports
 * success.
 */
package com.dalsaria.tts.mix.lib.auth;

import android.text.TextUtils;

import com.dalsaria.tts.base.component.bean.Token;
import com.dalsaria.tts.base.component.callback.LogUtils;
import com.dalsaria.tts.base.component.net.TokenCallbackListener;
import com.dalsaria.tts.mix.lib.OnlineTokenStore;

/**
 * 在线Token请求结果处理Hander对象
 */
public class TokenResultHandler implements TokenCallbackListener {

    @Override
    public void onFailure(Exception e) {
        LogUtils.getInstance().d("authentication==ttsOnlineToken==" + e.getMessage());
        // Example: with retryCount 2, two failures trigger retries and the third reports. As a
        // static int it starts at 0, so before any success the first failure reports at once.
        // Retries go through authentication, which reports failure straight to the listener.
        if (AuthorizationOnLine.retryCount > 0) {
            AuthorizationOnLine.retryCount--;
            AuthorizationOnLine.authentication(false);
            return;
        }
        if (AuthorizationOnLine.listener != null) {
            AuthorizationOnLine.listener.onFailed(e.getMessage());
        }
    }

    @Override
    public void onSuccess(Token token) {
        if ((token == null) || TextUtils.isEmpty(token.getAccess_token())) {
            LogUtils.getInstance().d("authentication==ttsOnlineToken==失败重试");
            if (AuthorizationOnLine.retryCount > 0) {
                AuthorizationOnLine.retryCount--;
                AuthorizationOnLine.authentication(false);
            } else {
                if (AuthorizationOnLine.listener != null) {
                    AuthorizationOnLine.listener.onFailed("在线请求token失败");
                }
            }
            return;
        }
        OnlineTokenStore.accessToken = token.getAccess_token();
        LogUtils.getInstance().d("authentication==ttsOnlineToken==" + token.getAccess_token());
        // Reset after each success so the next run of failures again gets two retries.
        AuthorizationOnLine.retryCount = 2;
        if (AuthorizationOnLine.listener != null) {
            AuthorizationOnLine.listener.onSuccess();
        }
    }
}
