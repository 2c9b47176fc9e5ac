/*
 * Lists manifest acceptance outcomes; only SAME_OR_OLDER has accepted false.
 */
package org.torsatra.config

/**
 * 清单接受结论;[accepted] 表示该结论是否应用新清单。
 */
enum class Verdict(val accepted: Boolean) {
    NEWER(true), EPOCH_RESET(true), CONTENT_CHANGED(true), SAME_OR_OLDER(false);
}
