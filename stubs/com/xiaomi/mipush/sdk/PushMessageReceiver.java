// Stand-in for the Xiaomi push SDK's receiver base class (a device service, not served here).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
  public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

  @Override
  public void onReceive(Context context, Intent intent) {
    onReceiveRegisterResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
        intent.getStringArrayListExtra("args"), intent.getLongExtra("resultCode", -1L)));
  }

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {}
}
