// Stand-in for the vivo push SDK's receiver base class (a device service, not served here).
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

  @Override
  public void onReceive(Context context, Intent intent) {
    onReceiveRegId(context, intent.getStringExtra("regId"));
  }

  public void onReceiveRegId(Context context, String regId) {}
}
