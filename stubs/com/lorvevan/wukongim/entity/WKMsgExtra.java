// Stand-in for the IM SDK's WKMsgExtra (a row of the message_extra table).
package com.lorvevan.wukongim.entity;

public class WKMsgExtra {
    public String messageID;
    public String channelID;
    public byte channelType;
    public int revoke;
    public String revoker;
    public int readed;
    public int readedCount;
    public int unreadCount;
    public long extraVersion;
    public int isMutualDeleted;
    public int isPinned;
    public long editedAt;
    public String contentEdit;
}
