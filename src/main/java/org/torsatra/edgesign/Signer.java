package org.torsatra.edgesign;

/**
 * Produces the `verify` query parameter for gateway requests.
 */
public interface Signer {

  /**
   * Immutable result of one sign call. Fields are package-private.
   */
  final class Signed {
    /** Already encoded `verify=...` parameter, appended to the URL as is. */
    final String verifyParam;
    /** Key index actually used by {@link #sign}; failover rotates from this index only. */
    final int usedKey;

    /**
     * No checks here. NativeSigner throws before it would build one with a null parameter.
     */
    public Signed(String verifyParam, int usedKey) {
      this.verifyParam = verifyParam;
      this.usedKey = usedKey;
    }
  }

  /**
   * @param path encoded request path, with the query string if any.
   * @param ts epoch seconds, corrected by the server clock offset.
   * @param kind {@link EdgeSign#KIND_MEDIA} uses the dedicated media key (no rotation); other kinds
   *             use the active rotation key.
   */
  Signed sign(String path, long ts, int kind);

  /** The given key 403'd: advance off it. No-op if already rotated past it or within the cooldown. */
  void failover(int usedKey);

  /** Active rotation key index (api traffic). */
  int activeKey();
}
