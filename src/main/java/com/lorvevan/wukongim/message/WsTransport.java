/*
 * Opens one OkHttp WebSocket per instance over wss and adapts it to WkTransport: each write sends
 * one binary frame, and each incoming binary frame goes to WKConnection.receivedData, but only
 * while WKConnection still reports this instance's id as the current transport. The open flag is
 * set in the listener's onOpen and cleared on failure, close, a text frame or close(), so write
 * sends nothing until the handshake completes. markClosing must run before the socket ends for
 * Events.onClosed to report closeByYourSelf as true.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

// OkHttp WebSocket transport over wss;零自定义 TLS 代码。服务端每帧 = 1 个 WS 二进制帧。
final class WsTransport implements WkTransport {
    private static final String TAG = "WsTransport";
    private static final long CONNECT_TIMEOUT_S = 10L;
    /**
     * Built once by client() and shared by all instances; volatile so the unlocked fast-path read
     * sees a fully built client.
     */
    private static volatile OkHttpClient sharedClient;

    // 连接事件回调
    interface Events {
        void onOpen();

        void onClosed(String label, boolean closeByYourSelf);
    }

    private final WebSocket ws;
    private final String id;
    private volatile boolean open;
    private volatile boolean closingByUs; // markClosing 置位,回调中作为 closeByYourSelf 上报

    WsTransport(WkAddr addr, String id, Events events) {
        this.id = id;
        OkHttpClient client = client();
        String host = addr.host;
        int port = addr.port;
        String url = "wss://" + host + (port == 443 ? "" : ":" + port) + "/";
        WKLoggerUtils.getInstance().i(TAG, "wss 建连: " + url);
        Request req = new Request.Builder().url(url).build();
        ws = client.newWebSocket(req, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                open = true;
                events.onOpen();
            }

            @Override
            public void onMessage(WebSocket w, ByteString bytes) {
                // 非当前 transport 的陈旧帧丢弃
                if (!WKConnection.getInstance().isCurrentTransport(id)) {
                    WKLoggerUtils.getInstance().e(TAG, "非当前连接的消息,丢弃");
                    return;
                }
                WKConnection.getInstance().receivedData(bytes.toByteArray());
            }

            @Override
            public void onMessage(WebSocket w, String text) {
                // 不支持文本帧:判为不可用连接并关闭
                WKLoggerUtils.getInstance().e(TAG, "wss 收到文本帧(应为二进制),判为不可用连接");
                open = false;
                // cancel drops the socket at once, without a close handshake.
                w.cancel();
            }

            @Override
            public void onFailure(WebSocket w, Throwable t, Response r) {
                open = false;
                WKLoggerUtils.getInstance().e(TAG, "wss 连接异常: " + t.getClass().getSimpleName() + " "
                        + t.getMessage() + (r != null ? " http=" + r.code() : ""));
                // Passes on whether markClosing ran before the failure, so the caller can tell a
                // shutdown it asked for from a dropped connection.
                events.onClosed("failure:" + t.getClass().getSimpleName(), closingByUs);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the peer's close frame with normal closure code 1000 so OkHttp can
                // finish the close handshake.
                webSocket.close(1000, null); // 正常 close 套路
            }

            @Override
            public void onClosed(WebSocket w, int code, String reason) {
                open = false;
                events.onClosed("closed:" + code, closingByUs);
            }
        });
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    // 每次调用发送一个二进制帧
    @Override
    public boolean write(byte[] bytes) {
        // Returns false without sending before onOpen or after any close; ws.send also returns
        // false when OkHttp refuses to queue the frame.
        return open && ws.send(ByteString.of(bytes));
    }

    @Override
    public void close() {
        open = false;
        // Uses cancel rather than a graceful close, so the socket is torn down immediately and
        // queued frames are discarded.
        ws.cancel();
    }

    @Override
    public void markClosing(String reason) {
        // 回调里按 closingByUs 上报 closeByYourSelf
        closingByUs = true;
    }

    // 进程级共享客户端,读不设超时
    private static OkHttpClient client() {
        OkHttpClient handle = sharedClient;
        if (handle != null) {
            return handle;
        }
        synchronized (WsTransport.class) {
            if (sharedClient == null) {
                sharedClient = new OkHttpClient.Builder()
                        .connectTimeout(CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                        .readTimeout(0, TimeUnit.MILLISECONDS)
                        .build();
            }
            return sharedClient;
        }

    }
}
