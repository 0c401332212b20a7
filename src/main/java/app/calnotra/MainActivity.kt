package app.calnotra

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import app.calnotra.ui.GlanceApp
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.noties.jlatexmath.JLatexMathAndroid

/**
 * Hosts the Compose UI and the screen capture (PixelCopy needs an Activity window).
 * Everything else goes through CalnotraViewModel.
 */
class MainActivity : ComponentActivity() {

    private val vm: CalnotraViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the ViewModel request screenshots of this activity's window.
        vm.captureProvider = { captureScreenB64() }
        // Its library's init provider is not started here (no manifest merger), so formulas need this.
        JLatexMathAndroid.init(applicationContext)
        handleViewIntent(intent)

        setContent {
            GlanceApp(
                vm = vm,
                captureScreen = { captureScreenB64() },
                captureRegion = { l, t, r, b -> captureRegionB64(l, t, r, b) },
            )
        }
    }

    // Routes a newly opened PDF (view intent) into the reader.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleViewIntent(intent)
    }

    private fun handleViewIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val uri: Uri = intent.data ?: return
        // Falls back to a fixed name when the URI has no path segment.
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "Document.pdf"
        // Best-effort persist (the sender may not grant a persistable permission, that's fine).
        runCatching {
            // Any SecurityException from a non-persistable grant is swallowed; the PDF still opens
            // with the temporary grant.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        vm.openPdf(uri, name)
    }

    /** Captures the pixels of this app's own window. */
    private suspend fun captureBitmap(): Bitmap {
        val w = window.decorView.width
        val h = window.decorView.height
        // Before the first layout the decor view is 0×0, and createBitmap would throw on that
        // size.
        require(w > 0 && h > 0) { "Nothing to capture" }
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The callback runs on the main looper; cancelling the coroutine does not stop a copy
        // already requested.
        return suspendCancellableCoroutine { cont ->
            PixelCopy.request(
                window, bmp,
                { result ->
                    if (result == PixelCopy.SUCCESS) cont.resume(bmp)
                    else cont.resumeWithException(IllegalStateException("Screen capture failed ($result)"))
                },
                Handler(Looper.getMainLooper())
            )
        }
    }

    /** Downscales to maxLongEdge if needed and encodes as base64 JPEG. */
    private fun encode(bitmap: Bitmap, maxLongEdge: Int = 1600): String {
        val scaled = run {
            // Example: a 3200×1800 capture gives scale 0.5, so 1600×900; smaller images keep their
            // size.
            val scale = maxLongEdge.toFloat() / maxOf(bitmap.width, bitmap.height)
            if (scale >= 1f) bitmap
            else Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true
            ).also { if (it !== bitmap) bitmap.recycle() }
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        // This also recycles the caller's bitmap when no scaling happened, so encode consumes its
        // input.
        scaled.recycle()
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    suspend fun captureScreenB64(): String = encode(captureBitmap())

    /** Captures only the given region of the window. */
    suspend fun captureRegionB64(left: Int, top: Int, right: Int, bottom: Int): String {
        val full = captureBitmap()
        // Example: with a 1080-wide window, left 1000 and right 1200 give l 1000 and w 80.
        val l = left.coerceIn(0, full.width - 1)
        val t = top.coerceIn(0, full.height - 1)
        val w = (right - l).coerceIn(1, full.width - l)
        val h = (bottom - t).coerceIn(1, full.height - t)
        val crop = Bitmap.createBitmap(full, l, t, w, h)
        // createBitmap can return the source itself when the region covers it all.
        if (crop !== full) full.recycle()
        return encode(crop)
    }
}
