// Stand-in for the app's remote hosts (API, config, file hosts): one HTTPS server on loopback that
// answers for every https://<name> the code names. Stand-in servers register a handler per host name.
package loopback

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory

object LoopbackHosts {
  /** The setting: `-Dxiang.loopback=true` points every host name of the app's clients at this server. */
  const val SETTING = "xiang.loopback"

  private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
  private val serverCerts = HandshakeCertificates.Builder().heldCertificate(certificate).build()
  private val clientCerts = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
  private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
  @Volatile private var folder: File? = null
  private var server: MockWebServer? = null

  @JvmStatic fun enabled(): Boolean = System.getProperty(SETTING) == "true"

  /** Starts the server once; returns its port. */
  @JvmStatic @Synchronized fun start(): Int {
    server?.let { return it.port }
    val s = MockWebServer()
    s.useHttps(serverCerts.sslSocketFactory())
    s.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        val host = request.url.host
        routes[host]?.let { return it(request) }
        return serveFile(request.url.encodedPath)
      }
    }
    s.start(InetAddress.getLoopbackAddress(), 0)
    server = s
    return s.port
  }

  /** Every request to [host] goes to [handler]. */
  @JvmStatic fun route(host: String, handler: (RecordedRequest) -> MockResponse) {
    routes[host] = handler
  }

  /** Hosts with no handler serve the files below [dir] by path. */
  @JvmStatic fun serveFolder(dir: File) {
    folder = dir
  }

  private fun serveFile(path: String): MockResponse {
    val root = folder ?: return MockResponse.Builder().code(404).build()
    val file = File(root, path.removePrefix("/"))
    if (!file.isFile || !file.canonicalPath.startsWith(root.canonicalPath)) return MockResponse.Builder().code(404).build()
    return MockResponse.Builder().body(Buffer().write(file.readBytes())).build()
  }

  /** Resolves every name to this server and trusts its certificate. */
  @JvmStatic fun applyTo(builder: OkHttpClient.Builder) {
    val port = start()
    val loopback = InetAddress.getLoopbackAddress()
    builder
      .dns { listOf(loopback) }
      .socketFactory(object : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
          override fun connect(endpoint: SocketAddress?, timeout: Int) =
            super.connect(InetSocketAddress(loopback, port), timeout)
        }
        override fun createSocket(host: String?, p: Int) = createSocket().also { it.connect(null) }
        override fun createSocket(host: String?, p: Int, localHost: InetAddress?, localPort: Int) = createSocket(host, p)
        override fun createSocket(host: InetAddress?, p: Int) = createSocket(null as String?, p)
        override fun createSocket(address: InetAddress?, p: Int, localAddress: InetAddress?, localPort: Int) =
          createSocket(null as String?, p)
      })
      .sslSocketFactory(clientCerts.sslSocketFactory(), clientCerts.trustManager)
      .hostnameVerifier { _, _ -> true }
  }
}
