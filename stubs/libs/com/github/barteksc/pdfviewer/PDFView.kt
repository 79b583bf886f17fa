/*
 * Stand-in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), which no registry here
 * serves in a form that runs on the JVM (its renderer, pdfium, is a native library). No renderer is
 * rebuilt: this view opens the PDF file, reads its page count and each page's size from the file's
 * own objects (PdfPageSizes), and shows the pages side by side (or one under another) as plain white
 * pages with a border and their page number, scaled by the fit policy. A swipe or fling moves one
 * page; a single tap is handed to the tap listener. It reports onLoad, onRender (once, when it
 * first shows the document), onPageChange and onTap as the library does.
 * Offers what the app calls: fromFile(File) and the Configurator's defaultPage, onTap,
 * onPageChange, pageFitPolicy, swipeHorizontal, pageSnap, autoSpacing, pageFling, onRender,
 * fitEachPage, onLoad, enableAntialiasing and load(); getPageSize(Int), currentYOffset and
 * jumpTo(Int).
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.github.barteksc.pdfviewer.listener.OnTapListener
import com.github.barteksc.pdfviewer.util.FitPolicy
import com.shockwave.pdfium.util.SizeF
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class PDFView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** The settings of one load, collected by the calls chained on fromFile(). */
    inner class Configurator internal constructor(internal val file: File) {
        internal var defaultPage = 0
        internal var onTapListener: OnTapListener? = null
        internal var onPageChangeListener: OnPageChangeListener? = null
        internal var onRenderListener: OnRenderListener? = null
        internal var onLoadCompleteListener: OnLoadCompleteListener? = null
        internal var fitPolicy = FitPolicy.WIDTH
        internal var swipeHorizontal = false
        internal var pageSnap = false
        internal var autoSpacing = false
        internal var pageFling = false
        internal var fitEachPage = false
        internal var antialiasing = true

        fun defaultPage(defaultPage: Int) = apply { this.defaultPage = defaultPage }
        fun onTap(onTapListener: OnTapListener?) = apply { this.onTapListener = onTapListener }
        fun onPageChange(onPageChangeListener: OnPageChangeListener?) = apply { this.onPageChangeListener = onPageChangeListener }
        fun onRender(onRenderListener: OnRenderListener?) = apply { this.onRenderListener = onRenderListener }
        fun onLoad(onLoadCompleteListener: OnLoadCompleteListener?) = apply { this.onLoadCompleteListener = onLoadCompleteListener }
        fun pageFitPolicy(pageFitPolicy: FitPolicy) = apply { this.fitPolicy = pageFitPolicy }
        fun swipeHorizontal(swipeHorizontal: Boolean) = apply { this.swipeHorizontal = swipeHorizontal }
        /** Each page move ends with the page centred in the view. */
        fun pageSnap(pageSnap: Boolean) = apply { this.pageSnap = pageSnap }
        /** Each page takes at least the whole view along the swipe direction. */
        fun autoSpacing(autoSpacing: Boolean) = apply { this.autoSpacing = autoSpacing }
        /** A fling moves one page. */
        fun pageFling(pageFling: Boolean) = apply { this.pageFling = pageFling }
        /** Each page is fitted to the view on its own, rather than all at the scale of the largest. */
        fun fitEachPage(fitEachPage: Boolean) = apply { this.fitEachPage = fitEachPage }
        fun enableAntialiasing(enableAntialiasing: Boolean) = apply { this.antialiasing = enableAntialiasing }

        /** Opens the file in the background; the listeners are told on the main thread. */
        fun load() = this@PDFView.load(this)
    }

    private val mainThread = Handler(Looper.getMainLooper())

    private var config: Configurator? = null
    private var loadGeneration = 0
    /** Page sizes in points, as the file gives them; null until a load has completed. */
    private var pageSizes: List<SizeF>? = null
    /** Page sizes fitted to the view, and where each page starts along the swipe direction. */
    private var fittedSizes: List<SizeF> = emptyList()
    private var pageStarts: FloatArray = FloatArray(0)
    private var currentPage = 0
    private var renderReported = false

    /** How far the pages are pulled by a finger that is still down, along the swipe direction. */
    private var dragOffset = 0f

    /** Where the document's top edge is, relative to the view's top edge; 0 or less once scrolled down. */
    val currentYOffset: Float
        get() = if (config?.swipeHorizontal == true) crossOffset() else axisOffset()

    private val currentXOffset: Float
        get() = if (config?.swipeHorizontal == true) axisOffset() else crossOffset()

    fun fromFile(file: File): Configurator = Configurator(file)

    /** The size page [pageIndex] is shown at, fitted to the view; 0 by 0 for no such page. */
    fun getPageSize(pageIndex: Int): SizeF = fittedSizes.getOrNull(pageIndex) ?: SizeF(0f, 0f)

    /** Shows page [page] (zero-based; brought within the document) and reports the change. */
    fun jumpTo(page: Int) {
        val count = pageSizes?.size ?: return
        if (count == 0) return
        dragOffset = 0f
        currentPage = page.coerceIn(0, count - 1)
        invalidate()
        config?.onPageChangeListener?.onPageChanged(currentPage, count)
    }

    private fun load(configurator: Configurator) {
        config = configurator
        pageSizes = null
        fittedSizes = emptyList()
        pageStarts = FloatArray(0)
        currentPage = 0
        dragOffset = 0f
        renderReported = false
        pagePaint.isAntiAlias = configurator.antialiasing
        borderPaint.isAntiAlias = configurator.antialiasing
        textPaint.isAntiAlias = configurator.antialiasing
        invalidate()

        val generation = ++loadGeneration
        val file = configurator.file
        Thread({
            val result = runCatching { PdfPageSizes.read(file) }
            mainThread.post {
                if (generation != loadGeneration) return@post
                result.onSuccess { onLoaded(configurator, it) }
                        .onFailure { Log.e(TAG, "Cannot open $file", it) }
            }
        }, "PDFView loader").start()
    }

    private fun onLoaded(configurator: Configurator, sizes: List<SizeF>) {
        pageSizes = sizes
        layoutPages()
        configurator.onLoadCompleteListener?.loadComplete(sizes.size)
        jumpTo(configurator.defaultPage)
        reportRenderWhenShown()
    }

    /** onRender is told once, when the loaded document is first shown in a view that has a size. */
    private fun reportRenderWhenShown() {
        val count = pageSizes?.size ?: return
        if (renderReported || width == 0 || height == 0) return
        renderReported = true
        val configurator = config
        mainThread.post { if (config === configurator) configurator?.onRenderListener?.onInitiallyRendered(count) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutPages()
        reportRenderWhenShown()
    }

    /** Fits each page to the view by the fit policy and lays the pages one after another. */
    private fun layoutPages() {
        val sizes = pageSizes ?: return
        val configurator = config ?: return
        if (width == 0 || height == 0 || sizes.isEmpty()) {
            fittedSizes = emptyList()
            pageStarts = FloatArray(0)
            return
        }
        val largest = SizeF(sizes.maxOf { it.width }, sizes.maxOf { it.height })
        fittedSizes = sizes.map { size ->
            val reference = if (configurator.fitEachPage) size else largest
            val scale = when (configurator.fitPolicy) {
                FitPolicy.WIDTH -> width / reference.width
                FitPolicy.HEIGHT -> height / reference.height
                FitPolicy.BOTH -> min(width / reference.width, height / reference.height)
            }
            SizeF(size.width * scale, size.height * scale)
        }
        pageStarts = FloatArray(sizes.size)
        var start = 0f
        fittedSizes.forEachIndexed { index, size ->
            pageStarts[index] = start
            start += slotLength(size)
        }
        invalidate()
    }

    private fun axisLength(size: SizeF) = if (config?.swipeHorizontal == true) size.width else size.height
    private fun crossLength(size: SizeF) = if (config?.swipeHorizontal == true) size.height else size.width
    private fun viewAxis() = (if (config?.swipeHorizontal == true) width else height).toFloat()
    private fun viewCross() = (if (config?.swipeHorizontal == true) height else width).toFloat()

    /** The room a page takes along the swipe direction. */
    private fun slotLength(size: SizeF) =
            if (config?.autoSpacing == true) max(axisLength(size), viewAxis()) else axisLength(size)

    /** Offset of the document along the swipe direction that shows the current page. */
    private fun axisOffset(): Float {
        val size = fittedSizes.getOrNull(currentPage) ?: return 0f
        var offset = -pageStarts[currentPage]
        // A page shorter than the view is centred in it when snapping or spacing.
        val slot = slotLength(size)
        if (config?.pageSnap == true || config?.autoSpacing == true) offset += max(0f, (viewAxis() - slot) / 2)
        return offset + dragOffset
    }

    /** Offset across the swipe direction: the pages are centred when narrower than the view. */
    private fun crossOffset(): Float {
        val widest = fittedSizes.maxOfOrNull { crossLength(it) } ?: return 0f
        return max(0f, (viewCross() - widest) / 2)
    }

    private val pagePaint = Paint().apply { color = Color.WHITE; style = Paint.Style.FILL }
    private val borderPaint = Paint().apply { color = Color.DKGRAY; style = Paint.Style.STROKE; strokeWidth = 2f }
    private val textPaint = Paint().apply { color = Color.LTGRAY; textAlign = Paint.Align.CENTER }
    private val pageRect = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(BACKGROUND)
        val horizontal = config?.swipeHorizontal == true
        val x0 = currentXOffset
        val y0 = currentYOffset
        val widest = fittedSizes.maxOfOrNull { crossLength(it) } ?: return
        fittedSizes.forEachIndexed { index, size ->
            // Within its slot a page is centred; across, each page is centred on the widest.
            val slot = slotLength(size)
            val along = pageStarts[index] + (slot - axisLength(size)) / 2
            val across = (widest - crossLength(size)) / 2
            val left = x0 + if (horizontal) along else across
            val top = y0 + if (horizontal) across else along
            pageRect.set(left, top, left + size.width, top + size.height)
            if (pageRect.right < 0 || pageRect.left > width || pageRect.bottom < 0 || pageRect.top > height) return@forEachIndexed
            canvas.drawRect(pageRect, pagePaint)
            canvas.drawRect(pageRect, borderPaint)
            textPaint.textSize = max(12f, min(size.width, size.height) / 8)
            canvas.drawText((index + 1).toString(), pageRect.centerX(), pageRect.centerY() + textPaint.textSize / 3, textPaint)
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            config?.onTapListener?.onTap(e)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (pageSizes == null) return false
            dragOffset -= if (config?.swipeHorizontal == true) distanceX else distanceY
            invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val configurator = config ?: return false
            if (!configurator.pageFling || pageSizes == null) return false
            val velocity = if (configurator.swipeHorizontal) velocityX else velocityY
            if (abs(velocity) < MIN_FLING_VELOCITY) return false
            flung = true
            moveBy(if (velocity < 0) 1 else -1)
            return true
        }
    })

    private var flung = false

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) flung = false
        val handled = gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (!flung && dragOffset != 0f) {
                // A drag past a quarter of the view moves one page; a shorter one springs back.
                val threshold = viewAxis() / 4
                when {
                    dragOffset <= -threshold -> moveBy(1)
                    dragOffset >= threshold -> moveBy(-1)
                    else -> {
                        dragOffset = 0f
                        invalidate()
                    }
                }
            }
        }
        return handled || super.onTouchEvent(event)
    }

    private fun moveBy(pages: Int) {
        val count = pageSizes?.size ?: return
        val target = (currentPage + pages).coerceIn(0, count - 1)
        dragOffset = 0f
        if (target != currentPage) jumpTo(target) else invalidate()
    }

    private companion object {
        const val TAG = "PDFView"
        const val MIN_FLING_VELOCITY = 500f
        val BACKGROUND = Color.rgb(0xE0, 0xE0, 0xE0)
    }
}
