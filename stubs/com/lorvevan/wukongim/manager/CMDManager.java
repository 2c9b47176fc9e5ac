// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.interfaces.ICMDListener;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Commands arrive over the IM connection, which this stand-in has not: listeners are only kept. */
public class CMDManager {
  private static final CMDManager INSTANCE = new CMDManager();
  private final Map<String, ICMDListener> listeners = new ConcurrentHashMap<>();

  public static CMDManager getInstance() { return INSTANCE; }

  public void addCmdListener(String key, ICMDListener listener) { listeners.put(key, listener); }

  public void removeCmdListener(String key) { listeners.remove(key); }
}
