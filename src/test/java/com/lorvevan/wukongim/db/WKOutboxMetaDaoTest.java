package com.lorvevan.wukongim.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKOutboxMeta;
import com.lorvevan.wukongim.msgmodel.WKImageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WKOutboxMetaDaoTest {
    static WKMsg msg(String no, com.lorvevan.wukongim.msgmodel.WKMessageContent body) {
        WKMsg m = new WKMsg();
        m.clientMsgNO = no;
        m.channelID = "ch";
        m.channelType = 1;
        m.content = "v1";
        m.baseContentMsgModel = body;
        return m;
    }

    @Test
    public void statesMoveButPermanentFailedStaysAndCountersAreKept() {
        WKIMApplication.getInstance().init(RuntimeEnvironment.getApplication(), "outbox");
        SupportSQLiteDatabase db = WKIMApplication.getInstance().getDbHelper().getDb();
        // An image with a local file and no url still has to be uploaded.
        WKMsg img = msg("c1", new WKImageContent("/sdcard/a.jpg"));
        WKOutboxMetaDao.insertForSend("u1", img);
        assertEquals(WKOutboxMetaDao.STATE_PREPARING, WKOutboxMetaDao.query("u1", "c1").state);
        WKOutboxMetaDao.updateStateAndAttempts("u1", "c1", WKOutboxMetaDao.STATE_FAILED, 2, 5_000, null);
        img.content = "v2";
        WKOutboxMetaDao.insertForSend("u1", img);
        WKOutboxMeta m = WKOutboxMetaDao.query("u1", "c1");
        assertEquals(WKOutboxMetaDao.STATE_PREPARING, m.state);
        assertEquals(2, m.autoAttempts);
        assertEquals(5_000L, m.nextRetryAt);
        assertEquals(WKOutboxMetaDao.sha256("v2"), m.payloadHash);

        WKOutboxMetaDao.insertForSend("u1", msg("c2", new WKTextContent("hi")));
        assertEquals(WKOutboxMetaDao.STATE_AWAITING_ACK, WKOutboxMetaDao.query("u1", "c2").state);
        assertEquals(1, WKOutboxMetaDao.markFailed(db, "u1", "c2", "timeout"));
        WKOutboxMetaDao.updateState(db, "u1", "c1", WKOutboxMetaDao.STATE_FAILED, 1_000, null);
        List<WKOutboxMeta> due = WKOutboxMetaDao.queryDue(db, "u1", WKOutboxMetaDao.STATE_FAILED, System.currentTimeMillis(), 10);
        assertEquals("c1 c2", due.get(0).clientMsgNo + " " + due.get(1).clientMsgNo);
        assertEquals("timeout", due.get(1).lastError);

        // PERMANENT_FAILED is never overwritten by markFailed or a new send.
        WKOutboxMetaDao.updateState(db, "u1", "c2", WKOutboxMetaDao.STATE_PERMANENT_FAILED, 0, "bad");
        assertEquals(0, WKOutboxMetaDao.markFailed(db, "u1", "c2", "again"));
        WKOutboxMetaDao.insertForSend("u1", msg("c2", new WKTextContent("hi")));
        assertEquals(WKOutboxMetaDao.STATE_PERMANENT_FAILED, WKOutboxMetaDao.query("u1", "c2").state);

        // Cold-start repair: my unsent message without meta gets a FAILED row; meta whose message
        // row is gone becomes PERMANENT_FAILED (c1), already-permanent rows are left (c2).
        ContentValues cv = new ContentValues();
        cv.put("client_msg_no", "m9");
        cv.put("channel_id", "ch");
        cv.put("from_uid", "u1");
        cv.put("content", "x");
        cv.put("status", 0);
        db.insert("message", android.database.sqlite.SQLiteDatabase.CONFLICT_NONE, cv);
        assertArrayEquals(new int[]{1, 1}, WKOutboxMetaDao.repair(db, "u1", 7_000));
        assertEquals(WKOutboxMetaDao.STATE_FAILED, WKOutboxMetaDao.query("u1", "m9").state);
        assertEquals(7_000L, WKOutboxMetaDao.query("u1", "m9").nextRetryAt);
        assertEquals(WKOutboxMetaDao.STATE_PERMANENT_FAILED, WKOutboxMetaDao.query("u1", "c1").state);
        assertArrayEquals(new int[]{0, 0}, WKOutboxMetaDao.repair(db, "u1", 8_000));
        assertEquals(3, WKOutboxMetaDao.queryAll("u1").size());
    }
}
