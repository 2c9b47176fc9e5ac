/*
 * Online authentication that does no network work: every call reports failure to the listener
 * given. Its static retry counter and listener are shared with TokenResultHandler.
 */
package com.dalsaria.tts.mix.lib.auth;

import android.content.Context;

import app.tts.SynthesisStatusCallback;

/**
 * 在线鉴权工具
 */
public class AuthorizationOnLine {
    private static String mClientId;
    private static String mClientSecret;

    //Token请求失败之后重试的次数
    static int retryCount;

    static SynthesisStatusCallback listener;

    static void authentication(boolean mRenew) {
        // Ignores mRenew and uses the stored static listener, so a token retry ends in the same
        // failure message.
        doOnlineAuthentication(null, null, null, listener);

    }

    /**
     * 在线鉴权：当前包只支持离线合成，直接回调失败
     */
    public static void doOnlineAuthentication(Context context, String clientId, String clientSecret, SynthesisStatusCallback listener) {
        if (listener != null) {
            listener.onFailed("This package supports local offline synthesis only.");
        }
    }

}
