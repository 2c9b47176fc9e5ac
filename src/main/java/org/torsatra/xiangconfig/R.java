package org.torsatra.xiangconfig;

public final class R {
  private R() {
    // Prevent instantiation.
  }
}
