/*
 * Draws WebRTC video frames in a plain Android View by turning each frame into an ARGB bitmap on
 * one background thread and drawing the newest bitmap in onDraw. onFrame lets one frame through at
 * a time using an atomic flag, hands the conversion to the executor, and posts the result to the
 * UI thread, where it replaces and recycles the previous bitmap. onDraw scales, centers and
 * optionally mirrors that bitmap. Before the video it draws a tinted message band whose text can
 * span several tiles and scroll by redrawing on every animation frame. release stops the executor
 * and frees the current bitmap.
 */
package com.cydatra.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import org.webrtc.RendererCommon
import org.webrtc.VideoFrame
import org.webrtc.VideoSink

class CompositedVideoRendererView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs), VideoSink {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val messagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val destination = RectF()
    /**
     * True from the moment a frame is accepted until its conversion ends or is rejected, so at
     * most one frame is in flight.
     */
    private val processing = AtomicBoolean(false)
    /**
     * Single thread, so conversions never overlap; release shuts it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var scalingType: RendererCommon.ScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL
    private var mirror = false
    private var videoAlpha = 1f
    /**
     * Assigned only inside post, so the swap happens on the UI thread that onDraw reads it from.
     */
    private var latestBitmap: Bitmap? = null
    private var released = false
    private var messageEnabled = false
    private var messageText = ""
    private var messageScroll = true
    /**
     * Position of this view in a row of tileCount views that share one message line; the index is
     * not clamped against the count.
     */
    private var tileIndex = 0
    private var tileCount = 1

    fun setMirror(value: Boolean) {
        mirror = value
        invalidate()
    }

    fun setScalingType(value: RendererCommon.ScalingType) {
        scalingType = value
        invalidate()
    }

    fun setVideoAlpha(value: Float) {
        videoAlpha = value.coerceIn(0f, 1f)
        invalidate()
    }

    fun setRoomMessage(enabled: Boolean, text: String, scroll: Boolean, index: Int, count: Int) {
        // A blank text disables the message even when enabled is true.
        messageEnabled = enabled && text.isNotBlank()
        messageText = text
        messageScroll = scroll
        tileIndex = index.coerceAtLeast(0)
        tileCount = count.coerceAtLeast(1)
        invalidate()
    }

    override fun onFrame(frame: VideoFrame) {
        // Frames arriving while a previous one is still being converted are dropped.
        if (released || !processing.compareAndSet(false, true)) return
        // Conversion runs after onFrame returns, so the frame is retained here; each path below
        // releases it exactly once.
        frame.retain()
        try { executor.execute {
            val bitmap = try {
                frameToBitmap(frame)
            } catch (error: Throwable) {
                SentryLogcatAdapter.w("CompositedRenderer", "Unable to render WebRTC frame", error)
                null
            } finally {
                frame.release()
                processing.set(false)
            }
            if (bitmap != null && !released) {
                post {
                    // Checked again because release may run between posting and this block
                    // running.
                    if (released) {
                        bitmap.recycle()
                    } else {
                        val previous = latestBitmap
                        latestBitmap = bitmap
                        // The old bitmap is recycled only after the field points to the new one,
                        // so onDraw never sees a recycled bitmap.
                        previous?.recycle()
                        invalidate()
                    }
                }
            }
        } } catch (rejected: RejectedExecutionException) {
            // The executor was shut down by release: nothing will run, so the frame goes back now.
            frame.release()
            processing.set(false)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn, not even the message, until the first frame has been converted.
        val bitmap = latestBitmap ?: return
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        if (viewWidth <= 0f || viewHeight <= 0f) return
        // Drawn first, so the video covers the band wherever they overlap unless videoAlpha is
        // below 1.
        drawRoomMessage(canvas, viewWidth, viewHeight)
        // Example: a 1000x500 view and a 640x480 bitmap; fit uses min(1.5625, 1.0417), giving
        // 667x500 centered with about 167 px bars at each side; fill uses 1.5625, giving 1000x750
        // with 125 px cropped above and below.
        val scale = when (scalingType) {
            RendererCommon.ScalingType.SCALE_ASPECT_FIT -> min(viewWidth / bitmap.width, viewHeight / bitmap.height)
            else -> max(viewWidth / bitmap.width, viewHeight / bitmap.height)
        }
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        destination.set(
            (viewWidth - drawWidth) / 2f,
            (viewHeight - drawHeight) / 2f,
            (viewWidth + drawWidth) / 2f,
            (viewHeight + drawHeight) / 2f,
        )
        // 0.5 gives 127.5, which rounds to 128.
        paint.alpha = (videoAlpha * 255f).roundToInt().coerceIn(0, 255)
        if (mirror) {
            canvas.save()
            // Flips around the view center, so the centered destination stays in place.
            canvas.scale(-1f, 1f, viewWidth / 2f, viewHeight / 2f)
            canvas.drawBitmap(bitmap, null, destination, paint)
            canvas.restore()
        } else {
            canvas.drawBitmap(bitmap, null, destination, paint)
        }
        // The paint is shared between draws, so its alpha is reset.
        paint.alpha = 255
        // Scrolling needs a fresh timestamp, so every draw schedules the next one.
        if (messageEnabled && messageScroll) postInvalidateOnAnimation()
    }

    private fun drawRoomMessage(canvas: Canvas, viewWidth: Float, viewHeight: Float) {
        if (!messageEnabled || messageText.isBlank()) return
        val tiles = tileCount.coerceAtLeast(1)
        val totalWidth = viewWidth * tiles
        // 3.6% of the tile width, at least 22 px: a 1000 px tile gives 36 px text and a band of 36
        // + 2 * 16.2 = 68.4 px.
        val textSize = max(22f, viewWidth * 0.036f)
        val centerY = viewHeight * 0.33f
        val horizontalPadding = textSize * 0.9f
        val bandHeight = textSize + (textSize * 0.45f * 2f)
        val loopText = if (messageScroll) {
            // At least 8 copies, or 5 per tile, joined by five spaces.
            List(max(8, tiles * 5)) { messageText }.joinToString("     ")
        } else {
            messageText
        }

        // Vertical gradient from alpha 88 at the band top to 68 at its bottom.
        messagePaint.shader = LinearGradient(
            0f,
            centerY - bandHeight / 2f,
            0f,
            centerY + bandHeight / 2f,
            intArrayOf(Color.argb(88, 15, 23, 42), Color.argb(68, 15, 23, 42)),
            null,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, centerY - bandHeight / 2f, viewWidth, centerY + bandHeight / 2f, messagePaint)
        // Cleared so the text is drawn in the plain color set below.
        messagePaint.shader = null

        messagePaint.textSize = textSize
        messagePaint.isFakeBoldText = true
        messagePaint.color = Color.argb(224, 255, 255, 255)
        messagePaint.setShadowLayer(8f, 0f, 2f, Color.argb(170, 0, 0, 0))
        val loopWidth = messagePaint.measureText(loopText).coerceAtLeast(1f)
        // One scroll cycle moves the text by this distance, never less than the full tile row.
        val virtualWidth = max(loopWidth, totalWidth)
        // Each tile draws its own slice of one text line spanning all tiles.
        val startOffset = if (messageScroll) {
            // One cycle lasts 42,000 ms; at phase 21,000 the offset is minus half of virtualWidth.
            // The wall clock gives the same offset to every tile drawn at the same moment.
            val speed = 42_000f
            val phase = (System.currentTimeMillis() % speed.toLong()).toFloat()
            -(phase / speed * virtualWidth)
        } else {
            (totalWidth - loopWidth) / 2f
        }
        // Shifting by tileIndex * viewWidth shows this tile's slice. For a static line with 3
        // tiles of 1000 px and 600 px of text, the start is 1200, and tile 1 draws it at 200 plus
        // padding.
        val x = startOffset + horizontalPadding - tileIndex * viewWidth
        val baseline = centerY + textSize * 0.34f
        canvas.drawText(loopText, x, baseline, messagePaint)
        // Shadow and bold are cleared; shader, size and color are set again on every call.
        messagePaint.clearShadowLayer()
        messagePaint.isFakeBoldText = false
    }

    /**
     * Later onFrame calls return early, and any execute after shutdown is rejected and handled in
     * onFrame.
     */
    fun release() {
        released = true
        // A queued conversion still runs, so it releases its frame; its bitmap is dropped.
        executor.shutdown()
        latestBitmap?.recycle()
        latestBitmap = null
    }

    private fun frameToBitmap(frame: VideoFrame): Bitmap {
        // The I420 buffer holds its own reference, released in the finally below.
        val buffer = checkNotNull(frame.buffer.toI420()) { "WebRTC frame could not be converted to I420" }
        return try {
            val width = buffer.width
            val height = buffer.height
            val pixels = IntArray(width * height)
            val yData = buffer.dataY
            val uData = buffer.dataU
            val vData = buffer.dataV
            val yStride = buffer.strideY
            val uStride = buffer.strideU
            val vStride = buffer.strideV
            // Convert the I420 planes to ARGB pixels.
            for (j in 0 until height) {
                val yRow = j * yStride
                // Each U and V sample covers a 2x2 pixel block, hence row j / 2 and column i / 2.
                val uvRow = j / 2
                for (i in 0 until width) {
                    // Bytes are signed in Kotlin, so the mask gives 0 to 255.
                    val y = yData[yRow + i].toInt() and 0xff
                    val u = uData[uvRow * uStride + i / 2].toInt() and 0xff
                    val v = vData[uvRow * vStride + i / 2].toInt() and 0xff
                    val uShift = u - 128
                    val vShift = v - 128
                    // Full-range BT.601 coefficients. Example: y=100, u=128, v=200 gives red 201,
                    // green 49 and blue 100.
                    val red = (y + 1.402f * vShift).roundToInt().coerceIn(0, 255)
                    val green = (y - 0.344136f * uShift - 0.714136f * vShift).roundToInt().coerceIn(0, 255)
                    val blue = (y + 1.772f * uShift).roundToInt().coerceIn(0, 255)
                    pixels[j * width + i] = (0xff shl 24) or (red shl 16) or (green shl 8) or blue
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // The pixel array is tightly packed, so the stride is the width.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            if (frame.rotation != 0) {
                val matrix = Matrix().apply { postRotate(frame.rotation.toFloat()) }
                // A 90 or 270 degree rotation swaps the width and height.
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                bitmap.recycle()
                rotated
            } else {
                bitmap
            }
        } finally {
            buffer.release()
        }
    }
}
