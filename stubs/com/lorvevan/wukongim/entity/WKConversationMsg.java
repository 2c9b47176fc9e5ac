// Stand-in for the IM SDK's WKConversationMsg (a row of the conversation table).
package com.lorvevan.wukongim.entity;

public class WKConversationMsg {
    public String channelID;
    public byte channelType;
    public String parentChannelID;
    public byte parentChannelType;
    public long lastMsgSeq;
    public String lastClientMsgNO;
    public long lastMsgTimestamp;
    public int unreadCount;
    public long version;
    public int isDeleted;
}
