// Stand-in for the TTS SDK core's background executor (ThreadPoolUtil).
package com.dalsaria.tts.base.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void execute(Runnable task) {
        POOL.execute(task);
    }
}
