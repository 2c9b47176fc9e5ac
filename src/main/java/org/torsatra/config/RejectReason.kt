package org.torsatra.config

/** 验签拒收原因分类。 */
enum class RejectReason {
    /** alg 不合法 */
    BAD_ALG,
    /** payload 编码无法解码 */
    BAD_PAYLOAD_ENCODING,
    /** payload 超长 */
    PAYLOAD_TOO_LARGE,
    /** 无有效签名 */
    NO_VALID_SIGNATURE
}
