package org.torsatra.xiangupdate;

public final class R {
  private R() {
    // Prevent instantiation.
  }

  public static final class string {
    public static int xiang_update_downloading = 2131952155;
    public static int xiang_update_failed = 2131952156;
    public static int xiang_update_probing = 2131952157;
    public static int xiang_update_retry = 2131952158;
    public static int xiang_update_verifying = 2131952159;
    public static int xiang_upgrade_block_message = 2131952160;
    public static int xiang_upgrade_block_title = 2131952161;
    public static int xiang_upgrade_go = 2131952162;

    private string() {
      // Prevent instantiation.
    }
  }

  public static final class xml {
    public static int xiang_update_paths = 2132148235;

    private xml() {
      // Prevent instantiation.
    }
  }
}
