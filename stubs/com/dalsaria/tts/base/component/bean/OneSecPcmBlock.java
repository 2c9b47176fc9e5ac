// Stand-in for the TTS SDK core's PCM block bean (OneSecPcmBlock): bytes and the last-block flag.
package com.dalsaria.tts.base.component.bean;

public class OneSecPcmBlock {
    private final byte[] blockbytes;
    private final boolean last;

    public OneSecPcmBlock(byte[] blockbytes, boolean last) {
        this.blockbytes = blockbytes;
        this.last = last;
    }

    public byte[] getBlockbytes() {
        return blockbytes;
    }

    public boolean isLast() {
        return last;
    }
}
