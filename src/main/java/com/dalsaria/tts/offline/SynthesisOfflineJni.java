/*
 * Declares the native entry points of an offline synthesis engine and loads its shared libraries
 * when the class is initialised. Most setters, synthesis, textSub and unInit take a long handle,
 * while init takes a long array and a config path. The static new*Callback methods pass audio,
 * interval and subtitle results to one shared InnerCallBack and return that listener's result.
 * Since the listener is static, it serves every handle at once.
 */
package com.dalsaria.tts.offline;

import com.dalsaria.tts.offline.callback.InnerCallBack;

public class SynthesisOfflineJni {

    public static native int getSpeakId(String speaker);

    public static native int init(long[] handleRet, String configPath);

    public static native int loadModel(String voiceName, String mixPath, String mgPath);

    public static native int setSpeakerId(long handler, int speakerId);

    public static native int setSpeed(long handler, int speed);

    public static native int setPitch(long handler, int pitch);

    public static native int setVolume(long handler, int volume);

    public static native int sp2Split(long handler, int sp2SplitType);

    public static native int setLanguage(long handler, int language);

    public static native int synthesis(long handler, byte[] content, int isPause);

    public static native int unInit(long handler);

    public static native void setDebug(boolean openDebug);

    public static native String[] textSub(long handler, byte[] content, int splitType, int pauseLv);

    public static native int refreshFrontFile(long handler, String configPath);

    public static native int authorizeModel(String authPath, int authType);

    public static native int unInstallModel(String voiceName);

    /**
     * One process-wide listener: setInnerCallBack replaces any earlier one, and null stops
     * forwarding.
     */
    private static InnerCallBack innerCallBack;

    public static void setInnerCallBack(InnerCallBack callBack) {
        innerCallBack = callBack;
    }

    /**
     * Returns -1 when no listener is registered; otherwise it returns the listener's own value.
     */
    public static int newAudioDataCallback(byte[] audioData) {
        if (null != innerCallBack) {
            return innerCallBack.onAudioDataResult(audioData);
        }
        return -1;
    }

    public static int newIntervalCallback(String intervalInfo) {
        if (null != innerCallBack) {
            return innerCallBack.onIntervalInfoResult(intervalInfo);
        }
        return -1;
    }

    public static int newSubtitlesCallback(String textInterval) {
        if (null != innerCallBack) {
            return innerCallBack.onSubtitlesResult(textInterval);
        }
        return -1;
    }

    // 加载so文件
    static {
        // Loaded in this order inside one try, so a failure skips the remaining libraries. The
        // error is only printed, and later native calls would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("systhesis");
            System.loadLibrary("tts_engine");
            System.loadLibrary("tensorflowlite_flex");
            System.loadLibrary("tensorflowlite_c");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
}
