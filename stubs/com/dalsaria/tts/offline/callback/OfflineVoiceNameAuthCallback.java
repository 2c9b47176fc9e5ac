// Stand-in for the TTS SDK core's voice name authorisation listener (OfflineVoiceNameAuthCallback);
// the carried code only hands it back to AuthManager.
package com.dalsaria.tts.offline.callback;

public interface OfflineVoiceNameAuthCallback {
}
