// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

import java.util.List;

public class WKSyncChannelMsg {
  public long min_message_seq;
  public long max_message_seq;
  public int more;
  public List<WKSyncRecent> messages;
}
