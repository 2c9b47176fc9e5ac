// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.manager;

import android.database.Cursor;
import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.db.WKDBHelper;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKUIConversationMsg;
import com.lorvevan.wukongim.interfaces.IRefreshConversationMsg;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Conversations in memory, one per channel, moved by each message stored in MsgManager. */
public class ConversationManager {
  private static final ConversationManager INSTANCE = new ConversationManager();
  private final Map<String, IRefreshConversationMsg> listeners = new ConcurrentHashMap<>();
  private final Map<String, WKUIConversationMsg> conversations = new LinkedHashMap<>();

  public static ConversationManager getInstance() { return INSTANCE; }

  public void addOnRefreshMsgListener(String key, IRefreshConversationMsg listener) { listeners.put(key, listener); }

  public void removeOnRefreshMsgListener(String key) { listeners.remove(key); }

  /** Newest first. */
  public synchronized List<WKUIConversationMsg> getAll() {
    List<WKUIConversationMsg> all = new ArrayList<>(conversations.values());
    all.sort((a, b) -> Long.compare(b.lastMsgTimestamp, a.lastMsgTimestamp));
    return all;
  }

  public synchronized void clear() { conversations.clear(); }

  /** The channel's conversation as its row in the SDK's DB has it; null without a row. */
  public WKUIConversationMsg getUIConversationMsg(String channelID, byte channelType) {
    WKDBHelper helper = WKIMApplication.getInstance().getDbHelper();
    if (helper == null) return null;
    try (Cursor row = helper.getDb().query("select last_msg_seq, last_msg_timestamp from conversation"
        + " where channel_id=? and channel_type=?", new Object[]{channelID, channelType})) {
      if (!row.moveToFirst()) return null;
      synchronized (this) {
        String key = channelType + "/" + channelID;
        WKUIConversationMsg c = conversations.get(key);
        if (c == null) {
          c = new WKUIConversationMsg();
          c.channelID = channelID;
          c.channelType = channelType;
          conversations.put(key, c);
        }
        c.lastMsgSeq = row.getLong(0);
        c.lastMsgTimestamp = row.getLong(1);
        return c;
      }
    }
  }

  public void setOnRefreshMsg(List<WKUIConversationMsg> list, String from) {
    for (int i = 0; i < list.size(); i++) {
      for (IRefreshConversationMsg l : listeners.values()) l.onRefreshConversationMsg(list.get(i), i == list.size() - 1);
    }
  }

  /** A message reached the channel: it becomes the last one unless an older one arrived late. */
  void onMsg(WKMsg msg) {
    WKUIConversationMsg c;
    synchronized (this) {
      String key = msg.channelType + "/" + msg.channelID;
      c = conversations.get(key);
      if (c == null) {
        c = new WKUIConversationMsg();
        c.channelID = msg.channelID;
        c.channelType = msg.channelType;
        conversations.put(key, c);
      } else if (c.getWkMsg() != null && c.getWkMsg().orderSeq > msg.orderSeq) {
        return;
      }
      c.lastMsgSeq = msg.messageSeq;
      c.lastMsgTimestamp = msg.timestamp;
      c.setWkMsg(msg);
    }
    for (IRefreshConversationMsg l : listeners.values()) l.onRefreshConversationMsg(c, true);
  }
}
