package org.torsatra.xiangstorevoice;

public final class R {
  private R() {
    // Prevent instantiation.
  }
}
