// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim;

import android.content.Context;
import com.lorvevan.wukongim.manager.CMDManager;
import com.lorvevan.wukongim.manager.ConnectionManager;
import com.lorvevan.wukongim.manager.ConversationManager;
import com.lorvevan.wukongim.manager.MsgManager;

public class WKIM {
  private static final WKIM INSTANCE = new WKIM();
  private Context context;
  private String uid = "";
  private String token = "";

  public static WKIM getInstance() { return INSTANCE; }

  /** Binds the SDK to a user; another user gets an empty local store. */
  public synchronized void init(Context context, String uid, String token) {
    this.context = context.getApplicationContext();
    if (!uid.equals(this.uid)) {
      MsgManager.getInstance().clear();
      ConversationManager.getInstance().clear();
    }
    this.uid = uid;
    this.token = token;
    WKIMApplication.getInstance().init(context, uid);
  }

  public String getUid() { return uid; }

  public ConnectionManager getConnectionManager() { return ConnectionManager.getInstance(); }

  public ConversationManager getConversationManager() { return ConversationManager.getInstance(); }

  public MsgManager getMsgManager() { return MsgManager.getInstance(); }

  public CMDManager getCmdManager() { return CMDManager.getInstance(); }
}
