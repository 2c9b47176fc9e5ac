/*
 * Process-wide static token strings; TokenResultHandler sets accessToken after a successful token
 * fetch.
 */
package com.dalsaria.tts.mix.lib;

public class OnlineTokenStore {
    public static String accessToken;
    public static String cachedValue;
}
