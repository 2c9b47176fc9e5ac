// Stand-in for the IM SDK's WKSqlContentValues (builds the ContentValues of the message,
// conversation, message_extra and message_reaction rows of WKDBHelper's tables).
package com.lorvevan.wukongim.db;

import android.content.ContentValues;

import com.lorvevan.wukongim.entity.WKConversationMsg;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgExtra;
import com.lorvevan.wukongim.entity.WKMsgReaction;

class WKSqlContentValues {
    static ContentValues getContentValuesWithMsg(WKMsg msg) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", msg.messageID);
        cv.put("message_seq", msg.messageSeq);
        cv.put("client_msg_no", msg.clientMsgNO);
        cv.put("channel_id", msg.channelID);
        cv.put("channel_type", msg.channelType);
        cv.put("from_uid", msg.fromUID);
        cv.put("type", msg.type);
        cv.put("timestamp", msg.timestamp);
        cv.put("content", msg.content);
        cv.put("status", msg.status);
        cv.put("is_deleted", msg.isDeleted);
        return cv;
    }

    // isSync: the row comes from the server's sync, whose unread count and version are written too.
    static ContentValues getContentValuesWithCoverMsg(WKConversationMsg msg, boolean isSync) {
        ContentValues cv = new ContentValues();
        cv.put("channel_id", msg.channelID);
        cv.put("channel_type", msg.channelType);
        cv.put("parent_channel_id", msg.parentChannelID);
        cv.put("parent_channel_type", msg.parentChannelType);
        cv.put("last_client_msg_no", msg.lastClientMsgNO);
        cv.put("last_msg_seq", msg.lastMsgSeq);
        cv.put("last_msg_timestamp", msg.lastMsgTimestamp);
        cv.put("is_deleted", msg.isDeleted);
        if (isSync) {
            cv.put("unread_count", msg.unreadCount);
            cv.put("version", msg.version);
        }
        return cv;
    }

    static ContentValues getCVWithMsgExtra(WKMsgExtra extra) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", extra.messageID);
        cv.put("channel_id", extra.channelID);
        cv.put("channel_type", extra.channelType);
        cv.put("readed", extra.readed);
        cv.put("readed_count", extra.readedCount);
        cv.put("extra_version", extra.extraVersion);
        cv.put("content_edit", extra.contentEdit);
        return cv;
    }

    static ContentValues getContentValuesWithMsgReaction(WKMsgReaction reaction) {
        ContentValues cv = new ContentValues();
        cv.put("message_id", reaction.messageID);
        cv.put("channel_id", reaction.channelID);
        cv.put("channel_type", reaction.channelType);
        cv.put("uid", reaction.uid);
        cv.put("emoji", reaction.emoji);
        cv.put("seq", reaction.seq);
        cv.put("is_deleted", reaction.isDeleted);
        cv.put("created_at", reaction.createdAt);
        return cv;
    }
}
