package com.dalsaria.tts.mix.lib.callback;

import com.dalsaria.tts.base.component.bean.BakerError;

/**
 * 初始化引擎回调
 */
public interface SynthesizerInitCallback {
    /**
     * 初始化成功
     */
    void onSuccess();

    /**
     * 失败
     */
    void onTaskFailed(BakerError error);
}
