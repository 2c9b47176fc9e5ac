/*
 * Predicate SchemaValidator applies to homeGrid and banner routes.
 */
package org.torsatra.config

/** 判定路由是否可接受。 */
interface RoutePolicy {
    fun accepts(route: String): Boolean
}
