/*
 * Writes bytes to a sibling `<name>.tmp`, syncs it, renames it over the target, then syncs the
 * directory, so the target never holds a half-written file.
 */
package org.torsatra.config

import java.io.File
import java.io.IOException

/**
 * 原子写入：tmp + fsync + rename + fsync(parent)。
 *
 * 先写到与目标同目录的临时文件，再 rename 到目标，避免直接原地覆写留下半文件。
 */
internal object AtomicFile {
    internal fun write(target: File, bytes: ByteArray, ops: AtomicFileOps) {
        val parent = target.parentFile
            ?: throw IOException("目标文件没有父目录:$target")
        if (!parent.isDirectory) {
            // Rechecking isDirectory after a failed mkdirs accepts a directory that something else
            // created in the meantime.
            if (!parent.mkdirs() && !parent.isDirectory) {
                throw IOException("无法创建父目录:$parent")
            }
        }
        // 临时文件名为 `<目标名>.tmp`。
        val tmp = File(parent, "${target.name}.tmp")
        ops.writeFileAndFsync(tmp, bytes)
        // Rename must follow the file sync, or a crash could expose unsynced content under the
        // target name.
        ops.renameAtomically(tmp, target)
        ops.fsyncDirectory(parent)
    }

    /**
     * 公开入口:**只使用默认实现 [RealAtomicFileOps]**。
     *
     * 可注入 ops 的重载 [write] 为 internal。
     */
    fun write(target: File, bytes: ByteArray) = write(target, bytes, RealAtomicFileOps)
}
