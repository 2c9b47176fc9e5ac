/*
 * The reasons carried by IngestResult.Reject when a config payload is refused.
 */
package org.torsatra.config

/** 拒绝原因. */
enum class IngestReject {
  MALFORMED_JSON,
  BAD_META,
  KEYGEN_NOT_AUTHORIZED,
  BAD_MODULES,
  BAD_GRID,
}
