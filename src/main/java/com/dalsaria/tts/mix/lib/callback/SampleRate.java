/*
 * Lists three sample-rate choices as bare constants with no numeric value attached.
 */
package com.dalsaria.tts.mix.lib.callback;

public enum SampleRate {
    // 采样率
    RATE_8K,
    RATE_16K,
    RATE_24K;
}
