/*
 * Re-encodes an image file as a new JPEG in outDir, either as a main image with its long edge
 * capped or as a thumbnail with its short edge capped. Both paths read the EXIF rotation and
 * rotate the decoded bitmap before scaling. The main path first decodes bounds only, to pick a
 * power-of-two sample size, and then fit trims the long edge exactly. Any exception is logged and
 * becomes null, and each output name comes from the current millisecond.
 */
package org.torsatra.xiangim

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Log
import java.io.File

/**
 * ImagePipeline —— 图片就地压缩。
 *
 * 主图:长边封顶 1280,按 EXIF 转正,重编码进 JPEG q80。
 * 缩略:按 EXIF 转正,短边封顶 480, JPEG q75。
 *
 * 缩略是**尽力而为**:失败返 null,不阻塞发消息。
 *
 * 线程:阻塞(读盘 + 压图)。
 */
object ImagePipeline {

    private const val TAG = "xiang_im_img"
    const val MAIN_MAX_EDGE: Int = 1280
    const val MAIN_QUALITY: Int = 80
    const val THUMB_MAX_SHORT_EDGE: Int = 480
    const val THUMB_QUALITY: Int = 75

    /**
     * 主图:长边封顶 [MAIN_MAX_EDGE],按 EXIF 转正后写进 [outDir],返
     * `Triple(file, width, height)`。失败返 null。
     */
    fun main(src: File, outDir: File): Triple<File, Int, Int>? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        // A bounds-only decode loads no pixels, so a zero size means the file could not be read as
        // an image, and the catch turns it into null.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "解不出尺寸:${src.name}" }

        val opts = BitmapFactory.Options().apply {
            // Example: for 4000x3000, sampleSize returns 2 because 4000/4 = 1000 < 1280. The
            // decode gives 2000x1500, and fit then scales it to 1280x960.
            inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, MAIN_MAX_EDGE)
        }
        val raw = BitmapFactory.decodeFile(src.absolutePath, opts)
            ?: throw IllegalArgumentException("解码失败")
        val bmp = fit(orient(raw, exifRotation(src)), MAIN_MAX_EDGE)

        val out = File(outDir, "xiang_img_${System.currentTimeMillis()}.jpg")
        // If compress returns false, require throws, and the catch reports that as null like any
        // other failure.
        out.outputStream().use { require(bmp.compress(Bitmap.CompressFormat.JPEG, MAIN_QUALITY, it)) }
        Triple(out, bmp.width, bmp.height)
    } catch (e: Exception) {
        Log.w(TAG, "压图失败:${e.message}")
        null
    }

    /**
     * 缩略:按 EXIF 转正,短边封顶 [THUMB_MAX_SHORT_EDGE],q[THUMB_QUALITY]。
     *
     * **尽力而为**:失败返 null,记 warn 不抛——一张缩略图失败不该让
     * 整条图片消息发不出去。
     */
    fun thumbnail(src: File, outDir: File): File? = try {
        // This decodes at full resolution with no sampling. The EXIF rotation is applied before
        // the short edge is measured, although rotation does not change which edge is shorter.
        val bmp = orient(requireNotNull(BitmapFactory.decodeFile(src.absolutePath)), exifRotation(src))
        val shortEdge = minOf(bmp.width, bmp.height)
        // Example: 3000x2000 has a short edge of 2000, so ratio = 480/2000 = 0.24 and the result
        // is 720x480. Images with a short edge at or under 480 keep their size.
        val ratio = if (shortEdge <= THUMB_MAX_SHORT_EDGE) 1f
                    else THUMB_MAX_SHORT_EDGE.toFloat() / shortEdge
        val thumb = if (ratio >= 1f) bmp else Bitmap.createScaledBitmap(
            bmp, (bmp.width * ratio).toInt().coerceAtLeast(1),
            (bmp.height * ratio).toInt().coerceAtLeast(1), true,
        )
        val out = File(outDir, "xiang_thumb_${System.currentTimeMillis()}.jpg")
        out.outputStream().use { require(thumb.compress(Bitmap.CompressFormat.JPEG, THUMB_QUALITY, it)) }
        out
    } catch (e: Exception) {
        Log.w(TAG, "缩略图失败(不阻塞消息):${e.message}")
        null
    }

    /** 解码时的 2 的幂采样率:只决定解码要按整倍缩小省一点内存,精修在下面 fit 里。 */
    private fun sampleSize(w: Int, h: Int, maxEdge: Int): Int {
        var s = 1
        // Doubling stops once a further halving would drop the long edge below maxEdge, so the
        // decoded image stays at least roughly maxEdge long. A source already under maxEdge keeps
        // s = 1.
        while (maxOf(w, h) / (s * 2) >= maxEdge) s *= 2
        return s
    }

    /** 长边恰好封顶到 [maxEdge]。只许缩小不许放大。 */
    private fun fit(bmp: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = maxOf(bmp.width, bmp.height)
        if (longEdge <= maxEdge) return bmp
        // Width and height scale by the same ratio, so the aspect ratio is kept. coerceAtLeast(1)
        // stops a very thin image from getting a zero dimension.
        val ratio = maxEdge.toFloat() / longEdge
        return Bitmap.createScaledBitmap(
            bmp,
            (bmp.width * ratio).toInt().coerceAtLeast(1),
            (bmp.height * ratio).toInt().coerceAtLeast(1),
            true,
        )
    }

    /** EXIF 方向 -> 要转的度数。读不到 EXIF 就 0。 */
    private fun exifRotation(file: File): Int = try {
        when (ExifInterface(file.absolutePath)
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            // Only the three plain rotations map to degrees; mirrored or transposed orientations
            // fall to 0 and are left as decoded.
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    } catch (_: Exception) { 0 }

    private fun orient(bmp: Bitmap, rotation: Int): Bitmap {
        // A rotation of 0 returns the same bitmap. Otherwise a new filtered bitmap is created, and
        // 90 or 270 swaps its width and height.
        if (rotation == 0) return bmp
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply {
            postRotate(rotation.toFloat())
        }, true)
    }
}
