// Stand-in for React Native's host program: only the members this app calls.
package com.facebook.react.modules.websocket;

import okhttp3.OkHttpClient;

/** Stand-in: keeps the app's customisation of the builder that JavaScript WebSockets are made from. */
public final class WebSocketModule {
  public interface CustomClientBuilder {
    void apply(OkHttpClient.Builder builder);
  }

  private static CustomClientBuilder customClientBuilder;

  public static void setCustomClientBuilder(CustomClientBuilder builder) {
    customClientBuilder = builder;
  }
}
