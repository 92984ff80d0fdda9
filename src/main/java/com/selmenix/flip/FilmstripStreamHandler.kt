/*
 * Pulls evenly spaced thumbnails from a local video on a background thread and streams them to a
 * Flutter event channel. onListen checks and clamps the arguments, then starts a worker thread
 * that reads the duration and frame size. The worker sends a meta event, decodes each frame
 * through extractFrame, JPEG-compresses it and posts a frame event, then finishes with done and
 * end of stream. Every sink call is posted to the main looper, and each send method checks the
 * shared cancelled flag that onCancel sets, so no event is emitted after cancellation.
 */
package com.selmenix.flip

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper

import io.flutter.plugin.common.EventChannel

import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.roundToInt

/**
 * Streams video thumbnails one by one over an event channel: a "meta" event with the duration,
 * "frame" events with JPEG bytes, then "done". Uses only [MediaMetadataRetriever].
 */
class FilmstripStreamHandler : EventChannel.StreamHandler {
  /**
   * Sink calls are posted through this main-looper handler, so they run on the main thread instead
   * of the worker.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Shared by the worker and the main thread: onListen resets it, onCancel sets it, and the loop
   * and every send method read it.
   */
  private val cancelled = AtomicBoolean(false)
  private var worker: Thread? = null

  @Suppress("UNCHECKED_CAST")
  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    if (events == null) return
    cancelled.set(false)
    val args = arguments as? Map<String, Any?>
    val path = args?.get("path") as? String
    if (path.isNullOrBlank()) {
      events.error("bad_args", "path is required", null)
      return
    }
    // Out-of-range values are clamped, so a count of 100 becomes 48; a missing count gives 12.
    val count = ((args?.get("count") as? Number)?.toInt() ?: 12).coerceIn(1, 48)
    val maxHeight = ((args?.get("maxHeight") as? Number)?.toInt() ?: 48).coerceIn(16, 256)
    val quality = ((args?.get("quality") as? Number)?.toInt() ?: 55).coerceIn(10, 95)

    worker = Thread({
      val retriever = MediaMetadataRetriever()
      try {
        retriever.setDataSource(path)
        val durationMs =
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.coerceAtLeast(1L)
            ?: 1L
        val srcW =
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toIntOrNull()
            ?: maxHeight
        val srcH =
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toIntOrNull()
            ?: maxHeight
        val outH = maxHeight
        // Keeps the source aspect ratio: 1920x1080 with outH 48 gives 1.7778 * 48 = 85.33, rounded
        // to 85. If both dimensions are missing, both fall back to maxHeight and the thumbnail is
        // square.
        val outW = ((srcW.toFloat() / srcH.toFloat()) * outH).roundToInt().coerceAtLeast(1)

        mainHandler.post { sendDuration(events, durationMs) }

        // With 10000 ms and a count of 12, the interval is 833.33 ms. Frame i is taken at i *
        // 833333 µs, so the first frame is at 0 and the last is at 11/12 of the duration.
        val intervalMs = durationMs.toDouble() / count.toDouble()
        for (i in 0 until count) {
          if (cancelled.get()) break
          val timeUs = (i * intervalMs * 1000.0).toLong()
          // A frame that fails to decode is skipped and its index is never sent, so the receiver
          // can see gaps in the indices.
          val bmp = extractFrame(retriever, timeUs, outW, outH) ?: continue
          val bytes = ByteArrayOutputStream(8 * 1024).use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
            out.toByteArray()
          }
          // Recycling here is possible because the JPEG bytes have already been copied out of the
          // bitmap.
          if (!bmp.isRecycled) bmp.recycle()
          mainHandler.post { sendFrame(events, i, bytes) }
        }
        // Done is posted even when every frame was skipped.
        mainHandler.post { sendDone(events) }
      } catch (t: Throwable) {
        mainHandler.post { sendError(events, t) }
      } finally {
        try {
          retriever.release()
        } catch (_: Throwable) {
        }
      }
    }, "flip-filmstrip").apply { start() }
  }

  override fun onCancel(arguments: Any?) {
    cancelled.set(true)
    worker = null
  }

  private fun extractFrame(
    retriever: MediaMetadataRetriever,
    timeUs: Long,
    outW: Int,
    outH: Int,
  ): Bitmap? {
    return try {
      // API 27+ scales during decode. Older versions decode a full-size frame and then scale it.
      // CLOSEST_SYNC picks the nearest sync frame, so the timestamps are only approximate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, outW, outH)
      } else {
        retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
          ?.let { frame ->
            val scaled = Bitmap.createScaledBitmap(frame, outW, outH, true)
            // Free the full-size frame once a separate scaled copy exists.
            if (scaled != frame && !frame.isRecycled) frame.recycle()
            scaled
          }
      }
    } catch (_: Throwable) {
      // Any decode failure becomes null, and the loop then skips that index.
      null
    }
  }

  private fun sendFrame(events: EventChannel.EventSink, index: Int, bytes: ByteArray) {
    if (cancelled.get()) return
    events.success(mapOf("type" to "frame", "index" to index, "bytes" to bytes))
  }

  private fun sendDone(events: EventChannel.EventSink) {
    if (cancelled.get()) return
    events.success(mapOf("type" to "done"))
    // The done event goes out before the stream is closed, so the listener receives it.
    events.endOfStream()
  }

  private fun sendDuration(events: EventChannel.EventSink, durationMs: Long) {
    if (cancelled.get()) return
    events.success(mapOf("type" to "meta", "durationMs" to durationMs))
  }

  private fun sendError(events: EventChannel.EventSink, t: Throwable) {
    if (cancelled.get()) return
    // Falls back to a fixed message when the throwable has none.
    events.error("filmstrip_failed", t.message ?: "filmstrip failed", null)
  }
}
