// Stand-in for the IM SDK's WKDBHelper (the per-uid IM database): a plain androidx
// SupportSQLiteDatabase over Android's SQLite with the tables the SDK's DAOs use.
package com.lorvevan.wukongim.db;

import android.content.Context;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

public class WKDBHelper {
    private static final String[] TABLES = {
            "create table message (client_seq integer primary key autoincrement, message_id text,"
                    + " message_seq integer default 0, client_msg_no text unique, channel_id text,"
                    + " channel_type integer default 0, from_uid text, type integer default 0,"
                    + " timestamp integer default 0, content text, status integer default 0,"
                    + " is_deleted integer default 0)",
            "create table message_extra (message_id text primary key not null, channel_id text, channel_type integer default 0,"
                    + " readed integer default 0, readed_count integer default 0,"
                    + " extra_version integer default 0, content_edit text)",
            "create table message_reaction (message_id text, uid text, emoji text, channel_id text,"
                    + " channel_type integer default 0, seq integer default 0, is_deleted integer default 0,"
                    + " created_at text, unique (message_id, uid))",
            "create table conversation (channel_id text, channel_type integer default 0, parent_channel_id text,"
                    + " parent_channel_type integer default 0, last_client_msg_no text, last_msg_seq integer default 0,"
                    + " last_msg_timestamp integer default 0, unread_count integer default 0, version integer default 0,"
                    + " is_deleted integer default 0, unique (channel_id, channel_type))",
            "create table " + WKOutboxMetaDao.TABLE + " (uid text not null, client_msg_no text not null, channel_id text,"
                    + " channel_type integer default 0, state text, auto_attempts integer default 0,"
                    + " next_retry_at integer default 0, payload_hash text, last_error text,"
                    + " created_at integer default 0, updated_at integer default 0, unique (uid, client_msg_no))",
            "create table " + WKVerifiedRangeDao.TABLE + " (channel_id text, channel_type integer default 0,"
                    + " from_seq integer, to_seq integer, unique (channel_id, channel_type, from_seq))",
    };

    private final SupportSQLiteOpenHelper helper;

    public WKDBHelper(Context context, String name) {
        helper = new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(name)
                .callback(new SupportSQLiteOpenHelper.Callback(1) {
                    @Override
                    public void onCreate(SupportSQLiteDatabase db) {
                        for (String sql : TABLES) db.execSQL(sql);
                    }

                    @Override
                    public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                    }
                })
                .build());
    }

    public SupportSQLiteDatabase getDb() {
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }
}
