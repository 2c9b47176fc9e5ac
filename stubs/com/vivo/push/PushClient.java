// Stand-in for the vivo push SDK's client (a device service, not served here): the register call only.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import java.math.BigInteger;
import java.security.MessageDigest;

public class PushClient {
  private final Context app;

  private PushClient(Context app) { this.app = app; }

  public static PushClient getInstance(Context context) {
    return new PushClient(context.getApplicationContext());
  }

  /** Reports state 0 and delivers a regId derived from package and device to the app's receiver. */
  public void turnOnPush(IPushActionListener listener) {
    String seed = "vivo:" + app.getPackageName() + ":"
        + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    String regId;
    try {
      regId = String.format("%064x", new BigInteger(1,
          MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")))).substring(0, 23);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    app.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION).setPackage(app.getPackageName())
        .putExtra("regId", regId));
    if (listener != null) listener.onStateChanged(0);
  }
}
