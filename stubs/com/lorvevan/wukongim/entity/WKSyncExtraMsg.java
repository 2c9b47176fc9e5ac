// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

import java.util.Map;

/** One message extra as the server sends it. */
public class WKSyncExtraMsg {
  public String message_id;
  public String message_id_str;
  public int revoke;
  public String revoker;
  public int voice_status;
  public int is_mutual_deleted;
  public int is_pinned;
  public long extra_version;
  public int unread_count;
  public int readed_count;
  public int readed;
  public long edited_at;
  public Map<String, Object> content_edit;
}
