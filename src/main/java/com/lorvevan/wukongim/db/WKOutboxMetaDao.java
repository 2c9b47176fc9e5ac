/*
 * Tracks the send state of outgoing messages in im_outbox_meta, one row per uid and client_msg_no.
 * Each row holds a state string, retry count, next retry time, content hash and last error.
 * insertForSend registers a message before sending. updateState, markFailed and
 * updateStateAndAttempts move it between states, and queryDue picks the rows whose retry time has
 * come. repair reconciles these rows with the message table on cold start. Most operations have
 * one form that takes a database and a facade form that takes it from WKIMApplication's helper.
 */
package com.lorvevan.wukongim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKOutboxMeta;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WKOutboxMetaDao {

    public static final String TABLE = "im_outbox_meta";
    /**
     * These state values are stored verbatim in the state column and compared with equals. Any
     * change in spelling would stop matching rows already stored.
     */
    public static final String STATE_PREPARING = "PREPARING";
    public static final String STATE_UPLOADING = "UPLOADING";
    public static final String STATE_READY_TO_SEND = "READY_TO_SEND";
    public static final String STATE_FAILED = "FAILED";
    public static final String STATE_AWAITING_ACK = "AWAITING_ACK";
    public static final String STATE_PERMANENT_FAILED = "PERMANENT_FAILED";

    private WKOutboxMetaDao() {
    }

    /**
     * 发送前登记 meta：已有记录时只刷新 channel_id/channel_type/state/payload_hash/updated_at，
     * 不复位 auto_attempts/next_retry_at；已是 PERMANENT_FAILED 的记录保持不动。
     */
    public static void insertForSend(SupportSQLiteDatabase db, String uid, WKMsg msg) {
        // A null uid or client number becomes "", so the lookup and the write below use the same
        // key. All messages with a null clientMsgNO share the "" key.
        final String safeUid = uid == null ? "" : uid;
        final String clientMsgNo = msg.clientMsgNO == null ? "" : msg.clientMsgNO;
        final String state;
        // Example: media content with an empty url and a localPath set gives PREPARING. The same
        // content once url is set, or any non-media content, gives AWAITING_ACK.
        if (msg.baseContentMsgModel instanceof WKMediaMessageContent
                && TextUtils.isEmpty(((WKMediaMessageContent) msg.baseContentMsgModel).url)
                && !TextUtils.isEmpty(((WKMediaMessageContent) msg.baseContentMsgModel).localPath)) {
            state = STATE_PREPARING;
        } else {
            state = STATE_AWAITING_ACK;
        }
        // A null content hashes to "", as sha256 shows.
        final String hash = sha256(msg.content);
        final long now = System.currentTimeMillis();
        final String existing = queryState(db, safeUid, clientMsgNo);
        // The method returns before any write, so a terminal row is not revived by a resend.
        if (STATE_PERMANENT_FAILED.equals(existing)) {
            return;
        }
        if (existing != null) {
            ContentValues cv = new ContentValues();
            cv.put("channel_id", msg.channelID != null ? msg.channelID : "");
            cv.put("channel_type", msg.channelType);
            cv.put("state", state);
            cv.put("payload_hash", hash);
            cv.put("updated_at", now);
            db.update(TABLE, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE, cv,
                    "uid=? and client_msg_no=?", new Object[]{safeUid, clientMsgNo});
        } else {
            // Fields not set here (autoAttempts, nextRetryAt, lastError) are inserted with
            // whatever values WKOutboxMeta holds by default.
            WKOutboxMeta meta = new WKOutboxMeta();
            meta.uid = safeUid;
            meta.clientMsgNo = clientMsgNo;
            meta.channelId = msg.channelID != null ? msg.channelID : "";
            meta.channelType = msg.channelType;
            meta.state = state;
            meta.payloadHash = hash;
            meta.createdAt = now;
            meta.updatedAt = now;
            insert(db, meta);
        }
    }

    /**
     * Returns null when no row matches. Callers treat null as "no row yet".
     */
    private static String queryState(SupportSQLiteDatabase db, String uid, String clientMsgNo) {
        try (Cursor cursor = db.query("select state from " + TABLE + " where uid=? and client_msg_no=?",
                new Object[]{uid, clientMsgNo})) {
            if (!cursor.moveToFirst()) return null;
            return WKCursor.readString(cursor, "state");
        }
    }

    /**
     * With CONFLICT_REPLACE, an insert that hits a uniqueness constraint replaces the conflicting
     * row. Every column then comes from meta, including autoAttempts and nextRetryAt.
     */
    public static void insert(SupportSQLiteDatabase db, WKOutboxMeta meta) {
        ContentValues cv = new ContentValues();
        cv.put("uid", meta.uid);
        cv.put("client_msg_no", meta.clientMsgNo);
        cv.put("channel_id", meta.channelId);
        cv.put("channel_type", meta.channelType);
        cv.put("state", meta.state);
        cv.put("auto_attempts", meta.autoAttempts);
        cv.put("next_retry_at", meta.nextRetryAt);
        cv.put("payload_hash", meta.payloadHash);
        cv.put("last_error", meta.lastError);
        cv.put("created_at", meta.createdAt);
        cv.put("updated_at", meta.updatedAt);
        db.insert(TABLE, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE, cv);
    }

    /**
     * auto_attempts is left unchanged and a null lastError is stored as "". Returns the number of
     * rows changed, which is 0 when no row matches uid and clientMsgNo.
     */
    public static int updateState(SupportSQLiteDatabase db, String uid, String clientMsgNo, String state,
                                  long nextRetryAt, String lastError) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("next_retry_at", nextRetryAt);
        cv.put("last_error", lastError == null ? "" : lastError);
        cv.put("updated_at", System.currentTimeMillis());
        return db.update(TABLE, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE, cv,
                "uid=? and client_msg_no=?", new Object[]{uid, clientMsgNo});
    }

    /**
     * PERMANENT_FAILED 为终态：已是 PERMANENT_FAILED 时返回 0 不动行。
     */
    public static int markFailed(SupportSQLiteDatabase db, String uid, String clientMsgNo, String lastError) {
        String current = queryState(db, uid, clientMsgNo);
        if (STATE_PERMANENT_FAILED.equals(current)) {
            return 0;
        }
        // next_retry_at is set to now. A queryDue for FAILED with dueBefore at or after now picks
        // the row up straight away.
        return updateState(db, uid, clientMsgNo, STATE_FAILED, System.currentTimeMillis(), lastError);
    }

    /**
     * 内容变更后只刷新 payload_hash 与 updated_at，不改 state/auto_attempts/next_retry_at。
     */
    public static int refreshPayloadHash(SupportSQLiteDatabase db, String uid, String clientMsgNo, String newContent) {
        // A null db or an empty clientMsgNo returns 0 without writing. A null uid maps to "", the
        // same key insertForSend uses.
        if (db == null || TextUtils.isEmpty(clientMsgNo)) return 0;
        ContentValues cv = new ContentValues();
        cv.put("payload_hash", sha256(newContent));
        cv.put("updated_at", System.currentTimeMillis());
        return db.update(TABLE, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE, cv,
                "uid=? and client_msg_no=?", new Object[]{uid == null ? "" : uid, clientMsgNo});
    }

    public static int refreshPayloadHash(String uid, String clientMsgNo, String newContent) {
        // Returns 0 when there is no helper. A helper whose database is null also yields 0 through
        // the null check in the overload.
        WKDBHelper helper = WKIMApplication.getInstance().getDbHelper();
        if (helper == null) return 0;
        return refreshPayloadHash(helper.getDb(), uid, clientMsgNo, newContent);
    }

    public static void delete(SupportSQLiteDatabase db, String uid, String clientMsgNo) {
        db.delete(TABLE, "uid=? and client_msg_no=?", new Object[]{uid, clientMsgNo});
    }

    /**
     * Returns rows in the given state with next_retry_at at or before dueBefore, earliest first,
     * with ties broken by client_msg_no, at most limit rows. Example: due times 50, 100 and 200
     * with dueBefore 150 and limit 1 return only the row at 50.
     */
    public static List<WKOutboxMeta> queryDue(SupportSQLiteDatabase db, String uid, String state,
                                              long dueBefore, int limit) {
        List<WKOutboxMeta> list = new ArrayList<>();
        try (Cursor cursor = db.query(
                "select * from " + TABLE + " where uid=? and state=? and next_retry_at<=? order by next_retry_at asc, client_msg_no asc limit ?",
                new Object[]{uid, state, dueBefore, limit})) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    /**
     * 冷启动修复：
     * 1. 为本人发出、未删除、status in (0,2) 且没有 meta 行的消息重建 meta，
     *    state=FAILED、next_retry_at=nextRetryAt，payload_hash 取自 message.content；
     * 2. meta 行存在但 message 行已消失（且不是 PERMANENT_FAILED）的记录标记为 PERMANENT_FAILED。
     * 本方法不执行发送，只修复状态。
     * @return int[]{重建 meta 行数, 标记为 corrupt 的行数}
     */
    public static int[] repair(SupportSQLiteDatabase db, String uid, long nextRetryAt) {
        List<WKMsg> orphanMsgs = new ArrayList<>();
        // The left join keeps messages that have no meta row for this uid, and the
        // "o.client_msg_no is null" test selects exactly those. uid is bound twice, once for the
        // join and once for from_uid.
        try (Cursor cursor = db.query(
                "select m.client_msg_no, m.channel_id, m.channel_type, m.content "
                        + "from message m left join " + TABLE + " o "
                        + "on o.uid=? and o.client_msg_no=m.client_msg_no "
                        + "where m.from_uid=? and m.is_deleted=0 and m.status in (0,2) and o.client_msg_no is null",
                new Object[]{uid, uid})) {
            // All orphans are read into memory, and this cursor is closed before any insert runs.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                WKMsg msg = new WKMsg();
                msg.clientMsgNO = cursor.getString(0);
                msg.channelID = cursor.getString(1);
                msg.channelType = (byte) cursor.getInt(2);
                msg.content = cursor.getString(3);
                orphanMsgs.add(msg);
            }
        }
        int rebuilt = 0;
        for (WKMsg msg : orphanMsgs) {
            WKOutboxMeta meta = new WKOutboxMeta();
            meta.uid = uid;
            meta.clientMsgNo = msg.clientMsgNO;
            meta.channelId = msg.channelID;
            meta.channelType = msg.channelType;
            meta.state = STATE_FAILED;
            meta.nextRetryAt = nextRetryAt;
            meta.payloadHash = sha256(msg.content);
            meta.lastError = "repair: meta missing, rebuilt on cold start";
            // created_at and updated_at take nextRetryAt rather than the current time.
            meta.createdAt = nextRetryAt;
            meta.updatedAt = nextRetryAt;
            insert(db, meta);
            rebuilt++;
        }

        List<String> corruptNos = new ArrayList<>();
        // Second pass: finds meta rows for uid whose client_msg_no has no message row. The message
        // side is matched on client_msg_no alone. Rows rebuilt in the first pass have a message
        // row, so they are not selected here.
        try (Cursor cursor = db.query(
                "select o.client_msg_no from " + TABLE + " o "
                        + "left join message m on m.client_msg_no=o.client_msg_no "
                        + "where o.uid=? and o.state<>? and m.client_msg_no is null",
                new Object[]{uid, STATE_PERMANENT_FAILED})) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                corruptNos.add(cursor.getString(0));
            }
        }
        int corrupt = 0;
        for (String no : corruptNos) {
            // next_retry_at becomes 0. The counter rises for each listed number whatever
            // updateState returns.
            updateState(db, uid, no, STATE_PERMANENT_FAILED, 0, "repair: message row missing, corrupt");
            corrupt++;
        }
        return new int[]{rebuilt, corrupt};
    }

    /**
     * Columns are read by name through WKCursor, so the column order of select * does not matter.
     */
    private static WKOutboxMeta fromCursor(Cursor cursor) {
        WKOutboxMeta meta = new WKOutboxMeta();
        meta.uid = WKCursor.readString(cursor, "uid");
        meta.clientMsgNo = WKCursor.readString(cursor, "client_msg_no");
        meta.channelId = WKCursor.readString(cursor, "channel_id");
        meta.channelType = WKCursor.readByte(cursor, "channel_type");
        meta.state = WKCursor.readString(cursor, "state");
        meta.autoAttempts = WKCursor.readInt(cursor, "auto_attempts");
        meta.nextRetryAt = WKCursor.readLong(cursor, "next_retry_at");
        meta.payloadHash = WKCursor.readString(cursor, "payload_hash");
        meta.lastError = WKCursor.readString(cursor, "last_error");
        meta.createdAt = WKCursor.readLong(cursor, "created_at");
        meta.updatedAt = WKCursor.readLong(cursor, "updated_at");
        return meta;
    }

    /* ---- 门面式（取当前 DB）：须在 DB 已打开后调用。 ---- */

    private static SupportSQLiteDatabase db() {
        return WKIMApplication.getInstance().getDbHelper().getDb();
    }

    public static void insertForSend(String uid, WKMsg msg) { insertForSend(db(), uid, msg); }

    /**
     * Returns null when there is no row for this uid and client number.
     */
    public static WKOutboxMeta query(String uid, String clientMsgNo) {
        try (Cursor cursor = db().query("select * from " + TABLE + " where uid=? and client_msg_no=?",
                new Object[]{uid, clientMsgNo})) {
            if (!cursor.moveToFirst()) return null;
            return fromCursor(cursor);
        }
    }

    public static List<WKOutboxMeta> queryAll(String uid) {
        List<WKOutboxMeta> list = new ArrayList<>();
        try (Cursor cursor = db().query("select * from " + TABLE + " where uid=?", new Object[]{uid})) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    /**
     * The only update here that writes auto_attempts on an existing row. The number of rows
     * changed is not returned.
     */
    public static void updateStateAndAttempts(String uid, String clientMsgNo, String state,
                                              int autoAttempts, long nextRetryAt, String lastError) {
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        cv.put("auto_attempts", autoAttempts);
        cv.put("next_retry_at", nextRetryAt);
        cv.put("last_error", lastError == null ? "" : lastError);
        cv.put("updated_at", System.currentTimeMillis());
        db().update(TABLE, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE, cv,
                "uid=? and client_msg_no=?", new Object[]{uid, clientMsgNo});
    }

    public static void delete(String uid, String clientMsgNo) { delete(db(), uid, clientMsgNo); }

    /**
     * Produces lowercase hex of the SHA-256 digest of the UTF-8 bytes, 64 characters long.
     * Shifting and then masking with 0xF handles negative bytes: byte -1 gives 15 and 15, so "ff".
     * A null content and any digest exception both give "".
     */
    public static String sha256(String content) {
        if (content == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
