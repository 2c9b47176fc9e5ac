/*
 * Mutable data holder with public fields. Every String field starts as an empty string and every
 * numeric field starts at zero until it is set.
 */
package com.lorvevan.wukongim.entity;

//消息外箱元数据
public class WKOutboxMeta {

    public String uid = "";
    public String clientMsgNo = "";
    public String channelId = "";
    public byte channelType;
    public String state = "";
    public int autoAttempts;
    public String payloadHash = "";
    public long nextRetryAt;
    public String lastError = "";
    public long createdAt;
    public long updatedAt;
}
