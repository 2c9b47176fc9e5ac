/*
 * Defines the callback that reports synthesis success, or failure with a message.
 */
package app.tts;

public interface SynthesisStatusCallback {
    void onSuccess();

    void onFailed(String msg);
}
