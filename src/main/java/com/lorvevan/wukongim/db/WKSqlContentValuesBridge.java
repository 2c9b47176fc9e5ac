/*
 * Exposes WKSqlContentValues's column-value builders through public static methods, one per table,
 * each returning the builder's result directly.
 */
package com.lorvevan.wukongim.db;

import android.content.ContentValues;

import com.lorvevan.wukongim.entity.WKConversationMsg;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgExtra;
import com.lorvevan.wukongim.entity.WKMsgReaction;

/**
 * 以 public 静态方法转发 {@link WKSqlContentValues} 中各表 ContentValues 的组装
 * （message / conversation / message_extra / message_reaction）。
 */
public final class WKSqlContentValuesBridge {

    private WKSqlContentValuesBridge() {
    }

    public static ContentValues msgCV(WKMsg msg) {
        return WKSqlContentValues.getContentValuesWithMsg(msg);
    }

    /**
     * The second argument is always passed as true, so callers of this bridge cannot choose it.
     */
    public static ContentValues coverMsgCV(WKConversationMsg coverMsg) {
        return WKSqlContentValues.getContentValuesWithCoverMsg(coverMsg, true);
    }

    public static ContentValues msgExtraCV(WKMsgExtra extra) {
        return WKSqlContentValues.getCVWithMsgExtra(extra);
    }

    public static ContentValues msgReactionCV(WKMsgReaction reaction) {
        return WKSqlContentValues.getContentValuesWithMsgReaction(reaction);
    }
}
