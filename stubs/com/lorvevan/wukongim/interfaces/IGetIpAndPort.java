// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

public interface IGetIpAndPort {
  void getIP(IGetSocketIpAndPortListener listener);
}
