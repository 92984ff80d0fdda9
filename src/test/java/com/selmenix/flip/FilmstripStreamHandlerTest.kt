/*
 * Checks the filmstrip stream handler against Robolectric's shadow media retriever, which knows
 * only the metadata and frames that each test registers for one path. The expected frame indices
 * therefore show which timestamps and which sizes the handler asks for.
 */
package com.selmenix.flip

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FilmstripStreamHandlerTest {
  private val path = "/sdcard/party.mp4"

  private fun meta(key: Int, value: String) = ShadowMediaMetadataRetriever.addMetadata(path, key, value)

  /** Frames of w x h, count of them, one every everyUs from 0; only these can be decoded. */
  private fun frames(w: Int, h: Int, count: Int, everyUs: Long) = repeat(count) {
    val frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), it * everyUs, w, h, frame)
  }

  /**
   * The expected events are the meta event with its duration, one frame event per index, done, and
   * then the end of stream.
   */
  private fun stream(durationMs: Int, vararg indices: Int) =
    listOf("meta $durationMs") + indices.map { "frame $it" } + listOf("done", "end")

  @Test
  fun streamsMetaJpegFramesAtTheComputedSizeThenDone() {
    meta(METADATA_KEY_DURATION, "3000")
    meta(METADATA_KEY_VIDEO_WIDTH, "1920")
    meta(METADATA_KEY_VIDEO_HEIGHT, "1080")
    // For 1920x1080 at maxHeight 48, the width is 48*1920/1080 = 85.3, so frames are 85 wide. 3000
    // ms over 3 frames asks for frames at 0, 1 and 2 s.
    frames(85, 48, 3, 1_000_000)
    val args = mapOf("path" to path, "count" to 3, "maxHeight" to 48, "quality" to 80)
    assertEquals(stream(3000, 0, 1, 2), Dart().listen(args))
  }

  @Test
  fun cancelDropsWhatIsQueuedAndANewListenStreamsAgain() {
    meta(METADATA_KEY_DURATION, "3000")
    frames(48, 48, 3, 1_000_000)
    val dart = Dart()
    val args = mapOf("path" to path, "count" to 3)
    dart.filmstrip.onListen(args, dart)
    // At this point the worker has posted its events, but the main looper has not run them before
    // cancel is called.
    dart.joinWorker()
    dart.filmstrip.onCancel(null)
    assertEquals(emptyList<String>(), dart.settle())
    assertEquals(stream(3000, 0, 1, 2), dart.listen(args))
  }

  @Test
  fun aSourceThatCantBeOpenedGivesAnError() {
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), IllegalArgumentException("no file"))
    assertEquals(listOf("filmstrip_failed"), Dart().listen(mapOf("path" to path)))
  }

  @Test
  fun missingArgumentsTakeTheDefaultsAndValuesAreClamped() {
    // Without dimensions the frames are square.
    meta(METADATA_KEY_DURATION, "3000")
    // The expected defaults are 12 frames, 3000/12 = 250 ms apart, at height 48.
    frames(48, 48, 12, 250_000)
    assertEquals(stream(3000, *IntArray(12) { it }), Dart().listen(mapOf("path" to path)))
    frames(16, 16, 48, 62_500)
    // count is expected to cap at 48, which puts frames 62.5 ms apart. maxHeight is expected to
    // rise to 16.
    val args = mapOf("path" to path, "count" to 100, "maxHeight" to 8, "quality" to 500)
    assertEquals(stream(3000, *IntArray(48) { it }), Dart().listen(args))
  }

  @Test
  fun missingMetadataGivesOneMillisecondAndSquareFrames() {
    frames(48, 48, 1, 0)
    assertEquals(stream(1, 0), Dart().listen(mapOf("path" to path, "count" to 1)))
  }

  @Test
  fun aFrameThatFailsToDecodeIsSkipped() {
    meta(METADATA_KEY_DURATION, "3000")
    frames(16, 16, 2, 2_000_000)
    // Three frames ask for 0, 1 and 2 s. No frame exists at 1 s, so index 1 is dropped.
    assertEquals(stream(3000, 0, 2), Dart().listen(mapOf("path" to path, "count" to 3, "maxHeight" to 16)))
  }
}
