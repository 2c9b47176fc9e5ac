// Stand-in for the Honor push SDK's client (a device service, not served here): the init call only.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import java.math.BigInteger;
import java.security.MessageDigest;

public class HonorPushClient {
  private static final HonorPushClient INSTANCE = new HonorPushClient();

  public static HonorPushClient getInstance() { return INSTANCE; }

  /**
   * With autoInit, hands a token derived from package and device to the app's messaging service
   * (found by its intent filter in the manifest), on the main thread.
   */
  public void init(Context context, boolean autoInit) {
    if (!autoInit) return;
    Context app = context.getApplicationContext();
    String seed = "honor:" + app.getPackageName() + ":"
        + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    final String token;
    try {
      token = String.format("%064x", new BigInteger(1,
          MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"))));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Intent i = new Intent(HonorMessageService.ACTION).setPackage(app.getPackageName());
    for (ResolveInfo r : app.getPackageManager().queryIntentServices(i, 0)) {
      new Handler(Looper.getMainLooper()).post(() -> {
        try {
          ((HonorMessageService) Class.forName(r.serviceInfo.name).getDeclaredConstructor().newInstance())
              .onNewToken(token);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      });
    }
  }
}
