package org.torsatra.config

import java.io.File

/**
 * 原子写入所用的文件系统原语。
 */
internal interface AtomicFileOps {
    /** 把 [bytes] 写入 [tmpFile] 然后 **fsync 文件内容** —— 失败抛 IOException。 */
    fun writeFileAndFsync(tmpFile: File, bytes: ByteArray)

    /** 把 [tmpFile] 原子 rename 为 [target]。 */
    fun renameAtomically(tmpFile: File, target: File)

    /** fsync 目录。 */
    fun fsyncDirectory(dir: File)
}
