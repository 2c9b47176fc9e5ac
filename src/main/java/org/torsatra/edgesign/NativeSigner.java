package org.torsatra.edgesign;

import android.content.Context;
import android.util.Log;

/** {@link Signer} backed by the `guajisign` JNI library. */
final class NativeSigner implements Signer {

  private static final String TAG = "EdgeSign";

  /** Expected self-check result for "/v1/ping" at 1700000000 with key -1. */
  private static final String GOLDEN =
      "verify=1700000000-GhtQHt%2B0q0c6r8tSP10jBf%2BFdfdQH6OOUp1LDY%2Ba8Ik%3D";

  /** Set by EdgeSign.attach before first use; read lazily once. */
  private static volatile Context attached;

  /** -2 = not yet initialized. */
  private volatile int activeKey = -2;
  /**
   * The -2 sentinel marks both keys as unset. activeKey >= 0 means ready, so activeKey is written
   * last.
   */
  private volatile int mediaKey = -2;

  static void attach(Context context) {
    if (context != null) attached = context.getApplicationContext();
  }

  private void ensureReady() {
    // Fast path reads the volatile without locking. The check is repeated under the lock so only
    // one thread loads and binds.
    if (activeKey >= 0) return;
    synchronized (this) {
      if (activeKey >= 0) return;
      System.loadLibrary("guajisign");
      Context ctx = attached;
      if (ctx == null) throw new IllegalStateException("EdgeSign.attach(Context) not called");
      int bind = EdgeSign.nativeBind(ctx);
      String selfcheck = EdgeSign.nativeVerify("/v1/ping", 1700000000L, -1);
      if (!GOLDEN.equals(selfcheck)) {
        // Fail loudly instead of signing with a broken library.
        throw new IllegalStateException("guajisign self-check failed: " + selfcheck);
      }
      int mk = EdgeSign.nativeMediaKey();
      // The media self-check runs only when bind did not return 1.
      if (bind != 1 && !EdgeSign.nativeMediaGolden().equals(
              EdgeSign.nativeVerify("/v1/ping", 1700000000L, mk))) {
        throw new IllegalStateException("guajisign media self-check failed");
      }
      mediaKey = mk;
      activeKey = EdgeSign.nativeActiveKey();
      Log.i(TAG, "self-check ok, keys=" + EdgeSign.nativeKeyCount() + " active=" + activeKey
          + " media=" + mediaKey + " bind=" + bind);
    }
  }

  @Override
  public Signed sign(String path, long ts, int kind) {
    ensureReady();
    // The media key is fixed; failover changes only activeKey.
    int key = (kind == EdgeSign.KIND_MEDIA) ? mediaKey : activeKey;
    String param = EdgeSign.nativeVerify(path, ts, key);
    if (param == null) throw new IllegalStateException("edge sign failed");
    return new Signed(param, key);
  }

  @Override
  public synchronized void failover(int usedKey) {
    ensureReady();
    // Only the key that actually 403'd advances the rotation, and only outside the cooldown.
    if (activeKey != usedKey || EdgeSign.failoverRecently()) return;
    // Wraps around, e.g. with 2 keys, active 1 becomes 0.
    activeKey = (activeKey + 1) % EdgeSign.nativeKeyCount();
    EdgeSign.markFailover();
    Log.w(TAG, "failover to key " + activeKey);
  }

  @Override
  public int activeKey() {
    ensureReady();
    return activeKey;
  }
}
