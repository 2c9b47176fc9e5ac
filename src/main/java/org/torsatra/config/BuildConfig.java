package org.torsatra.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "org.torsatra.config";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "internal";
  public static final String CONFIG_URL = "https://cfg.primary.example/config.json";
  public static final String CONFIG_URL_BACKUP = "https://static.backup.example/config.json";
  public static final String CONFIG_KEYRING = "6d759ccace4a:1:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEyRpocp0vtNFw9V8Djv10+GJbuHa5BaqQISIazAsrkHZ+HVI04+lrpnvcl1PVDL0We7iMSjRNu4G0v1qvyRtGpw==;11aca13016ef:2:MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEogGrzLM5+y+CfVo5UvGEHe0v+Jx0d/3YxjS5OpGHlcyukXsTnT/4WTleau6V1UX1WPiZzmKqxYptFYtIw3JiZQ==";
}
