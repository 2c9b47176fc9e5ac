package org.torsatra.xiangstorevoice

import kotlin.Pair

/** Bake identity stamp: "$version;" followed by the name=value pairs of [files], joined with ";". */
fun bakerStamp(version: String, files: List<Pair<String, Long>>): String =
    files.joinToString(prefix = "$version;", separator = ";") { (n, l) -> "$n=$l" }
