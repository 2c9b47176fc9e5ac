// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

public interface ISyncChannelMsgListener {
  void syncChannelMsg(String channelID, byte channelType, long startMessageSeq, long endMessageSeq, int limit,
      int pullMode, ISyncChannelMsgBack back);
}
