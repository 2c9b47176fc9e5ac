package org.torsatra.xiangstorevoice;

/**
 * Build-time configuration for the voice client.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.torsatra.xiangstorevoice";
  public static final String BUILD_TYPE = "release";

  // Baker API secret.
  public static final String BAKER_SECRET = "YOUR_BAKER_SECRET";
  // Baker API client id.
  public static final String BAKER_CLIENT_ID = "YOUR_BAKER_CLIENT_ID";
}
