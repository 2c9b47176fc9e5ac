// Stand-in for the Honor push SDK's messaging service base class (a device service, not served here).
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {
  public static final String ACTION = "com.hihonor.push.action.MESSAGING_EVENT";

  @Override
  public IBinder onBind(Intent intent) { return null; }

  public void onNewToken(String token) {}
}
