// Stand-in for the IM SDK's ConnectionClient (xSocket handler of a direct connection): applies the
// socket options on connect and hands the data of the current transport to WKConnection.
package com.lorvevan.wukongim.message;

import java.io.IOException;

import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.INonBlockingConnection;

public class ConnectionClient implements IConnectHandler, IDataHandler {
    @Override
    public boolean onConnect(INonBlockingConnection nbc) throws IOException {
        XsocketTransport.applySocketOptions(nbc);
        return true;
    }

    @Override
    public boolean onData(INonBlockingConnection nbc) throws IOException {
        int n = nbc.available();
        if (n <= 0) return true;
        byte[] data = nbc.readBytesByLength(n);
        // The attachment is the transport id until markClosing replaces it.
        Object id = nbc.getAttachment();
        if (id instanceof String && WKConnection.getInstance().isCurrentTransport((String) id)) {
            WKConnection.getInstance().receivedData(data);
        }
        return true;
    }
}
