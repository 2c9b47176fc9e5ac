// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

public class WKUIConversationMsg {
  public String channelID;
  public byte channelType;
  public long lastMsgSeq;
  public long lastMsgTimestamp;
  private WKMsg wkMsg;

  public WKMsg getWkMsg() { return wkMsg; }

  public void setWkMsg(WKMsg wkMsg) { this.wkMsg = wkMsg; }
}
