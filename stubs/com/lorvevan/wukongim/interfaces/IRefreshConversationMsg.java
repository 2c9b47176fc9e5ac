// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKUIConversationMsg;

public interface IRefreshConversationMsg {
  void onRefreshConversationMsg(WKUIConversationMsg msg, boolean isEnd);
}
