/*
 * Checks, under Robolectric, that the view's scrolling room message is drawn at a different x on
 * two draws about 100 ms apart once a frame has arrived. A 2x2 I420 buffer goes in through
 * onFrame. The test then polls until a draw records any text, and compares the x of the first
 * drawn text event on two fresh canvases.
 */
package com.cydatra.ui.components

import android.app.Activity
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cydatra.awaitTrue
import java.nio.ByteBuffer
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoFrame

@RunWith(AndroidJUnit4::class)
class CompositedVideoRendererViewTest {
    /** A grey 2x2 frame. */
    private val grey = object : VideoFrame.I420Buffer {
        // Luma is 2x2 and each chroma plane holds one sample for that block, so strides of 2, 1
        // and 1 match the row widths. 0x80 is the middle of each plane's 0 to 255 range.
        override fun getWidth() = 2
        override fun getHeight() = 2
        override fun toI420() = this
        override fun retain() {}
        override fun release() {}
        override fun getDataY(): ByteBuffer = ByteBuffer.wrap(ByteArray(4) { 0x80.toByte() })
        override fun getDataU(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(0x80.toByte()))
        override fun getDataV(): ByteBuffer = ByteBuffer.wrap(byteArrayOf(0x80.toByte()))
        override fun getStrideY() = 2
        override fun getStrideU() = 1
        override fun getStrideV() = 1
    }

    private fun messageX(view: CompositedVideoRendererView): Float {
        val canvas = Canvas()
        view.draw(canvas)
        // A new Canvas is used on each call, so event 0 is the first text this draw made, which is
        // taken to be the room message.
        return shadowOf(canvas).getDrawnTextEvent(0).x
    }

    @Test
    fun theScrollingRoomMessageMovesFromOneDrawToTheNext() {
        // The view is made the activity's content so it is attached to a window, and layout gives
        // it a 320x240 area to draw in.
        val view = CompositedVideoRendererView(Robolectric.buildActivity(Activity::class.java).setup().get())
        (view.context as Activity).setContentView(view)
        view.layout(0, 0, 320, 240)
        view.setRoomMessage(true, "Peace be with you", true, 0, 1)
        view.onFrame(VideoFrame(grey, 0, 0))
        // Polls with fresh canvases until a draw records text, so the first x is read only after
        // the message is actually drawn.
        awaitTrue(message = "frame drawn") { Canvas().also { view.draw(it) }.let { shadowOf(it).textHistoryCount > 0 } }
        val first = messageX(view)
        // The scroll has to advance within these 100 ms, or the two x values match and the
        // assertion fails.
        Thread.sleep(100)
        assertNotEquals(first, messageX(view))
    }
}
