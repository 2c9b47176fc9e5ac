// Stand-in for the Expo modules runtime (it cannot run here): the module DSL, only the members this app calls.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Stand-in: what a module sees of the host. */
class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
  internal var eventSink: (module: String, name: String, body: Bundle?) -> Unit = { _, _, _ -> }
}

abstract class Module {
  private var context: AppContext? = null
  internal lateinit var definitionData: ModuleDefinitionData

  val appContext: AppContext
    get() = context ?: throw IllegalStateException("module is not attached to a host")

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle? = null) {
    appContext.eventSink(definitionData.name, name, body)
  }

  internal fun attach(appContext: AppContext) {
    context = appContext
    definitionData = definition()
  }
}

/** One JS-callable function: its argument types and its body over converted arguments. */
class FunctionDef(val async: Boolean, val types: List<KType>, val body: (Array<Any?>, Promise?) -> Any?) {
  val takesPromise: Boolean get() = types.lastOrNull()?.classifier == Promise::class

  /** Converts JSON arguments to the declared types; a trailing Promise is the caller's. */
  fun call(args: JSONArray, promise: Promise?): Any? {
    val n = if (takesPromise) types.size - 1 else types.size
    require(args.length() == n) { "expected $n arguments, got ${args.length()}" }
    val values = Array(types.size) { i -> if (i < n) convert(args.opt(i), types[i]) else promise }
    return body(values, promise)
  }

  private fun convert(v: Any?, t: KType): Any? {
    if (v == null || v == JSONObject.NULL) return null
    return when (t.classifier) {
      Int::class -> (v as Number).toInt()
      Long::class -> (v as Number).toLong()
      Double::class -> (v as Number).toDouble()
      Float::class -> (v as Number).toFloat()
      List::class -> (v as JSONArray).let { a -> List(a.length()) { convert(a.opt(it), t.arguments[0].type!!) } }
      Map::class -> (v as JSONObject).let { o -> o.keys().asSequence().associateWith { convert(o.opt(it), t.arguments[1].type!!) } }
      else -> v
    }
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val functions: Map<String, FunctionDef>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name: String = ""
  val events = ArrayList<String>()
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  val functions = LinkedHashMap<String, FunctionDef>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  fun <R> Function(name: String, body: () -> R) = add(name, false, emptyList()) { _ -> body() }
  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    add(name, false, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }

  fun <R> AsyncFunction(name: String, body: () -> R) = add(name, true, emptyList()) { _ -> body() }
  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, true, listOf(typeOf<P0>())) { a -> body(a[0] as P0) }
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { a -> body(a[0] as P0, a[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) = add(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { a ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
  }

  fun add(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDef(async, types) { a, _ -> body(a) }
  }

  fun build() = ModuleDefinitionData(name, events, onCreate, onDestroy, functions)
}

@Suppress("FunctionName")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
