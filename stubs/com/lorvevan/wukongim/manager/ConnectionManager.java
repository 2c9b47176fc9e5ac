// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.interfaces.IConnectionStatus;
import com.lorvevan.wukongim.interfaces.IGetAddressList;
import com.lorvevan.wukongim.interfaces.IGetIpAndPort;
import com.lorvevan.wukongim.message.WkAddr;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No wire protocol: connection() takes the app's address list (or its ip/port), reports the first
 * address as the winner, and reports status 4 (connecting) then 1 (connected); with no address, 0.
 */
public class ConnectionManager {
  private static final ConnectionManager INSTANCE = new ConnectionManager();
  private final Map<String, IConnectionStatus> statusListeners = new ConcurrentHashMap<>();
  private volatile IGetAddressList addressList;
  private volatile IGetIpAndPort ipAndPort;

  public static ConnectionManager getInstance() { return INSTANCE; }

  public void addOnGetAddressListListener(IGetAddressList listener) { addressList = listener; }

  public void addOnGetIpAndPortListener(IGetIpAndPort listener) { ipAndPort = listener; }

  public void addOnConnectionStatusListener(String key, IConnectionStatus listener) {
    statusListeners.put(key, listener);
  }

  public void removeOnConnectionStatusListener(String key) { statusListeners.remove(key); }

  public void connection() {
    status(4, "");
    List<WkAddr> list = addressList == null ? null : addressList.getAddressList();
    if (list != null && !list.isEmpty()) {
      addressList.onAddressWinner(0);
      status(1, "");
    } else if (ipAndPort != null) {
      ipAndPort.getIP((ip, port) -> status(1, ""));
    } else {
      status(0, "no address");
    }
  }

  public void disconnect(boolean isLogout) { status(0, isLogout ? "logout" : ""); }

  private void status(int code, String reason) {
    for (IConnectionStatus l : statusListeners.values()) l.onStatus(code, reason);
  }
}
