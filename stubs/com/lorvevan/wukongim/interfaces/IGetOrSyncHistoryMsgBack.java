// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;
import java.util.List;

public interface IGetOrSyncHistoryMsgBack {
  void onSyncing();

  void onResult(List<WKMsg> msgs);
}
