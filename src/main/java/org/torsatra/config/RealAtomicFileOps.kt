/*
 * Gives the AtomicFileOps steps real disk effect: one method writes and forces a temp file to
 * storage, one renames it onto the target in a single filesystem step, and one forces the
 * directory entry itself to storage.
 */
package org.torsatra.config

import java.io.File
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption

/** [AtomicFileOps] 的真文件系统实现。 */
object RealAtomicFileOps : AtomicFileOps {
    override fun writeFileAndFsync(tmpFile: File, bytes: ByteArray) {
        FileOutputStream(tmpFile).use { out ->
            out.write(bytes)
            out.flush()
            out.fd.sync()  // fsync(fd)：保证内容真落盘，单独也防不了目录项断电丢
        }
    }

    override fun renameAtomically(tmpFile: File, target: File) {
        // With ATOMIC_MOVE, Files.move throws instead of falling back to a copy when the
        // filesystem cannot move atomically.
        Files.move(tmpFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    override fun fsyncDirectory(dir: File) {
        // 打开目录后 force = 持久化目录项。
        FileChannel.open(dir.toPath(), StandardOpenOption.READ).use { ch -> ch.force(true) }
    }
}
