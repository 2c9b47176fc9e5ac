/*
 * Checks that the verified-range store keeps one set of start-end ranges per channel id and
 * channel type, and that each replace swaps that whole set. The test writes through replace, reads
 * back through load and compares the result as text built by str.
 */
package com.lorvevan.wukongim.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorvevan.wukongim.WKIMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WKVerifiedRangeDaoTest {
    /**
     * Joins each pair as start-end with spaces between pairs, so an empty list gives an empty
     * string, which the last assertion relies on.
     */
    static String str(List<long[]> ranges) {
        StringBuilder s = new StringBuilder();
        for (long[] r : ranges) s.append(r[0]).append('-').append(r[1]).append(' ');
        return s.toString().trim();
    }

    @Test
    public void replacesRangesPerChannelInOneTransaction() {
        WKIMApplication.getInstance().init(RuntimeEnvironment.getApplication(), "ranges");
        // Ranges go in out of order; the next load expects them ascending by start.
        WKVerifiedRangeDao.replace("g1", 2, Arrays.asList(new long[]{30, 40}, new long[]{1, 10}));
        // Same channel id with type 1 is kept apart from type 2, as the later checks of both show.
        WKVerifiedRangeDao.replace("g1", 1, Arrays.asList(new long[]{5, 6}));
        assertEquals("1-10 30-40", str(WKVerifiedRangeDao.load("g1", 2)));
        WKVerifiedRangeDao.replace("g1", 2, Arrays.asList(new long[]{1, 40}));
        assertEquals("1-40", str(WKVerifiedRangeDao.load("g1", 2)));
        // A bad range rolls the whole replace back.
        try {
            // Only the second array is short, so reading its end throws partway through the list.
            WKVerifiedRangeDao.replace("g1", 2, Arrays.asList(new long[]{50, 60}, new long[]{70}));
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        assertEquals("1-40", str(WKVerifiedRangeDao.load("g1", 2)));
        assertEquals("5-6", str(WKVerifiedRangeDao.load("g1", 1)));
        WKVerifiedRangeDao.replace("g1", 2, Arrays.asList());
        assertEquals("", str(WKVerifiedRangeDao.load("g1", 2)));
    }
}
