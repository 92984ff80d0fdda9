/*
 * Checks LivePartyForegroundService under Robolectric, starting it either from the live party
 * channel through Dart or straight from an intent. Each test then reads the shadow notification
 * manager, the service's foreground types and the status the channel reports. That status is how a
 * stopped or destroyed service is told apart from a running one.
 */
package com.selmenix.flip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE

import com.selmenix.flip.LivePartyForegroundService.Companion.ACTION_START
import com.selmenix.flip.LivePartyForegroundService.Companion.CHANNEL_ID
import com.selmenix.flip.LivePartyForegroundService.Companion.NOTIFICATION_ID

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class LivePartyForegroundServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  private val dart = Dart()
  /**
   * Every mode is expected to hold microphone and media playback, and the video modes add camera.
   */
  private val audio = FOREGROUND_SERVICE_TYPE_MICROPHONE or FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK

  /** Runs the intent through a new service, as Android would. */
  private fun run(intent: Intent) =
    Robolectric.buildService(LivePartyForegroundService::class.java, intent).create().startCommand(0, 1)

  /** Calls "start" from Dart and runs the service that it started. */
  private fun startLive(showEnd: Boolean): ServiceController<LivePartyForegroundService> {
    dart.call("start", mapOf("mode" to "host_video", "title" to "Party", "body" to "3 guests", "showEnd" to showEnd))
    // Starting from Dart only records the intent on the shadow application, and running it here is
    // what creates the service.
    return run(shadowOf(app).nextStartedService)
  }

  private fun assertStopped(service: Service) {
    assertTrue(shadowOf(service).isStoppedBySelf)
    assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID))
    assertEquals(mapOf("running" to false, "mode" to null), dart.call("status"))
  }

  @Test
  fun startPutsUpTheOngoingNotification() {
    val service = startLive(showEnd = true).get()
    val n = shadowOf(notifications).getNotification(NOTIFICATION_ID)
    assertEquals(CHANNEL_ID, n.channelId)
    assertEquals("Party", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("3 guests", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertTrue((n.flags and Notification.FLAG_ONGOING_EVENT) != 0)
    assertEquals(listOf("Return to live", "End live"), n.actions.map { it.title })
    val open = shadowOf(n.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertEquals(LivePartyForegroundService.ACTION_RETURN, open.action)
    // host_video takes the camera on top of the audio types.
    assertEquals(audio or FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
    assertEquals(mapOf("running" to true, "mode" to "host_video"), dart.call("status"))
  }

  @Test
  fun stopTakesTheNotificationDownAndStopsTheService() {
    val live = startLive(showEnd = false)
    assertNull(dart.call("stop"))
    // stop only queues another intent. Running that intent on the same service, as command 2, is
    // what stops it.
    assertStopped(live.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2).get())
  }

  @Test
  fun endLiveFromTheNotificationReachesDartAndStopsTheService() {
    val live = startLive(showEnd = true)
    // Index 1 is the End live action, which showEnd true adds. Its saved intent is fed back as a
    // second command.
    val end = shadowOf(notifications).getNotification(NOTIFICATION_ID).actions[1].actionIntent
    live.withIntent(shadowOf(end).savedIntent).startCommand(0, 2)
    // Only endLive reaches Dart, so starting the live invoked nothing towards Dart.
    assertEquals(listOf("endLive"), dart.messenger.invokedOnDart.map { it.second.method })
    assertStopped(live.get())
  }

  @Test
  fun eachModeHasItsForegroundTypesAndAnUnknownOneTakesGuestAudios() {
    // karaoke is expected to get the same audio-only types as guest_audio.
    val types = mapOf(
      "guest_audio" to audio,
      "guest_video" to (audio or FOREGROUND_SERVICE_TYPE_CAMERA),
      "host_audio" to audio,
      "karaoke" to audio,
    )
    for ((mode, type) in types) {
      val intent = Intent(ACTION_START).putExtra(LivePartyForegroundService.EXTRA_MODE, mode)
      // The mode is passed as the assertion message, so a failure names the mode that failed.
      assertEquals(mode, type, run(intent).get().foregroundServiceType)
    }
  }

  @Test
  fun anIntentWithoutExtrasTakesTheDefaultsAndANullOneIsNotSticky() {
    val service = run(Intent(ACTION_START)).get()
    val n = shadowOf(service).lastForegroundNotification
    assertEquals("Ancient Flip Live", n.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Live session in progress", n.extras.getCharSequence(Notification.EXTRA_TEXT))
    // Without showEnd, the notification has one action instead of two.
    assertEquals(1, n.actions.size)
    // A missing mode reads back as guest_audio.
    assertEquals(mapOf("running" to true, "mode" to "guest_audio"), dart.call("status"))
    // When onStartCommand is called again directly with a null intent, the service must not ask to
    // be restarted.
    assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 2))
  }

  @Test
  fun theChannelIsCreatedOnceAndAnExistingOneKept() {
    run(Intent(ACTION_START))
    // With no channel yet, the service makes one at low importance.
    assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(CHANNEL_ID).importance)
    notifications.deleteNotificationChannel(CHANNEL_ID)
    notifications.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Mine", NotificationManager.IMPORTANCE_HIGH))
    // The second start finds the replacement channel and must keep it, name included.
    run(Intent(ACTION_START))
    assertEquals("Mine", notifications.getNotificationChannel(CHANNEL_ID).name)
  }

  @Test
  fun onDestroyClearsTheState() {
    // Destroying the service alone, with no stop intent, must reset running and mode.
    run(Intent(ACTION_START)).destroy()
    assertEquals(mapOf("running" to false, "mode" to null), dart.call("status"))
  }
}
