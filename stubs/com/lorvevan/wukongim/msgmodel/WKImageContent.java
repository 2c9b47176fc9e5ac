// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.msgmodel;

public class WKImageContent extends WKMediaMessageContent {
  public int width;
  public int height;

  public WKImageContent(String localPath) {
    this.type = 2;
    this.localPath = localPath;
  }
}
