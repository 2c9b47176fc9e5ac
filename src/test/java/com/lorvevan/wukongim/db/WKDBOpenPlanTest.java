package com.lorvevan.wukongim.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WKDBOpenPlanTest {
    /** Scripted opener: open answers per key; export/verify answer the flags; every call is logged. */
    static final class Script implements WKDBOpenPlan.Opener {
        final Map<String, WKDBOpenPlan.OpenStatus> status;
        final boolean exportOk;
        final List<String> calls = new ArrayList<>();

        Script(Map<String, WKDBOpenPlan.OpenStatus> status, boolean exportOk) {
            this.status = status;
            this.exportOk = exportOk;
        }

        public WKDBOpenPlan.OpenStatus open(String key) {
            calls.add("open " + key);
            return status.get(key);
        }

        public boolean exportNew(String newKey) {
            calls.add("export");
            return exportOk;
        }

        public boolean verifyNew(String newKey) {
            calls.add("verify");
            return true;
        }

        public void swapInNew() {
            calls.add("swap");
        }

        public void discardNew() {
            calls.add("discard");
        }

        public void setAside() {
            calls.add("aside");
        }
    }

    static final WKDBOpenPlan.OpenStatus OK = WKDBOpenPlan.OpenStatus.OK;
    static final WKDBOpenPlan.OpenStatus WRONG = WKDBOpenPlan.OpenStatus.WRONG_KEY;
    static final WKDBOpenPlan.OpenStatus OTHER = WKDBOpenPlan.OpenStatus.OTHER;

    static String plan(boolean migrated, boolean preferNew, boolean downgrade,
                       WKDBOpenPlan.OpenStatus oldS, WKDBOpenPlan.OpenStatus newS, boolean exportOk) {
        Script s = new Script(Map.of("old", oldS, "new", newS), exportOk);
        WKDBOpenPlan.Result r = WKDBOpenPlan.resolve(migrated, preferNew, "old", "new", downgrade, s);
        return r.openedKey + (r.markMigrated ? "+mark" : "") + " " + s.calls;
    }

    @Test
    public void choosesKeyPerOpenerOutcome() {
        assertEquals("new+mark [open new]", plan(false, false, false, OK, OK, true));
        assertEquals("new [open new]", plan(true, true, false, OK, OK, true));
        assertEquals("null [open new]", plan(true, true, false, OK, WRONG, true));
        assertEquals("new+mark [open old, export, verify, swap, open new]", plan(true, false, false, OK, OK, true));
        assertEquals("old [open old, export, discard, open old]", plan(true, false, false, OK, OK, false));
        assertEquals("new+mark [open old, open new]", plan(true, false, false, WRONG, OK, true));
        assertEquals("null [open old, open new]", plan(true, false, false, WRONG, WRONG, true));
        assertEquals("new+mark [open old, open new, aside, open new]", plan(true, false, true, WRONG, WRONG, true));
        assertEquals("null [open old, open new]", plan(true, false, true, OTHER, WRONG, true));
        // Same old and new key opens once.
        Script same = new Script(Map.of("k", OK), true);
        WKDBOpenPlan.Result r = WKDBOpenPlan.resolve(true, false, "k", "k", false, same);
        assertEquals("k [open k]", r.openedKey + " " + same.calls);
    }
}
