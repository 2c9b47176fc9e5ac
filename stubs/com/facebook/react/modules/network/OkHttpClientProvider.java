// Stand-in for React Native's host program: only the members this app calls.
package com.facebook.react.modules.network;

import android.content.Context;
import java.io.File;
import java.util.concurrent.TimeUnit;
import loopback.LoopbackHosts;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * Stand-in: the process-wide OkHttp client of React Native's networking. With the setting
 * {@code -Dxiang.loopback=true} every client built here reaches the loopback stand-in hosts.
 */
public class OkHttpClientProvider {
  private static OkHttpClient sClient;
  private static OkHttpClientFactory sFactory;

  public static void setOkHttpClientFactory(OkHttpClientFactory factory) {
    sFactory = factory;
  }

  public static synchronized OkHttpClient getOkHttpClient() {
    if (sClient == null) {
      sClient = createClient();
    }
    return sClient;
  }

  public static OkHttpClient createClient() {
    return sFactory != null ? sFactory.createNewNetworkModuleClient() : createClientBuilder().build();
  }

  public static OkHttpClient.Builder createClientBuilder() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder()
        .connectTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS);
    if (LoopbackHosts.enabled()) {
      LoopbackHosts.applyTo(builder);
    }
    return builder;
  }

  public static OkHttpClient.Builder createClientBuilder(Context context) {
    return createClientBuilder()
        .cache(new Cache(new File(context.getCacheDir(), "http-cache"), 10L * 1024 * 1024));
  }
}
