// Stand-in for the Expo modules runtime (it cannot run here): only the members this app calls.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
