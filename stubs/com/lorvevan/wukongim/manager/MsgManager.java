// Stand-in for the WuKongIM SDK core (not served here): in memory, only the members the app calls.
package com.lorvevan.wukongim.manager;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.entity.WKMsgExtra;
import com.lorvevan.wukongim.entity.WKSendOptions;
import com.lorvevan.wukongim.entity.WKSyncExtraMsg;
import com.lorvevan.wukongim.entity.WKSyncRecent;
import com.lorvevan.wukongim.interfaces.IGetOrSyncHistoryMsgBack;
import com.lorvevan.wukongim.interfaces.INewMsgListener;
import com.lorvevan.wukongim.interfaces.IRefreshMsg;
import com.lorvevan.wukongim.interfaces.ISyncChannelMsgListener;
import com.lorvevan.wukongim.interfaces.IUploadAttachmentListener;
import com.lorvevan.wukongim.msgmodel.WKImageContent;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/**
 * Messages in memory. No wire protocol: a sent message is stored, a media body is first handed to
 * the app's upload listener, then the message is marked sent (with the channel's next seq) or
 * failed (2). History asks the app's sync listener and stores what it hands back; extras are kept
 * per message id with their version.
 */
public class MsgManager {
  private static final MsgManager INSTANCE = new MsgManager();
  private final Map<String, INewMsgListener> newMsgListeners = new ConcurrentHashMap<>();
  private final Map<String, IRefreshMsg> refreshListeners = new ConcurrentHashMap<>();
  private volatile ISyncChannelMsgListener syncChannelListener;
  private volatile IUploadAttachmentListener uploadListener;
  private final List<WKMsg> msgs = new ArrayList<>();
  /** channel key → message id → extra. */
  private final Map<String, Map<String, WKMsgExtra>> extras = new HashMap<>();
  private long clientSeq;

  public static MsgManager getInstance() { return INSTANCE; }

  public void addOnNewMsgListener(String key, INewMsgListener l) { newMsgListeners.put(key, l); }

  public void removeNewMsgListener(String key) { newMsgListeners.remove(key); }

  public void addOnRefreshMsgListener(String key, IRefreshMsg l) { refreshListeners.put(key, l); }

  public void removeRefreshMsgListener(String key) { refreshListeners.remove(key); }

  public void addOnSyncChannelMsgListener(ISyncChannelMsgListener l) { syncChannelListener = l; }

  public void addOnUploadAttachListener(IUploadAttachmentListener l) { uploadListener = l; }

  public synchronized void clear() {
    msgs.clear();
    extras.clear();
  }

  private static String key(String channelID, byte channelType) { return channelType + "/" + channelID; }

  public void sendWithOptions(WKMessageContent content, WKChannel channel, WKSendOptions options) {
    WKMsg msg = new WKMsg();
    synchronized (this) {
      msg.clientSeq = ++clientSeq;
      msgs.add(msg);
    }
    msg.clientMsgNO = UUID.randomUUID().toString().replace("-", "");
    msg.channelID = channel.channelID;
    msg.channelType = channel.channelType;
    msg.fromUID = WKIM.getInstance().getUid();
    msg.timestamp = System.currentTimeMillis() / 1000;
    msg.type = content.type;
    msg.baseContentMsgModel = content;
    msg.setting = options.setting;
    IUploadAttachmentListener upload = uploadListener;
    if (!(content instanceof WKMediaMessageContent)) {
      sent(msg, true);
    } else if (upload == null) {
      sent(msg, false);
    } else {
      upload.onUploadAttachmentListener(msg, (ok, c) -> {
        if (c != null) msg.baseContentMsgModel = c;
        sent(msg, ok);
      });
    }
  }

  private void sent(WKMsg msg, boolean ok) {
    synchronized (this) {
      if (ok) {
        int seq = 0;
        for (WKMsg m : msgs) {
          if (m.channelID.equals(msg.channelID) && m.channelType == msg.channelType) seq = Math.max(seq, m.messageSeq);
        }
        msg.messageSeq = seq + 1;
        msg.orderSeq = msg.messageSeq;
        msg.messageID = String.valueOf(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
        msg.status = 1;
      } else {
        msg.status = 2;
      }
    }
    for (INewMsgListener l : newMsgListeners.values()) l.newMsg(Collections.singletonList(msg));
    ConversationManager.getInstance().onMsg(msg);
  }

  /**
   * Asks the app's sync listener for up to {@code limit} messages before {@code oldestOrderSeq}
   * (0 = the newest), stores them, and answers with the stored ones in seq order.
   */
  public void getOrSyncHistoryMessages(String channelId, byte channelType, long oldestOrderSeq, boolean contain,
      int pullMode, int limit, long aroundMsgOrderSeq, IGetOrSyncHistoryMsgBack back) {
    ISyncChannelMsgListener sync = syncChannelListener;
    if (sync == null) {
      back.onResult(local(channelId, channelType, oldestOrderSeq, contain, limit));
      return;
    }
    back.onSyncing();
    sync.syncChannelMsg(channelId, channelType, oldestOrderSeq, 0, limit, pullMode, res -> {
      if (res != null && res.messages != null) {
        for (WKSyncRecent r : res.messages) store(toMsg(r));
      }
      back.onResult(local(channelId, channelType, oldestOrderSeq, contain, limit));
    });
  }

  private synchronized List<WKMsg> local(String channelId, byte channelType, long before, boolean contain, int limit) {
    List<WKMsg> out = new ArrayList<>();
    for (WKMsg m : msgs) {
      if (m.status == 1 && m.channelID.equals(channelId) && m.channelType == channelType
          && (before == 0 || m.orderSeq < before || (contain && m.orderSeq == before))) out.add(m);
    }
    out.sort((a, b) -> Long.compare(a.orderSeq, b.orderSeq));
    return new ArrayList<>(out.subList(Math.max(0, out.size() - limit), out.size()));
  }

  /** Replaces a stored message with the same id. */
  private synchronized void store(WKMsg msg) {
    for (int i = 0; i < msgs.size(); i++) {
      if (msg.messageID.equals(msgs.get(i).messageID)) {
        msgs.set(i, msg);
        return;
      }
    }
    msgs.add(msg);
  }

  private synchronized WKMsg toMsg(WKSyncRecent r) {
    WKMsg m = new WKMsg();
    m.messageID = r.message_id;
    m.messageSeq = r.message_seq;
    m.orderSeq = r.message_seq;
    m.clientMsgNO = r.client_msg_no;
    m.fromUID = r.from_uid;
    m.channelID = r.channel_id;
    m.channelType = r.channel_type;
    m.timestamp = r.timestamp;
    m.status = 1;
    m.isDeleted = r.is_deleted;
    m.setting.receipt = r.receipt;
    Map<String, Object> p = r.payload == null ? Collections.emptyMap() : r.payload;
    m.content = new JSONObject(p).toString();
    m.type = p.get("type") instanceof Number ? ((Number) p.get("type")).intValue() : 0;
    if (m.type == 1) {
      m.baseContentMsgModel = new WKTextContent(String.valueOf(p.get("content")));
    } else if (m.type == 2) {
      WKImageContent img = new WKImageContent(null);
      img.url = (String) p.get("url");
      img.width = p.get("width") instanceof Number ? ((Number) p.get("width")).intValue() : 0;
      img.height = p.get("height") instanceof Number ? ((Number) p.get("height")).intValue() : 0;
      m.baseContentMsgModel = img;
    }
    if (r.message_extra != null) saveExtra(key(m.channelID, m.channelType), r.message_extra);
    Map<String, WKMsgExtra> ch = extras.get(key(m.channelID, m.channelType));
    m.remoteExtra = ch == null ? null : ch.get(m.messageID);
    return m;
  }

  public WKMsg WKSyncRecent2WKMsg(WKSyncRecent r) { return toMsg(r); }

  public synchronized WKMsgExtra WKSyncExtraMsg2WKMsgExtra(String channelID, byte channelType, WKSyncExtraMsg s) {
    WKMsgExtra e = saveExtra(key(channelID, channelType), s);
    e.channelID = channelID;
    e.channelType = channelType;
    return e;
  }

  public synchronized long getMsgExtraMaxVersionWithChannel(String channelID, byte channelType) {
    long max = 0;
    Map<String, WKMsgExtra> ch = extras.get(key(channelID, channelType));
    if (ch != null) for (WKMsgExtra e : ch.values()) max = Math.max(max, e.extraVersion);
    return max;
  }

  private WKMsgExtra saveExtra(String key, WKSyncExtraMsg s) {
    WKMsgExtra e = new WKMsgExtra();
    e.messageID = s.message_id;
    e.readed = s.readed;
    e.readedCount = s.readed_count;
    e.extraVersion = s.extra_version;
    e.contentEdit = s.content_edit == null ? null : new JSONObject(s.content_edit).toString();
    Map<String, WKMsgExtra> ch = extras.get(key);
    if (ch == null) extras.put(key, ch = new HashMap<>());
    ch.put(e.messageID, e);
    return e;
  }

  /** Stores the extras and refreshes the stored messages they belong to. */
  public void saveRemoteExtraMsg(WKChannel channel, List<WKSyncExtraMsg> list) {
    List<WKMsg> changed = new ArrayList<>();
    synchronized (this) {
      for (WKSyncExtraMsg s : list) {
        WKMsgExtra e = saveExtra(key(channel.channelID, channel.channelType), s);
        for (WKMsg m : msgs) {
          if (e.messageID.equals(m.messageID) && m.channelID.equals(channel.channelID)) {
            m.remoteExtra = e;
            changed.add(m);
          }
        }
      }
    }
    for (int i = 0; i < changed.size(); i++) {
      for (IRefreshMsg l : refreshListeners.values()) l.onRefresh(changed.get(i), i == changed.size() - 1);
    }
  }
}
