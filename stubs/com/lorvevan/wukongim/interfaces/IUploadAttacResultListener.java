// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

public interface IUploadAttacResultListener {
  void onUploadResult(boolean isSuccess, WKMessageContent content);
}
