// Stand-in for the IM SDK's WKCursor (reads a cursor column by name; a missing column reads as
// "" or 0).
package com.lorvevan.wukongim.db;

import android.database.Cursor;

public class WKCursor {
    public static String readString(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        return i < 0 ? "" : cursor.getString(i);
    }

    public static int readInt(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        return i < 0 ? 0 : cursor.getInt(i);
    }

    public static long readLong(Cursor cursor, String name) {
        int i = cursor.getColumnIndex(name);
        return i < 0 ? 0 : cursor.getLong(i);
    }

    public static byte readByte(Cursor cursor, String name) {
        return (byte) readInt(cursor, name);
    }
}
