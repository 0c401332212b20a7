/*
 * Shows the open PdfDoc as a lazy column of rendered pages, under a bar with the title and a page
 * counter, and reports the first visible page to the view model as the user scrolls. A long-press
 * drag on a page yields a SelectionChoice holding the text under the region and its window bounds.
 * A small menu then either stages that text or captures that region of the screen. The orb asks
 * about the whole screen when dragged upward and reopens the chat when tapped; capture failures go
 * to stageCaptureFailed. The chat overlay is drawn last, so it sits above the pages and the menu.
 */
package app.calnotra.ui

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.calnotra.CalnotraState
import app.calnotra.CalnotraViewModel
import app.calnotra.data.PdfDoc
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The open document's pages, the capture orb, region/text selection and the chat overlay. */
@Composable
fun ReaderScreen(
    vm: CalnotraViewModel,
    state: CalnotraState,
    captureScreen: suspend () -> String,
    captureRegion: suspend (Int, Int, Int, Int) -> String,
) {
    // Nothing is drawn while the view model holds no document.
    val doc = vm.pdfDoc ?: return
    val scope = rememberCoroutineScope()
    // A document opened over another starts at its own saved page.
    val pages = key(doc) { rememberLazyListState(initialFirstVisibleItemIndex = state.initialPage) }
    var choice by remember { mutableStateOf<SelectionChoice?>(null) }
    var origin by remember { mutableStateOf(Offset.Zero) }
    // Back closes the document instead of going through the default back handling.
    BackHandler { vm.closePdf() }
    LaunchedEffect(pages) {
        // Every change of the first visible index is sent to setCurrentPage. Index 0 is shown as
        // page 1 in the counter.
        snapshotFlow { pages.firstVisibleItemIndex }.collect { vm.setCurrentPage(it) }
    }

    // origin holds this Box's window position, so the window coordinates PdfPage reports can be
    // turned into offsets inside the Box.
    Box(Modifier.fillMaxSize().onGloballyPositioned { origin = it.positionInWindow() }) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(Modifier.fillMaxWidth().background(panel).padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { vm.closePdf() }) { Icon(Icons.Rounded.ArrowBack, "Back", tint = textPrimary) }
                Text(state.pdfName, color = textPrimary, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // currentPage is zero-based, so the counter adds 1: index 0 of a one-page document
                // reads 1 / 1.
                Text("${state.currentPage + 1} / ${state.pageCount}", color = textSecondary, fontSize = 13.sp)
            }
            LazyColumn(state = pages, modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.pageCount) { index -> PdfPage(doc, index) { choice = it } }
            }
        }

        // The menu is placed by two of the choice's window-space values, less origin. It stays on
        // screen until one of its actions clears choice.
        choice?.let { c ->
            Row(
                Modifier.offset { IntOffset((c.l - origin.x).roundToInt(), (c.b - origin.y).roundToInt()) }
                    .background(panelHigh, RoundedCornerShape(10.dp)),
            ) {
                // A region over no text gets only the image action.
                if (c.text.isNotBlank()) {
                    Text("Ask about text", color = textPrimary, fontSize = 14.sp, modifier = Modifier.pointerInput(c) {
                        detectTextTaps {
                            // choice is cleared first, so the menu closes whichever action is
                            // taken.
                            choice = null
                            vm.stageTextSelection(c.text)
                        }
                    }.padding(12.dp))
                }
                Text("Ask about image", color = textPrimary, fontSize = 14.sp, modifier = Modifier.pointerInput(c) {
                    detectImageTaps {
                        choice = null
                        scope.launch {
                            // The capture runs in the screen's coroutine scope. A thrown error
                            // reaches stageCaptureFailed with its message, which may be null.
                            runCatching { captureRegion(c.l, c.t, c.r, c.b) }
                                .onSuccess { vm.stageCapture(it) }
                                .onFailure { vm.stageCaptureFailed(it.message) }
                        }
                    }
                }.padding(12.dp))
            }
        }

        // The trailing lambda handles the orb's upward fling; a tap only reopens the chat and
        // captures nothing.
        Orb(Modifier.align(Alignment.BottomEnd), onTap = { vm.reopenChat() }) {
            scope.launch {
                runCatching { captureScreen() }
                    .onSuccess { vm.explainCapture(it) }
                    .onFailure { vm.stageCaptureFailed(it.message) }
            }
        }

        // Because it is drawn after the orb, the open chat covers the orb where the two overlap.
        if (state.chatOpen) ChatOverlay(vm, state, Modifier.align(Alignment.BottomCenter))
    }
}

/** One page at the column's width; a long press and drag marks a region and offers it as a SelectionChoice. */
@Composable
private fun PdfPage(doc: PdfDoc, index: Int, onSelect: (SelectionChoice) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // width is the inner width in pixels after the horizontal padding. The page box is exactly
        // this wide, so touch positions and bitmap pixels share one scale.
        val width = constraints.maxWidth
        val bitmap by produceState<Bitmap?>(null, doc, index, width) {
            // Rendering runs off the main thread. PdfDoc's methods are synchronized, so pages
            // render one after another, and a failed render leaves the bitmap null.
            value = withContext(Dispatchers.Default) { runCatching { doc.render(index, width) }.getOrNull() }
        }
        var pageOrigin by remember { mutableStateOf(Offset.Zero) }
        var region by remember { mutableStateOf<Rect?>(null) }
        val page = bitmap
        if (page == null) {
            // Until the bitmap arrives, a panel-coloured box with a 0.77 aspect ratio takes the
            // page's place.
            Box(Modifier.fillMaxWidth().aspectRatio(0.77f).background(panel))
            return@BoxWithConstraints
        }
        Box(
            Modifier.fillMaxWidth().aspectRatio(page.width.toFloat() / page.height)
                .onGloballyPositioned { pageOrigin = it.positionInWindow() }
                .pointerInput(doc, index) {
                    // A long press starts a zero-size region at the touch point, and each drag
                    // moves only its second corner. Dragging up or left therefore gives a reversed
                    // rectangle, which onDragEnd normalizes into box. textRuns is called at the
                    // same width, so its bounds share box's pixel space. Runs that touch box are
                    // trimmed and joined with newlines, and a read failure gives empty text.
                    // Adding pageOrigin turns the page-local box into window coordinates: a box
                    // left of 100 on a page at x 16 gives 116.
                    detectDragGesturesAfterLongPress(
                        onDragStart = { region = Rect(it, it) },
                        onDrag = { change, _ -> region = region?.let { Rect(it.topLeft, change.position) } },
                        onDragCancel = { region = null },
                        onDragEnd = {
                            val r = region ?: return@detectDragGesturesAfterLongPress
                            region = null
                            val box = RectF(minOf(r.left, r.right), minOf(r.top, r.bottom), maxOf(r.left, r.right), maxOf(r.top, r.bottom))
                            val text = runCatching { doc.textRuns(index, width) }.getOrDefault(emptyList())
                                .filter { (_, bounds) -> RectF.intersects(bounds, box) }
                                .joinToString("\n") { it.first.trim() }
                            onSelect(SelectionChoice(
                                text,
                                (pageOrigin.x + box.left).roundToInt(), (pageOrigin.y + box.top).roundToInt(),
                                (pageOrigin.x + box.right).roundToInt(), (pageOrigin.y + box.bottom).roundToInt(),
                            ))
                        },
                    )
                },
        ) {
            // The image fills a box with the bitmap's own aspect ratio, so the page is not
            // stretched.
            Image(page.asImageBitmap(), "Page ${index + 1}", Modifier.fillMaxSize())
            // While dragging, the normalized region is outlined. offset takes pixels directly, but
            // size needs the width and height converted to dp.
            region?.let { r ->
                val density = LocalDensity.current
                with(density) {
                    Box(
                        Modifier.offset { IntOffset(minOf(r.left, r.right).roundToInt(), minOf(r.top, r.bottom).roundToInt()) }
                            .size(kotlin.math.abs(r.width).toDp(), kotlin.math.abs(r.height).toDp())
                            .background(accent.copy(alpha = 0.2f)).border(1.dp, accent),
                    )
                }
            }
        }
    }
}

/** The floating orb: dragged up past a threshold it asks about the screen; a tap reopens the chat. */
@Composable
private fun Orb(modifier: Modifier, onTap: () -> Unit, onFling: () -> Unit) {
    // dragY is the orb's current upward travel in pixels. It is kept at or below 0, so the orb
    // cannot be dragged down.
    var dragY by remember { mutableFloatStateOf(0f) }
    // 120dp converted to pixels for the current density.
    val threshold = with(LocalDensity.current) { 120.dp.toPx() }
    Box(
        modifier.padding(24.dp).offset { IntOffset(0, dragY.roundToInt()) }.size(56.dp)
            .background(accent, CircleShape)
            .pointerInput(Unit) {
                // On release the orb snaps back and fires only if it ended more than the threshold
                // above its start. A cancelled drag never fires.
                detectVerticalDragGestures(
                    onDragEnd = {
                        val fire = dragY < -threshold
                        dragY = 0f
                        if (fire) onFling()
                    },
                    onDragCancel = { dragY = 0f },
                ) { _, dy -> dragY = (dragY + dy).coerceAtMost(0f) }
            }
            .clickable { onTap() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Filled.AutoAwesome, "Explain my screen", tint = Color.White)
    }
}
