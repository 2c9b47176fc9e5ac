package org.torsatra.config

/**
 * File-private, so other files in the package can declare their own TAG.
 */
private const val TAG = "SchemaValidator"
