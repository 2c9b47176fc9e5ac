// Stand-in for the TTS SDK core's PCM queue (BakerSynthesisData): one process-wide FIFO of blocks
// between the synthesis callback and the media player.
package com.dalsaria.tts.base.component.bean;

import com.dalsaria.tts.base.component.BakerBaseConstants;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BakerSynthesisData {
    private static final ConcurrentLinkedQueue<OneSecPcmBlock> QUEUE = new ConcurrentLinkedQueue<>();

    public static void offerData(OneSecPcmBlock block) {
        QUEUE.offer(block);
    }

    public static OneSecPcmBlock pollData() {
        return QUEUE.poll();
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void clean() {
        QUEUE.clear();
    }

    /** Low when fewer blocks are queued than the configured cache buffer size. */
    public static boolean isLowCache() {
        return QUEUE.size() < BakerBaseConstants.getSynthesisCacheBufferSize();
    }
}
