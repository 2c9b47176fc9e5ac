package org.torsatra.edgesign;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Signs requests to the gateway hosts, captures the device clock skew from responses, and on a 403
 * retries once after a clock correction or a key failover. Hosts of kind KIND_NONE and WebSocket
 * upgrades pass through unchanged.
 */
public final class EdgeSignInterceptor implements Interceptor {

  @Override
  public Response intercept(Chain chain) throws IOException {
    Request req = chain.request();
    int kind = EdgeSign.signKind(req.url().host());
    if (kind == EdgeSign.KIND_NONE || isWebSocketUpgrade(req)) {
      return chain.proceed(req);
    }

    Signer s = EdgeSign.signer();
    // Taken before sending so heal sees how much this response moved the offset.
    long offsetAtSend = EdgeSign.offsetMs();
    HttpUrl toSign = EdgeSign.stripStaleVerify(EdgeSign.stripVerify(req.url()), kind);
    Signer.Signed first = s.sign(EdgeSign.pathWithQuery(toSign), EdgeSign.nowSec(), kind);
    Response res = chain.proceed(signed(req, toSign, first));
    EdgeSign.updateOffset(res);

    EdgeSign.Heal action = EdgeSign.heal(kind, res.code(), res.header("Content-Type"),
        EdgeSign.offsetMs() - offsetAtSend, EdgeSign.failoverRecently());
    // A 403 on a request whose body cannot be replayed is returned as is.
    if (action == EdgeSign.Heal.NONE || !replayable(req)) return res;

    // Exactly one retry, signed again with the current clock offset and key.
    if (action == EdgeSign.Heal.FAILOVER) s.failover(first.usedKey);
    // The first response is released before the chain is used again.
    res.close();
    // toSign has no verify, so only the fresh signature ends up on the URL. nowSec now includes
    // the offset just captured.
    Request retry = signed(req, toSign, s.sign(EdgeSign.pathWithQuery(toSign), EdgeSign.nowSec(), kind));
    Response retryRes = chain.proceed(retry);
    EdgeSign.updateOffset(retryRes);
    return retryRes;
  }

  private static Request signed(Request req, HttpUrl toSign, Signer.Signed out) {
    return req.newBuilder().url(EdgeSign.withVerify(toSign, out.verifyParam)).build();
  }

  private static boolean isWebSocketUpgrade(Request req) {
    return "websocket".equalsIgnoreCase(req.header("Upgrade"));
  }

  /** A one-shot body can't be sent again, so such requests are not retried. */
  private static boolean replayable(Request req) {
    RequestBody body = req.body();
    return body == null || !body.isOneShot();
  }
}
