// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.msgmodel;

/** A message body; {@code type} is its content type (1 text, 2 image). */
public class WKMessageContent {
  public int type;
}
