/*
 * Synthesis states, each built with an int code: 10 to 13 for start, success, error and cancel,
 * and 100 for idle.
 */
package com.dalsaria.tts.offline.bean;

public enum SynthesizeStatus {
    /**
     * 开始合成
     */
    STATUS_SYNTHESIZE_START(10),
    /**
     * 合成成功
     */
    STATUS_SYNTHESIZE_SUC(11),
    /**
     * 合成失败
     */
    STATUS_SYNTHESIZE_ERROR(12),
    /**
     * 合成取消
     */
    STATUS_SYNTHESIZE_CANCEL(13),
    /**
     * 空闲
     */
    STATUS_SYNTHESIZE_IDLE(100);
    private int value;
    private SynthesizeStatus(int value){
        this.value = value;
    }
}
