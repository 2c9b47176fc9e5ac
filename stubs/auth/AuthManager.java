// Stand-in for the TTS SDK core's licence manager (auth.AuthManager). The licence check always
// refuses: no device activation, voice authorisation or saved result ever grants the licence here.
package auth;

import android.content.Context;

import app.tts.SynthesisStatusCallback;
import com.dalsaria.tts.offline.callback.OfflineVoiceNameAuthCallback;

import java.util.List;

public class AuthManager {
    public SynthesisStatusCallback authListener;

    /** Device activation: refused, reported to authListener. */
    public void activate(Context context, String clientId, String clientSecret) {
        if (authListener != null) {
            authListener.onFailed("licence refused: this build holds no TTS licence");
        }
    }

    /** Activation results are not kept: a saved success would not grant the licence anyway. */
    public static void saveAuthSuccess(AuthManager manager, long serverTime) {
    }

    public static void saveAuthFailure(AuthManager manager, long serverTime) {
    }

    /** No voice name is authorised without a licence, so nothing is retried. */
    public void authorizeVoiceNamesRetry(Context context, List voiceNames, OfflineVoiceNameAuthCallback callback) {
    }
}
