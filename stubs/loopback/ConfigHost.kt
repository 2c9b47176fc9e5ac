// Stand-in for the config host (cfg.<apex>): serves a signed config envelope on loopback at the apex
// candidate URLs. It signs with a key of its own, made at start: not one of the app's built-in keys.
package loopback

import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import mockwebserver3.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.torsatra.config.SigCodec

object ConfigHost {
  const val KID = "standin"
  private val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

  /** The stand-in's public key as a keyring entry (`kid:generation:spkiBase64`). */
  val keyring: String = "$KID:1:" + Base64.getEncoder().encodeToString(keys.public.encoded)

  /** The payload served; every request gets it freshly signed. */
  @Volatile var payload: String = JSONObject()
    .put("epoch", 1).put("version", 2).put("keyGen", 1)
    .put("modules", JSONObject().put("im", true))
    .put("endpoints", JSONObject()
      .put("apexes", JSONArray().put("primary.example"))
      .put("im", JSONArray().put(JSONObject().put("host", "im.chat.example").put("port", 443).put("scheme", "tls"))))
    .toString()

  /** The envelope JSON: ES256 over the payload, signature as raw r‖s, both base64url. */
  fun envelope(payload: String = this.payload): String {
    val bytes = payload.toByteArray(Charsets.UTF_8)
    val der = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(bytes); sign() }
    val b64 = Base64.getUrlEncoder().withoutPadding()
    return JSONObject().put("alg", "ES256").put("payload", b64.encodeToString(bytes))
      .put("sigs", JSONArray().put(JSONObject().put("kid", KID).put("sig", b64.encodeToString(SigCodec.derToRaw(der)))))
      .toString()
  }

  /** Answers for `cfg.<apex>` of each apex, any path. */
  fun install(apexes: List<String> = listOf("primary.example")) {
    for (apex in apexes) LoopbackHosts.route("cfg.$apex") { MockResponse.Builder().body(envelope()).build() }
  }
}
