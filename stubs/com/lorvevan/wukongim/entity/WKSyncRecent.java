// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

import java.util.Map;

/** One message as the server sends it in a channel sync. */
public class WKSyncRecent {
  public String message_id;
  public int message_seq;
  public String client_msg_no;
  public String from_uid;
  public String channel_id;
  public byte channel_type;
  public long timestamp;
  public int is_deleted;
  public int revoke;
  public long extra_version;
  public int unread_count;
  public int readed_count;
  public int readed;
  public int receipt;
  public int setting;
  public int expire;
  public Map<String, Object> payload;
  public WKSyncExtraMsg message_extra;
}
