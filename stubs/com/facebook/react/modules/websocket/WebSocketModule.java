// Stand-in for React Native's host program: only the members this app calls.
package com.facebook.react.modules.websocket;

import com.facebook.react.modules.network.OkHttpClientProvider;
import okhttp3.OkHttpClient;

public final class WebSocketModule {
  public interface CustomClientBuilder {
    void apply(OkHttpClient.Builder builder);
  }

  private static CustomClientBuilder customClientBuilder;

  public static void setCustomClientBuilder(CustomClientBuilder builder) {
    customClientBuilder = builder;
  }

  /** The builder that JavaScript WebSockets are made from, with the app's customisation. */
  public static OkHttpClient.Builder clientBuilder() {
    OkHttpClient.Builder builder = OkHttpClientProvider.createClientBuilder();
    if (customClientBuilder != null) customClientBuilder.apply(builder);
    return builder;
  }
}
