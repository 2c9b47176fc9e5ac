/*
 * Outcome callback: success delivers a synthesis type, and failure delivers an error text.
 */
package com.dalsaria.tts.mix.lib.callback;

import com.dalsaria.tts.base.component.BakerBaseConstants;

public interface SynthesisMixAuthCallback {

    void onSuccess(BakerBaseConstants.SynthesisType synthesisType);

    void onFailed(String error);
}
