package org.torsatra.xiangupdate

import androidx.core.content.FileProvider

/** 自更新专用 FileProvider。 */
class UpdateFileProvider : FileProvider()
