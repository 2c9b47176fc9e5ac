/*
 * Minimal connection contract: an id, byte writes that return a boolean, an open-state check, and
 * closing with or without a reason.
 */
package com.lorvevan.wukongim.message;

/**
 * 传输连接的最小抽象。
 */
public interface WkTransport {
    String id();

    boolean write(byte[] data);

    boolean isOpen();

    void markClosing(String reason);

    void close();
}
