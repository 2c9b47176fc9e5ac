package org.torsatra.edgesign;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Gateway request signing.
 *
 * Requests to the API host and the media hosts get a `verify` query parameter computed by the native
 * `guajisign` library over the encoded path plus query and the current second. The device clock is
 * corrected with the offset taken from each response's `Date` header; on a 403 the API key may be
 * rotated, with a 60s cooldown between rotations.
 */
public final class EdgeSign {

  /**
   * Static helpers only; all state lives in the static fields below and is shared by every client
   * in the process.
   */
  private EdgeSign() {}

  /** No signing. */
  public static final int KIND_NONE = 0;
  /** Signed with the rotating API key. */
  public static final int KIND_API = 1;
  /** Media fixed key, no rotation. */
  public static final int KIND_MEDIA = 2;

  private static final String API_LABEL = "api-test";
  private static final Set<String> MEDIA_LABELS =
      new HashSet<>(Arrays.asList("media", "social", "fav"));

  /**
   * A 403 is treated as a clock problem only when the offset moved by more than 30 s across that
   * request, e.g. from 0 to -45000 ms.
   */
  private static final long CLOCK_JUMP_MS = 30_000L;
  private static final long FAILOVER_COOLDOWN_MS = 60_000L;

  /** May be replaced in tests. */
  private static volatile Signer signer = new NativeSigner();
  /**
   * Positive when the server clock is ahead of the device.
   */
  private static volatile long clockOffsetMs = 0L;
  private static volatile long lastFailoverAt = 0L;

  /**
   * Hands the application context to the native signer. Called by EdgeSignLifecycle.
   */
  public static void attach(Context context) {
    NativeSigner.attach(context);
  }

  static Signer signer() { return signer; }

  static void setSignerForTest(Signer s) {
    // Null restores the native signer; offset and cooldown are reset so one test's state does not
    // carry into the next.
    signer = (s == null) ? new NativeSigner() : s;
    clockOffsetMs = 0L;
    lastFailoverAt = 0L;
  }

  public static int signKind(String host) {
    String label = Apexes.INSTANCE.labelOf(host);
    if (API_LABEL.equals(label)) return KIND_API;
    if (MEDIA_LABELS.contains(label)) return KIND_MEDIA;
    return KIND_NONE;
  }

  /**
   * Path that gets signed: encoded path plus "?" and the encoded query, if any.
   */
  static String pathWithQuery(HttpUrl u) {
    String encoded = u.encodedQuery();
    return encoded == null ? u.encodedPath() : u.encodedPath() + "?" + encoded;
  }

  static HttpUrl stripVerify(HttpUrl u) {
    return u.newBuilder().removeAllEncodedQueryParameters("verify").build();
  }

  /**
   * Media URLs lose any `verify` parameter they already carry; other URLs are returned unchanged.
   */
  public static HttpUrl stripStaleVerify(HttpUrl u, int kind) {
    return kind == KIND_MEDIA ? stripVerify(u) : u;
  }

  /** Append the signature pre-encoded, so no second round of percent-encoding touches `+` or `=`. */
  public static HttpUrl withVerify(HttpUrl u, String verifyParam) {
    int eq = verifyParam.indexOf('=');
    // Rejects both a missing '=' and an empty parameter name.
    if (eq <= 0) throw new IllegalArgumentException("bad verify param: " + verifyParam);
    return stripVerify(u).newBuilder()
        .addEncodedQueryParameter(verifyParam.substring(0, eq), verifyParam.substring(eq + 1))
        .build();
  }

  /** Server Date minus device clock, captured from every response. */
  static long offsetMs() { return clockOffsetMs; }

  /**
   * Integer division truncates, e.g. device 1000000000500 ms plus offset 2000 ms gives 1000000002
   * s.
   */
  static long nowSec() { return (System.currentTimeMillis() + clockOffsetMs) / 1000L; }

  static void updateOffset(Response res) {
    try {
      Date server = res.headers().getDate("Date");
      // Example: server Date 12:00:10 read at device 12:00:00 gives +10000 ms.
      if (server != null) clockOffsetMs = server.getTime() - System.currentTimeMillis();
    } catch (Exception ignored) { /* broken Date: keep old offset */ }
  }

  static boolean failoverRecently() {
    // lastFailoverAt starts at 0, so the cooldown is not in effect until markFailover has run
    // once.
    return System.currentTimeMillis() - lastFailoverAt < FAILOVER_COOLDOWN_MS;
  }

  static void markFailover() {
    lastFailoverAt = System.currentTimeMillis();
  }

  public enum Heal { NONE, CLOCK, FAILOVER }

  /**
   * offsetDelta is the change in offset across this request, not the offset itself. CLOCK is checked
   * before the media test, so media 403s still get a clock retry.
   */
  public static Heal heal(int kind, int code, String contentType, long offsetDelta, boolean failoverRecently) {
    if (code != 403) return Heal.NONE;
    if (Math.abs(offsetDelta) > CLOCK_JUMP_MS) return Heal.CLOCK;
    if (kind == KIND_MEDIA) return Heal.NONE; // static key: no rotation
    // A JSON 403 body, or a failover within the cooldown, does not rotate the key.
    boolean json = contentType != null && contentType.toLowerCase(Locale.ROOT).contains("json");
    return (json || failoverRecently) ? Heal.NONE : Heal.FAILOVER;
  }

  // ---------------- native bridge ----------------

  static native int nativeBind(Object context);

  static native int nativeKeyCount();

  static native int nativeActiveKey();

  static native int nativeMediaKey();

  static native String nativeMediaGolden();

  /** Returns the `verify=...` parameter for the path with query, signed with the given key. */
  static native String nativeVerify(String path, long ts, int key);
}
