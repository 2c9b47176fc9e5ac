// Stand-in for the device's APK archive reader, used by the start (AppStart) only. Robolectric parses an
// archive's manifest but can't read its signer certificates; when they are asked for, this adds the
// certificates of the archive's v1 signature block (META-INF/*.RSA, *.EC, *.DSA) as its signatures.
// An archive that doesn't parse or holds no signature block gives null.
package androidhost

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.security.cert.CertificateFactory
import java.util.zip.ZipFile

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveReader : ShadowApplicationPackageManager() {
  @Suppress("DEPRECATION")
  @Implementation
  override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
    val info = runCatching { super.getPackageArchiveInfo(archiveFilePath, 0) }.getOrNull() ?: return null
    if (flags and (PackageManager.GET_SIGNATURES or PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info
    val certs = ZipFile(archiveFilePath).use { zip ->
      zip.entries().toList().filter { Regex("META-INF/[^/]+\\.(RSA|EC|DSA)").matches(it.name) }
        .flatMap { e -> zip.getInputStream(e).use { CertificateFactory.getInstance("X.509").generateCertificates(it) } }
    }
    if (certs.isEmpty()) return null
    return info.apply { signatures = certs.map { Signature(it.encoded) }.toTypedArray() }
  }
}
