// Stand-in for the IM SDK's WKMsgReaction (a row of the message_reaction table).
package com.lorvevan.wukongim.entity;

public class WKMsgReaction {
    public String messageID;
    public String channelID;
    public byte channelType;
    public String uid;
    public String emoji;
    public long seq;
    public int isDeleted;
    public String createdAt;
}
