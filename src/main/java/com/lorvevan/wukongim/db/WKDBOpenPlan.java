/*
 * Picks which key opens the encrypted database and whether to write the migration marker. resolve
 * checks the cases in a fixed order and returns at the first one that matches. Every open, export,
 * swap and set-aside goes through the caller's Opener, so this class only makes decisions. The
 * shared SKIP result tells the caller to open nothing and write no marker.
 */
package com.lorvevan.wukongim.db;

/**
 * 建库时"打开加密库"的决策流程（纯逻辑，不依赖具体数据库实现，具体动作由 {@link Opener} 完成）。
 *
 * <p>决策（按顺序）：
 * <ul>
 *   <li>未迁移：直接以新密钥打开，并写迁移标记；</li>
 *   <li>preferNew：只尝试新密钥，成功即用，否则整次跳过；</li>
 *   <li>新旧密钥相同：只开一次；</li>
 *   <li>旧密钥能打开：导出为新密钥库并校验，成功则切换，失败则继续用旧库；</li>
 *   <li>旧密钥打不开：尝试新密钥；仍失败且两者都只是密钥错误、并且允许时，移开旧库后以新密钥打开；</li>
 *   <li>其余情况整次跳过。</li>
 * </ul>
 */
public final class WKDBOpenPlan {

    /** 跳过本次打开，不写标记。 */
    private static final Result SKIP = new Result(null, false);

    /** 打开结果。 */
    public static final class Result {
        /** 最终打开的密钥；{@code null} = 这次跳过。 */
        public final String openedKey;
        /** 是否写 migrated 标记。 */
        public final boolean markMigrated;

        /**
         * Only this class builds results. openedKey null together with markMigrated false is how a
         * skip is reported.
         */
        Result(String openedKey, boolean markMigrated) {
            this.openedKey = openedKey;
            this.markMigrated = markMigrated;
        }
    }

    /** 打开状态。 */
    public enum OpenStatus {
        /** 开库成功。 */
        OK,
        /** 密钥错误。 */
        WRONG_KEY,
        /** 非密钥原因的失败。 */
        OTHER
    }

    /** 底层动作回调：实现方负责具体的打开/导出/替换，本类只管决策流程。 */
    public interface Opener {
        /** 以给定密钥打开库，返回打开状态。 */
        OpenStatus open(String key);

        /** 用新密钥导出一份新加密库，成功返回 true。 */
        boolean exportNew(String newKey);

        /** 以新密钥校验导出的新库。 */
        boolean verifyNew(String newKey);

        /** 用新库替换旧库。 */
        void swapInNew();

        /** 丢弃导出的新库，旧库保持原状。 */
        void discardNew();

        /** 新旧密钥都只是密钥错误时，移开现有库。 */
        void setAside();
    }

    /**
     * 执行建库决策，返回最终打开的密钥以及是否写 migrated 标记。
     */
    public static Result resolve(boolean migrated, boolean preferNew,
                                 final String oldKey, final String newKey,
                                 boolean migrateEnableDowngrade, Opener opener) {
        // 未迁移：直接以新密钥打开，并写标记。
        if (!migrated) {
            // The status of this open is not checked. The result still names newKey and asks for
            // the marker.
            opener.open(newKey);
            return new Result(newKey, true);
        }

        // 只尝试新密钥：成功即用，否则跳过。
        if (preferNew) {
            // oldKey is never tried on this path. Both WRONG_KEY and OTHER lead to SKIP.
            if (opener.open(newKey) == OpenStatus.OK) {
                return new Result(newKey, false);
            }
            return SKIP;
        }
        // 新旧密钥相同：只开一次。
        if (newKey.equals(oldKey)) {
            opener.open(oldKey);
            return new Result(oldKey, false);
        }
        final OpenStatus oldStatus = opener.open(oldKey);
        if (oldStatus == OpenStatus.OK) {
            // 旧密钥能打开：导出为新密钥库并校验后切换
            if (opener.exportNew(newKey) && opener.verifyNew(newKey)) {
                opener.swapInNew();
                // Reopening after the swap makes newKey the key in use for the swapped-in
                // database.
                opener.open(newKey);
                return new Result(newKey, true);
            }
            // 切换失败：丢弃新库，本次继续用旧库
            opener.discardNew();
            // The old database is opened again after the discard, so the caller keeps working on
            // it under oldKey.
            opener.open(oldKey);
            return new Result(oldKey, false);
        }
        // 旧密钥打不开：尝试新密钥
        final OpenStatus newStatus = opener.open(newKey);
        if (newStatus == OpenStatus.OK) {
            return new Result(newKey, true);
        }
        // 有非密钥原因的失败或不允许移开旧库：整次跳过
        if (oldStatus == OpenStatus.OTHER || newStatus == OpenStatus.OTHER || !migrateEnableDowngrade) {
            return SKIP;
        }
        // 新旧密钥都只是密钥错误：移开旧库，以新密钥重新打开
        opener.setAside();
        opener.open(newKey);
        return new Result(newKey, true);
    }

    private WKDBOpenPlan() {
    }
}
