package org.torsatra.config;

public final class R {
    private R() {}
}
