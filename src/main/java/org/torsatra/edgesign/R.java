package org.torsatra.edgesign;

public final class R {
    private R() {}
}
