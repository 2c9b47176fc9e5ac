// Stand-in for the Xiaomi push SDK (a device service, not served here): the register call only.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;

public class MiPushClient {
  /** Delivers a register result (token derived from app id, package and device) to the app's receiver. */
  public static void registerPush(Context context, String appId, String appKey) {
    Context app = context.getApplicationContext();
    String seed = appId + ":" + app.getPackageName() + ":"
        + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    Intent i = new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName())
        .putExtra("command", "register")
        .putStringArrayListExtra("args", new ArrayList<>(Collections.singletonList(token(seed))))
        .putExtra("resultCode", 0L);
    app.sendBroadcast(i);
  }

  static String token(String seed) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
      return String.format("%064x", new BigInteger(1, d)).substring(0, 40);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
