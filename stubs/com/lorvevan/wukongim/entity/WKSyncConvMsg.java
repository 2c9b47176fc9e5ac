// Stand-in for the IM SDK's WKSyncConvMsg (one conversation of a sync page, with its recent messages).
package com.lorvevan.wukongim.entity;

import java.util.List;

public class WKSyncConvMsg {
    public String channel_id;
    public byte channel_type;
    public long last_msg_seq;
    public String last_client_msg_no;
    public long timestamp;
    public int unread;
    public long version;
    public List<WKSyncRecent> recents;
}
