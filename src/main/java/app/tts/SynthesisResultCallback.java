/*
 * Defines the callback that reports synthesis success, or failure with a voice id.
 */
package app.tts;

public interface SynthesisResultCallback {
    void onSuccess();

    void onFailed(String voiceId);
}
