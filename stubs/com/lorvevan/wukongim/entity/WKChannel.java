// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

public class WKChannel {
  public String channelID;
  public byte channelType;

  public WKChannel(String channelID, byte channelType) {
    this.channelID = channelID;
    this.channelType = channelType;
  }
}
