/*
 * Initialisation states, each built with a numeric code (0, 1, 9, 10) kept in a private field.
 */
package com.dalsaria.tts.offline.bean;

public enum InitStatus {
    /**
     * 未初始化
     */
    STATUS_UNINITIATED(0),
    /**
     * 初始化成功
     */
    STATUS_INITIATED_SUC(1),

    STATUS_INITIATED_ERROR(9),
    /**
     * 初始化中
     * */
    STATUS_INITIATED_ING(10);

    private long value;
    private InitStatus(long value){
        this.value = value;
    }
}
