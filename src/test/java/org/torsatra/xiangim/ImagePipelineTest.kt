package org.torsatra.xiangim

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** 左半红右半蓝的 JPEG;[orientation] 非空时写进 EXIF。 */
internal fun jpeg(dir: File, w: Int, h: Int, orientation: Int? = null): File {
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    Canvas(bmp).apply {
        drawColor(Color.BLUE)
        drawRect(0f, 0f, w / 2f, h.toFloat(), Paint().apply { color = Color.RED })
    }
    val f = File.createTempFile("src", ".jpg", dir)
    f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    orientation?.let { ExifInterface(f.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$it"); saveAttributes() } }
    return f
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePipelineTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun mainCapsTheLongEdgeAndTurnsUpright() {
        val (out, w, h) = ImagePipeline.main(jpeg(dir, 2600, 2000, ExifInterface.ORIENTATION_ROTATE_90), dir)!!
        assertEquals(listOf(984, 1280), listOf(w, h))
        val bmp = BitmapFactory.decodeFile(out.absolutePath)
        assertEquals(listOf(984, 1280), listOf(bmp.width, bmp.height))
        // 顺时针转 90°:原左半(红)到了上半
        assertEquals(listOf(1, 0), listOf(100, h - 100).map { Color.red(bmp.getPixel(w / 2, it)) / 128 })

        val (_, w2, h2) = ImagePipeline.main(jpeg(dir, 800, 600, ExifInterface.ORIENTATION_ROTATE_180), dir)!!
        assertEquals(listOf(800, 600), listOf(w2, h2))
        assertNull(ImagePipeline.main(File(dir, "none.jpg").apply { writeText("x") }, dir))
    }

    @Test
    fun thumbnailCapsTheShortEdge() {
        val t = BitmapFactory.decodeFile(ImagePipeline.thumbnail(jpeg(dir, 1500, 1000), dir)!!.absolutePath)
        assertEquals(listOf(720, 480), listOf(t.width, t.height))
        // 与主图一致,按 EXIF 转正
        val r = BitmapFactory.decodeFile(ImagePipeline.thumbnail(jpeg(dir, 1500, 1000, ExifInterface.ORIENTATION_ROTATE_90), dir)!!.absolutePath)
        assertEquals(listOf(480, 720), listOf(r.width, r.height))
        val s = BitmapFactory.decodeFile(ImagePipeline.thumbnail(jpeg(dir, 400, 300), dir)!!.absolutePath)
        assertEquals(listOf(400, 300), listOf(s.width, s.height))
        assertNull(ImagePipeline.thumbnail(File(dir, "missing.jpg"), dir))
    }
}
