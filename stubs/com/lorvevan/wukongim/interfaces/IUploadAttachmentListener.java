// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

public interface IUploadAttachmentListener {
  void onUploadAttachmentListener(WKMsg msg, IUploadAttacResultListener listener);
}
