/*
 * Re-chunks streamed synthesis audio into 3200-byte blocks and queues each one through
 * BakerSynthesisData.offerData. Bytes past the last full block are carried to the next call in a
 * field. A call with isFinal true ends the stream: it queues one block flagged final and clears
 * the carry-over. Failed tasks go to the abstract onError, and the start, completion and prepared
 * hooks do nothing. Because the carry-over is instance state, one instance must receive one
 * stream's chunks in order, without another stream's chunks interleaved.
 */
package com.dalsaria.tts.mix.lib.callback;

import com.dalsaria.tts.base.component.bean.BakerError;
import com.dalsaria.tts.base.component.bean.BakerSynthesisData;
import com.dalsaria.tts.base.component.bean.OneSecPcmBlock;
import com.dalsaria.tts.base.component.bean.TextInterval;
import com.dalsaria.tts.base.component.callback.LogUtils;
import com.dalsaria.tts.base.component.callback.SynthesizerCallback;

import java.util.ArrayList;

public abstract class SynthesizerMixMediaCallback implements SynthesizerCallback {

  /**
   * Each block gets a freshly allocated array, so blocks already queued never share storage with
   * later ones.
   */
  private byte[] tempBytes;
  /**
   * Bytes left after the last full 3200-byte block, kept for the next call; null or empty means
   * nothing is pending.
   */
  private byte[] remaining;

  @Override
  public void onSynthesisStarted() {
    // 引擎开始合成
  }

  @Override
  public void onSynthesisCompleted() {
    // 引擎合成完成
  }

  /**
   * Forwards only to onError; nothing is queued, and the carry-over is left as it was.
   */
  @Override
  public void onTaskFailed(BakerError error) {
    // 引擎合成错误
    onError(error);
  }

  @Override
  public void onBinaryReceived(
      byte[] data, String sessionId, String sentenceId, boolean isFinal, ArrayList<TextInterval> textIntervals) {
    try {
      if (data != null && data.length > 0) {
        byte[] pieces;
        if (null != remaining && remaining.length > 0) {
          // Prepends the carried bytes so blocks stay contiguous across calls, e.g. 1000 carried
          // plus 5000 new gives 6000 bytes.
          pieces = new byte[remaining.length + data.length];
          System.arraycopy(remaining, 0, pieces, 0, remaining.length);
          System.arraycopy(data, 0, pieces, remaining.length, data.length);
        } else {
          pieces = new byte[data.length];
          System.arraycopy(data, 0, pieces, 0, data.length);
        }
        // 按 3200 字节分块投递
        int count = pieces.length / 3200;
        for (int i = 0; i < count; i++) {
          tempBytes = new byte[3200];
          System.arraycopy(pieces, i * 3200, tempBytes, 0, 3200);
          BakerSynthesisData.offerData(new OneSecPcmBlock(tempBytes, false));
        }

        int validLength = pieces.length % 3200;
        // 不是数据尾部
        if (!isFinal) {
          // Mid-stream, the partial tail is not sent but saved, so the next chunk can complete it
          // into a full block.
          if (validLength > 0) {
            // 余数需要保存下一次再进行判断
            remaining = new byte[validLength];
            System.arraycopy(pieces, pieces.length - validLength, remaining, 0, validLength);
          } else {
            remaining = null;
          }
          return;
        } else {
          // The final tail is copied into a full 3200-byte array, so its unused end stays zero,
          // e.g. 2800 real bytes followed by 400 zero bytes.
          if (validLength > 0) {
            tempBytes = new byte[3200];
            System.arraycopy(pieces, pieces.length - validLength, tempBytes, 0, validLength);
            BakerSynthesisData.offerData(new OneSecPcmBlock(tempBytes, true));
          } else {
            // When the data divides evenly, a block with a null payload marks the end on its own.
            BakerSynthesisData.offerData(new OneSecPcmBlock(null, true));
          }
        }
      } else if (!isFinal) {
        // An empty chunk that is not final is logged and skipped, and the pending carry-over is
        // kept for later.
        LogUtils.getInstance().d("errorCode=90005, errorMsg=\u63a5\u6536\u6570\u636e\u4e3a\u7a7a");
        return;
      } else {
        // An empty final chunk still flushes the carry-over, zero-padded to 3200 bytes, or sends a
        // null end marker when nothing is pending.
        if (null != remaining && remaining.length > 0) {
          tempBytes = new byte[3200];
          System.arraycopy(remaining, 0, tempBytes, 0, remaining.length);
          BakerSynthesisData.offerData(new OneSecPcmBlock(tempBytes, true));
        } else {
          BakerSynthesisData.offerData(new OneSecPcmBlock(null, true));
        }
      }
      // 合成数据处理完之后，清空残余数据
      remaining = null;
    } catch (Exception e) {
      // Exceptions are logged and swallowed, so the caller gets no failure signal.
      LogUtils.getInstance().d("errorCode=90005, errorMsg=" + e.getMessage());
    }
  }

  @Override
  public void onPrepared() {
  }

  /**
   * Within this class, playing, noPlay and onCompletion are never called; only onError is invoked,
   * from onTaskFailed.
   */
  public abstract void playing();

  public abstract void noPlay();

  public abstract void onError(BakerError error);

  public abstract void onCompletion();
}
