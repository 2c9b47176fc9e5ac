package org.torsatra.xiangim;

public final class R {
  private R() {
    // Prevent instantiation.
  }
}
