/*
 * Wraps one PdfRenderer and the file descriptor it reads. open builds both from a content Uri and
 * closes the descriptor itself if the renderer cannot be created. render and textRuns each open a
 * page, use it and close it. Both are synchronized with close, so two callers never hold pages at
 * once.
 */
package app.calnotra.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.IOException

/** PdfRenderer reader for the open document; one per open PDF. PdfRenderer allows one open page at a time. */
class PdfDoc private constructor(private val fd: ParcelFileDescriptor, private val renderer: PdfRenderer) {
    /**
     * Read once, when the document opens.
     */
    val pageCount: Int = renderer.pageCount

    /** The page drawn on white at the given width in pixels. */
    @Synchronized
    fun render(index: Int, width: Int): Bitmap = renderer.openPage(index).use { page ->
        val bitmap = Bitmap.createBitmap(width, (width.toLong() * page.height / page.width).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The height follows the page's aspect ratio, computed in Long arithmetic. A width of 1080
        // on a 612 by 792 page gives 855360 / 612 = 1397, and the height is never below 1 pixel.
        // Erasing to white fills the areas the PDF leaves transparent.
        bitmap.eraseColor(Color.WHITE)
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        bitmap
    }

    /** The page's text runs, each with its bounds scaled to a rendering of the given width. */
    @Synchronized
    fun textRuns(index: Int, width: Int): List<Pair<String, RectF>> = renderer.openPage(index).use { page ->
        val scale = width.toFloat() / page.width
        // scale maps page points to bitmap pixels, for example 1080 / 612 ≈ 1.765. A run's several
        // boxes are unioned into one, and runs without any boxes are dropped.
        page.textContents.mapNotNull { run ->
            val bounds = run.bounds.reduceOrNull { a, b -> RectF(a).apply { union(b) } } ?: return@mapNotNull null
            run.text to RectF(bounds.left * scale, bounds.top * scale, bounds.right * scale, bounds.bottom * scale)
        }
    }

    @Synchronized
    fun close() {
        // The renderer is closed before the descriptor it reads from.
        renderer.close()
        fd.close()
    }

    companion object {
        fun open(context: Context, uri: Uri): PdfDoc {
            val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: throw IOException("Could not open $uri")
            return try {
                PdfDoc(fd, PdfRenderer(fd))
            } catch (e: Exception) {
                fd.close()
                throw e
            }
        }
    }
}
