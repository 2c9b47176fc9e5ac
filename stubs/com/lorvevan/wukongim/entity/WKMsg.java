// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.entity;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import java.util.List;

public class WKMsg {
  public String messageID;
  public long clientSeq;
  public String clientMsgNO;
  public int messageSeq;
  public long orderSeq;
  public String channelID;
  public byte channelType;
  public String fromUID;
  /** Seconds. */
  public long timestamp;
  /** 0 sending, 1 sent, other codes failed. */
  public int status;
  public int type;
  /** The payload as JSON text (messages from the server). */
  public String content;
  public WKMessageContent baseContentMsgModel;
  public WKMsgSetting setting = new WKMsgSetting();
  public WKMsgExtra remoteExtra;
  public int isDeleted;
  public List<WKMsgReaction> reactionList;
}
