// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.msgmodel;

public class WKTextContent extends WKMessageContent {
  public String content;

  public WKTextContent(String content) {
    this.type = 1;
    this.content = content;
  }
}
