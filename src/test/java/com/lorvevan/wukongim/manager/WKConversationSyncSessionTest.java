/*
 * Drives a conversation sync session through several pages against the real database, then checks
 * the rows in the message, message_extra and conversation tables. It also checks the outcome each
 * page's callback reports, the refreshes that reach the conversation listener and the totals of
 * the final report. The helpers fill sync entities with fixed values, so every expected row and
 * count can be traced by hand.
 */
package com.lorvevan.wukongim.manager;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.entity.WKSyncChat;
import com.lorvevan.wukongim.entity.WKSyncConvMsg;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;
import com.lorvevan.wukongim.entity.WKSyncRecent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WKConversationSyncSessionTest {
    /**
     * Builds one synced message whose message_id is "id-" plus the client number and whose
     * channel_type is 2 whatever the conversation's type; the payload carries only the given type
     * and a fixed text.
     */
    static WKSyncRecent recent(String channel, String no, int type, WKSyncExtraMsg extra) {
        WKSyncRecent r = new WKSyncRecent();
        r.message_id = "id-" + no;
        r.client_msg_no = no;
        r.channel_id = channel;
        r.channel_type = 2;
        r.payload = Map.of("type", type, "content", "hi");
        r.message_extra = extra;
        return r;
    }

    /**
     * last_msg_seq is always 9, the number the refresh assertions expect; last_client_msg_no comes
     * from the first recent, or is null when there is none.
     */
    static WKSyncConvMsg conv(String channel, int type, WKSyncRecent... recents) {
        WKSyncConvMsg c = new WKSyncConvMsg();
        c.channel_id = channel;
        c.channel_type = (byte) type;
        c.last_msg_seq = 9;
        c.last_client_msg_no = recents.length > 0 ? recents[0].client_msg_no : null;
        c.recents = Arrays.asList(recents);
        return c;
    }

    static WKSyncChat page(WKSyncConvMsg... convs) {
        WKSyncChat p = new WKSyncChat();
        p.conversations = Arrays.asList(convs);
        return p;
    }

    /**
     * Returns the first column of every row, space-separated, so no rows reads as an empty string.
     */
    static String rows(SupportSQLiteDatabase db, String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.query(sql)) {
            while (c.moveToNext()) s.append(c.getString(0)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void appliesPagesInOneTransactionAndRefusesAfterCompletion() {
        WKIMApplication.getInstance().init(RuntimeEnvironment.getApplication(), "sync");
        SupportSQLiteDatabase db = WKIMApplication.getInstance().getDbHelper().getDb();
        List<String> acks = new ArrayList<>();
        List<String> refreshed = new ArrayList<>();
        // Records each refresh as channel id and last sequence; the listener is removed again by
        // the same key "t" at the end.
        ConversationManager.getInstance().addOnRefreshMsgListener("t", (c, end) -> refreshed.add(c.channelID + " " + c.lastMsgSeq));
        WKConversationSyncSession s = new WKConversationSyncSession(new WKConversationSyncSession.PageSource(null, 1));

        WKSyncExtraMsg extra = new WKSyncExtraMsg();
        extra.message_id = "id-a1";
        extra.readed = 1;
        // Type 99 recents are dropped; a type 5 channel gets its type 4 parent.
        s.applyPage(page(conv("g1", 2, recent("g1", "a1", 1, extra), recent("g1", "a2", 99, null)),
                conv("g2@t7", 5, recent("g2@t7", "b1", 1, null))), (ok, why) -> acks.add(ok + " " + why));
        // a2 carries payload type 99 and is absent, so only a1 and b1 were written.
        assertEquals("a1 b1", rows(db, "select client_msg_no from message order by client_msg_no"));
        assertEquals("id-a1", rows(db, "select message_id from message_extra"));
        // The expected parent id is the part of g2@t7 before the '@'.
        assertEquals("g2", rows(db, "select parent_channel_id from conversation where channel_type=5"));

        // An extra without id fails inside the transaction: none of the page's rows stay.
        s.applyPage(page(conv("g3", 2, recent("g3", "c1", 1, new WKSyncExtraMsg()))), (ok, why) -> acks.add(ok + ""));
        assertEquals("a1 b1", rows(db, "select client_msg_no from message order by client_msg_no"));
        // A repeated message is not counted again.
        s.applyPage(page(conv("g1", 2, recent("g1", "a1", 1, null), recent("g1", "a3", 1, null))), (ok, why) -> acks.add(ok + " " + why));
        // Acks arrive as ok plus reason: the reason is null on success, and the failed page's
        // reason is not checked.
        assertEquals(Arrays.asList("true null", "false", "true null"), acks);

        s.notifyApplied(true);
        // One refresh per conversation of the two accepted pages, in apply order, and none for g3.
        assertEquals(Arrays.asList("g1 9", "g2@t7 9", "g1 9"), refreshed);
        WKConversationSyncSession.FinalReport r = s.completeSync(true, "done");
        // Worked counts: 2 accepted pages; 3 conversations (g1, g2@t7, g1 again); 3 inserted
        // messages a1, b1 and a3, since a2 was dropped, c1 rolled back and the repeated a1
        // skipped.
        assertEquals("2 3 3", r.pagesApplied + " " + r.conversationsApplied + " " + r.messagesInserted);
        s.applyPage(page(conv("g4", 2)), (ok, why) -> acks.add(ok + " " + why));
        // The fourth ack is the refusal, with a fixed reason text.
        assertEquals("false session closed", acks.get(3));
        // The refused page left no conversation row for g4.
        assertEquals("", rows(db, "select channel_id from conversation where channel_id='g4'"));
        ConversationManager.getInstance().removeOnRefreshMsgListener("t");
    }
}
