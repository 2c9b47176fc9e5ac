/*
 * Wraps one xSocket non-blocking connection as a WkTransport that dials addr.dialIp directly, over
 * TLS or plain TCP depending on the address, with inbound events going to the given
 * ConnectionClient handler. The connection's attachment starts as the caller's id, and markClosing
 * overwrites it with the close reason. write and close catch their IO failures, log them and
 * return normally; write also returns false.
 */
package com.lorvevan.wukongim.message;

import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.channels.ClosedChannelException;

import org.xsocket.connection.IConnection;
import org.xsocket.connection.INonBlockingConnection;
import org.xsocket.connection.NonBlockingConnection;

// XSocket 直连 transport,TLS 时使用 WkTls 提供的 SSLContext。
final class XsocketTransport implements WkTransport {
    private static final String TAG = "XsocketTransport";
    private final INonBlockingConnection conn;

    XsocketTransport(WkAddr addr, ConnectionClient client, String id) throws Exception {
        // IP 直连:TLS 时带 SSLContext 立即启用 SSL,否则普通 TCP
        conn = addr.isTls()
                ? new NonBlockingConnection(InetAddress.getByName(addr.dialIp), addr.port, client
                , WkTls.contextFor(addr.host, addr.port), true)
                : new NonBlockingConnection(addr.dialIp, addr.port, client);
        conn.setAttachment(id); // 陈旧事件判定靠它
    }

    // socket 开关
    static void applySocketOptions(INonBlockingConnection conn) throws IOException {
        // 空闲超时 3000ms
        conn.setIdleTimeoutMillis(3000);
        // 连接超时固定 3000ms
        conn.setConnectionTimeoutMillis(3000);
        // 异步刷新
        conn.setFlushmode(IConnection.FlushMode.ASYNC);
        // 自动 flush
        conn.setAutoflush(true);
    }

    INonBlockingConnection raw() {
        return conn;
    }

    @Override
    public String id() {
        // Returns xSocket's own connection id, not the id passed to the constructor, which is kept
        // only in the attachment.
        return conn.getId();
    }

    @Override
    public boolean isOpen() {
        return conn.isOpen();
    }

    // write + flush 成功返回 true,异常记录日志后返回 false
    @Override
    public boolean write(byte[] bytes) {
        try {
            conn.write(bytes, 0, bytes.length);
            conn.flush();
            return true;
        } catch (BufferOverflowException e) {
            WKLoggerUtils.getInstance().e(TAG, "发消息异常 BufferOverflowException" + e.getMessage());
        } catch (ClosedChannelException e) {
            WKLoggerUtils.getInstance().e(TAG, "发消息异常 ClosedChannelException" + e.getMessage());
        } catch (SocketTimeoutException e) {
            WKLoggerUtils.getInstance().e(TAG, "发消息异常 SocketTimeoutException" + e.getMessage());
        } catch (IOException e) {
            WKLoggerUtils.getInstance().e(TAG, "发消息异常 IOException" + e.getMessage());
        }
        return false;
    }

    @Override
    public void close() {
        try {
            conn.close();
        } catch (IOException e) {
            WKLoggerUtils.getInstance().e(TAG, "关闭连接异常: " + e.getMessage());
        }
    }

    // 将关闭标记写入连接 attachment
    @Override
    public void markClosing(String reason) {
        try {
            conn.setAttachment(reason);
        } catch (Exception exception) {
            WKLoggerUtils.getInstance().e(TAG, "Failed to set closing attachment: " + exception.getMessage());
        }
    }
}
