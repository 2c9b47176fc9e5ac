// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

/** A message's server-side extra (read state, edits), kept apart from the message and versioned. */
public class WKMsgExtra {
  public String messageID;
  public String channelID;
  public byte channelType;
  public int readed;
  public int readedCount;
  public long extraVersion;
  /** The edited body as JSON text, or null. */
  public String contentEdit;
}
