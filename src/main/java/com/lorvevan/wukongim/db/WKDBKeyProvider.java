package com.lorvevan.wukongim.db;

/**
 * 数据库加密密钥与迁移标记的提供接口。
 *
 * <p>SDK 不负责生成/选择 passphrase，由接入方自行提供。
 */
public interface WKDBKeyProvider {

    /**
     * 返回给定 DB（{@code dbName}）的加密密钥。
     */
    String keyFor(String dbName);

    /** 该 DB 是否已完成迁移。 */
    boolean isMigrated(String dbName);

    /** 记录该 DB 已完成迁移。 */
    void markMigrated(String dbName);
}
