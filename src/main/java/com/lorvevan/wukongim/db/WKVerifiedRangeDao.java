/*
 * Stores, per channel id and type, the list of verified sequence ranges as from_seq/to_seq rows.
 * load returns them sorted by from_seq. replace rewrites a channel's whole list at once, so
 * callers read, change the list in memory and write it all back. The facade forms take the live
 * database and throw when it is not open.
 */
package com.lorvevan.wukongim.db;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvevan.wukongim.WKIMApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * verified_ranges 表的 DAO：按频道存取已校验的 (from_seq, to_seq) 区间。
 */
public final class WKVerifiedRangeDao {

    public static final String TABLE = "verified_ranges";

    private WKVerifiedRangeDao() {
    }

    /** 从库读某频道已校验区间，按 from_seq 升序。 */
    public static List<long[]> load(SupportSQLiteDatabase db, String channelId, int channelType) {
        List<long[]> out = new ArrayList<>();
        try (Cursor c = db.query("select from_seq, to_seq from " + TABLE + " where channel_id=? and channel_type=? order by from_seq",
                new Object[]{channelId, channelType})) {
            // The cursor starts before the first row, so moveToNext alone visits every row. Each
            // element is {from_seq, to_seq}.
            while (c.moveToNext()) {
                out.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        return out;
    }

    /** 在一个事务内用给定区间整体替换某频道的全部区间。 */
    public static void replace(SupportSQLiteDatabase db, String channelId, int channelType, List<long[]> all) {
        // Delete and inserts share one transaction. If any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back, keeping the old ranges.
        db.beginTransaction();
        try {
            // An empty list leaves the channel with no ranges at all.
            db.delete(TABLE,"channel_id=? and channel_type=?", new Object[]{channelId, channelType});
            for (long[] r : all) {
                ContentValues cv = new ContentValues();
                cv.put("channel_id", channelId);
                cv.put("channel_type", channelType);
                // Each array must hold at least two values: index 0 is the start of the range and
                // index 1 is its end.
                cv.put("from_seq", r[0]);
                cv.put("to_seq", r[1]);
                db.insert(TABLE,android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /* ---- 门面式（取当前 DB）。 ---- */

    private static SupportSQLiteDatabase liveDb() {
        WKDBHelper dbHelper = WKIMApplication.getInstance().getDbHelper();
        // Throws IllegalStateException instead of returning null, so the facades fail fast when
        // the database has not been opened.
        if (dbHelper == null || dbHelper.getDb() == null) {
            throw new IllegalStateException("SDK 库未开");
        }
        return dbHelper.getDb();
    }

    public static List<long[]> load(String channelId, int channelType) {
        return load(liveDb(), channelId, channelType);
    }

    public static void replace(String channelId, int channelType, List<long[]> all) {
        replace(liveDb(), channelId, channelType, all);
    }
}
