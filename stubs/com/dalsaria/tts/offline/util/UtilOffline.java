// Stand-in for the TTS SDK core's offline file helper (UtilOffline).
package com.dalsaria.tts.offline.util;

import com.dalsaria.tts.base.component.callback.LogUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UtilOffline {
    /** Writes content as UTF-8, replacing the file; a failure is only logged. */
    public static void writeFile(String path, String content) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.getInstance().e("writeFile " + path + ": " + e.getMessage());
        }
    }
}
