// Stand-in for the TTS SDK core's logger (LogUtils): writes to android.util.Log.
package com.dalsaria.tts.base.component.callback;

import android.util.Log;

public class LogUtils {
    private static final LogUtils INSTANCE = new LogUtils();
    private static final String TAG = "BakerTts";

    public static LogUtils getInstance() {
        return INSTANCE;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
