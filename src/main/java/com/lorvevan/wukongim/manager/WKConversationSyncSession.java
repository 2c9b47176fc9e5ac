/*
 * Writes pages of synced conversations to the local database, one transaction per page, and counts
 * what was written. UI refresh waits until the caller decides whether the run finished. A caller
 * creates the session with a PageSource and feeds each page through applyPage. It then calls
 * notifyApplied, which refreshes conversation views for committed pages or drops them when not
 * completed. It also calls completeSync, which closes the session and returns a FinalReport with
 * the totals. The public mutating methods are synchronized on the session, so the counters, the
 * pending list and the closed flag change under one lock.
 */
package com.lorvevan.wukongim.manager;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.lorvevan.wukongim.WKIMApplication;
import com.lorvevan.wukongim.db.WKSqlContentValuesBridge;
import com.lorvevan.wukongim.entity.WKConversationMsg;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgExtra;
import com.lorvevan.wukongim.entity.WKMsgReaction;
import com.lorvevan.wukongim.entity.WKSyncChat;
import com.lorvevan.wukongim.entity.WKSyncRecent;
import com.lorvevan.wukongim.entity.WKUIConversationMsg;
import com.lorvevan.wukongim.utils.WKCommonUtils;
import com.lorvevan.wukongim.utils.WKLoggerUtils;

import java.util.ArrayList;
import java.util.List;

//Owns one full conversation/sync generation and applies server pages directly.
public class WKConversationSyncSession {
    private static final String TAG = "WKConversationSyncSession";

    public static class PageSource {
        public final String snapshotId;
        public final long generation;

        public PageSource(String snapshotId, long generation) {
            // A null snapshotId is stored as an empty string, so readers never see null.
            this.snapshotId = snapshotId == null ? "" : snapshotId;
            this.generation = generation;
        }
    }

    public interface ApplyAck {
        void onApplied(boolean applied, String reason);
    }

    public static class FinalReport {
        public final boolean completed;
        public final String reason;
        public final int pagesApplied;
        public final int conversationsApplied;
        public final int messagesInserted;

        /**
         * Package-private; in this class only completeSync builds one, from the running totals.
         */
        FinalReport(boolean completed, String reason, int pagesApplied,
                    int conversationsApplied, int messagesInserted) {
            this.completed = completed;
            this.reason = reason;
            this.pagesApplied = pagesApplied;
            this.conversationsApplied = conversationsApplied;
            this.messagesInserted = messagesInserted;
        }
    }

    private final PageSource source;
    //applyPage 成功后的待刷新会话
    private final List<WKSyncChat> pendingNotify = new ArrayList<>();
    //防重入：completeSync 之后拒绝一切 apply
    private boolean closed = false;

    /**
     * Totals grow only after applyPageToDb returns, so a rolled-back page adds nothing. A null or
     * empty page still counts as an applied page with zero rows.
     */
    private int pagesApplied = 0;
    private int conversationsApplied = 0;
    private int messagesInserted = 0;

    WKConversationSyncSession(PageSource source) {
        this.source = source;
    }

    public PageSource getSource() {
        return source;
    }

    //把一页会话即时事务落库（逐页提交）
    public synchronized void applyPage(WKSyncChat page, ApplyAck ack) {
        // Once completeSync has run, every later page is refused with reason "session closed" and
        // the database is not touched.
        if (closed) {
            if (ack != null) ack.onApplied(false, "session closed");
            return;
        }
        try {
            //applyPageToDb 走 beginTransaction/setTransactionSuccessful：成功=该页已落库；
            //抛异常走 finally endTransaction 回滚 —— DB 层天然无半页
            int[] counts = applyPageToDb(WKIMApplication.getInstance().getDbHelper().getDb(), page);
            pagesApplied++;
            conversationsApplied += counts[0];
            messagesInserted += counts[1];
            // Committed pages are held until notifyApplied decides whether to refresh the UI for
            // them.
            pendingNotify.add(page);
            if (ack != null) ack.onApplied(true, null);
        } catch (Exception e) {
            //该页整体回滚，回报失败
            WKLoggerUtils.getInstance().e(TAG, "applyPage 失败(整页已回滚): " + e.getMessage());
            // The ack reason is the exception message, which may be null.
            if (ack != null) ack.onApplied(false, e.getMessage());
        }
    }

    //事务已提交的页，通知会话页刷新
    public synchronized void notifyApplied(boolean completed) {
        // When the run did not complete, the committed rows stay in the database; only the UI
        // refresh for them is skipped.
        if (completed) {
            for (int i = 0, n = pendingNotify.size(); i < n; i++) {
                notifyPage(pendingNotify.get(i));
            }
        }
        // The list is cleared in both cases, so a second call never refreshes the same pages
        // twice.
        pendingNotify.clear();
    }

    //单次事务内逐条 insert；返回 [conversationInserted, msgInserted]；抛异常时 finally 回滚
    static int[] applyPageToDb(SupportSQLiteDatabase db, WKSyncChat page) {
        // Returns {0, 0} without opening a transaction.
        if (page == null || WKCommonUtils.isEmpty(page.conversations)) {
            return new int[]{0, 0};
        }
        int convInserted = 0;
        int msgInserted = 0;
        // All rows are built in memory first, so a failure while converting recents happens before
        // any transaction opens.
        List<WKConversationMsg> convMsgs = new ArrayList<>();
        List<WKMsg> msgs = new ArrayList<>();
        List<WKMsgReaction> reactions = new ArrayList<>();
        List<WKMsgExtra> extras = new ArrayList<>();
        for (int i = 0, size = page.conversations.size(); i < size; i++) {
            WKConversationMsg convMsg = new WKConversationMsg();
            byte channelType = page.conversations.get(i).channel_type;
            String channelId = page.conversations.get(i).channel_id;
            // For channel type 5, the parent id is the part of channel_id before the first "@" and
            // the parent type is 4. For example, "abc@def" gives parent "abc".
            if (channelType == 5) {
                convMsg.parentChannelID = channelId.split("@")[0];
                convMsg.parentChannelType = 4;
            }
            convMsg.channelID = page.conversations.get(i).channel_id;
            convMsg.channelType = page.conversations.get(i).channel_type;
            convMsg.lastMsgSeq = page.conversations.get(i).last_msg_seq;
            convMsg.lastClientMsgNO = page.conversations.get(i).last_client_msg_no;
            convMsg.lastMsgTimestamp = page.conversations.get(i).timestamp;
            convMsg.unreadCount = page.conversations.get(i).unread;
            convMsg.version = page.conversations.get(i).version;
            if (page.conversations.get(i).recents != null) {
                for (WKSyncRecent recent : page.conversations.get(i).recents) {
                    WKMsg wkMsg = MsgManager.getInstance().WKSyncRecent2WKMsg(recent);
                    // Type 99 recents are dropped entirely. They produce no message, reaction or
                    // extra row, and they cannot set the conversation's isDeleted flag.
                    if (wkMsg.type == 99) {
                        continue;
                    }
                    // Falling back to messageID lets such a message pass the empty-clientMsgNO
                    // check in the insert loop.
                    if (TextUtils.isEmpty(wkMsg.clientMsgNO) && !TextUtils.isEmpty(wkMsg.messageID)) {
                        wkMsg.clientMsgNO = wkMsg.messageID;
                    }
                    if (WKCommonUtils.isNotEmpty(wkMsg.reactionList)) {
                        reactions.addAll(wkMsg.reactionList);
                    }
                    // The conversation takes isDeleted from the recent whose clientMsgNO equals
                    // its last_client_msg_no; without a match it keeps its default.
                    if (convMsg.lastClientMsgNO != null && convMsg.lastClientMsgNO.equals(wkMsg.clientMsgNO)) {
                        convMsg.isDeleted = wkMsg.isDeleted;
                    }
                    if (recent.message_extra != null) {
                        WKMsgExtra wkMsgExtra = MsgManager.getInstance()
                                .WKSyncExtraMsg2WKMsgExtra(wkMsg.channelID, wkMsg.channelType, recent.message_extra);
                        extras.add(wkMsgExtra);
                    }
                    msgs.add(wkMsg);
                }
            }
            convMsgs.add(convMsg);
        }
        db.beginTransaction();
        try {
            for (WKMsg m : msgs) {  //逐条 insert，返回 -1=冲突跳过
                // Messages still lacking a clientMsgNO are never written and never counted.
                if (TextUtils.isEmpty(m.clientMsgNO)) continue;
                // CONFLICT_IGNORE keeps an existing row and returns -1. So msgInserted counts only
                // new rows: three recents with one already stored give 2.
                long row = db.insert("message", SQLiteDatabase.CONFLICT_IGNORE,
                        WKSqlContentValuesBridge.msgCV(m));
                if (row != -1) msgInserted++;
            }
            // Extras, reactions and conversations use CONFLICT_REPLACE, so incoming values
            // overwrite stored rows.
            for (WKMsgExtra ex : extras) {
                db.insert("message_extra", SQLiteDatabase.CONFLICT_REPLACE,
                        WKSqlContentValuesBridge.msgExtraCV(ex));
            }
            for (WKMsgReaction r : reactions) {
                db.insert("message_reaction", SQLiteDatabase.CONFLICT_REPLACE,
                        WKSqlContentValuesBridge.msgReactionCV(r));
            }
            for (WKConversationMsg convMsg : convMsgs) {
                db.insert("conversation", SQLiteDatabase.CONFLICT_REPLACE,
                        WKSqlContentValuesBridge.coverMsgCV(convMsg));
                // Counts every conversation row written, whether it replaced an existing row or
                // not.
                convInserted++;
            }
            // Reached only if every insert succeeded. Any exception skips it, so endTransaction
            // rolls the whole page back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction(); //回滚未 successful 的整页，表内不留半页
        }
        return new int[]{convInserted, msgInserted};
    }

    //逐页刷新会话（必须在落库提交之后调用）
    private void notifyPage(WKSyncChat page) {
        // Reloads each conversation's UI model from the stored rows and pushes them in one refresh
        // tagged "applySyncPage". Conversations with no UI model are left out, and no refresh is
        // sent when none remain.
        try {
            if (page == null || WKCommonUtils.isEmpty(page.conversations)) return;
            List<WKUIConversationMsg> list = new ArrayList<>();
            for (int i = 0, size = page.conversations.size(); i < size; i++) {
                WKUIConversationMsg uiMsg = ConversationManager.getInstance().getUIConversationMsg(
                        page.conversations.get(i).channel_id, page.conversations.get(i).channel_type);
                if (uiMsg != null) list.add(uiMsg);
            }
            if (WKCommonUtils.isNotEmpty(list)) {
                ConversationManager.getInstance().setOnRefreshMsg(list, "applySyncPage");
            }
        } catch (Exception e) {
            //刷新失败不影响落库结果，仅记录
            WKLoggerUtils.getInstance().e(TAG, "notifyPage 刷新失败(不影响落库): " + e.getMessage());
        }
    }

    //链路小结
    public synchronized FinalReport completeSync(boolean completed, String reason) {
        // Closing first makes every later applyPage fail. Repeated calls just return the same
        // totals again.
        closed = true;
        WKLoggerUtils.getInstance().i(TAG, "completeSync completed=" + completed
                + " reason=" + reason + " pages=" + pagesApplied
                + " convs=" + conversationsApplied + " msgs=" + messagesInserted);
        return new FinalReport(completed, reason, pagesApplied, conversationsApplied, messagesInserted);
    }
}
