// Stand-in for Android's process start: as the zygote does, names this process after the app's
// package (what /proc/self/cmdline shows), so the app's main-process check sees the main process.
// Surefire runs it first as a JUnit listener (pom.xml).
package androidhost

import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.io.File
import java.io.RandomAccessFile

class ProcessName : RunListener() {
  override fun testRunStarted(description: Description?) {
    // Fields 48 and 49 of /proc/self/stat bound the argument area that cmdline reads.
    val fields = File("/proc/self/stat").readText().substringAfterLast(") ").split(' ')
    val start = fields[45].toLong()
    val area = ByteArray((fields[46].toLong() - start).toInt())
    PACKAGE.toByteArray().copyInto(area, endIndex = minOf(PACKAGE.length, area.size - 1))
    RandomAccessFile("/proc/self/mem", "rw").use { it.seek(start); it.write(area) }
  }

  companion object {
    const val PACKAGE = "org.obvavo.xiang.store"
  }
}
