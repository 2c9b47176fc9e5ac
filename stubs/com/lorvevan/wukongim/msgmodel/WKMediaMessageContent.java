// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.msgmodel;

/** A body with a file: sent once {@code url} is set (the app's upload listener sets it from {@code localPath}). */
public class WKMediaMessageContent extends WKMessageContent {
  public String url;
  public String localPath;
}
