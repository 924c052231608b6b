/*
 * Robolectric tests that drive the started app through Phone and check startup wiring, back
 * handling by API level, photo capture, the answer service and the heartbeat writer. Each test
 * gets its own Phone, which builds MainActivity and with it the host's modules. onSdk overwrites
 * Build.VERSION.SDK_INT by reflection for the length of one block and restores it afterwards.
 */
package xyz.valvovik

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.kotlin.exception.CodedException
import expo.modules.splashscreen.SplashScreenManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import xyz.valvovik.app.MainActivity
import xyz.valvovik.device.AnswerService

/** Runs block as if on Android API level sdk. */
fun onSdk(sdk: Int, block: () -> Unit) {
  // Read before the overwrite so the finally block can put it back even when block fails an
  // assertion, keeping the changed level out of later code in the run.
  val actual = Build.VERSION.SDK_INT
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  try {
    block()
  } finally {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", actual)
  }
}

/** Jobs 1, 2, 8, 10 and 11: start, main screen, camera, answer service and heartbeat. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val phone = Phone()

  @Test
  fun startingTheMainScreenLoadsValvovikNativeOnceThroughTheHost() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(phone.activity, SplashScreenManager.activity)
    val module = phone.host.module("ValvovikNative")
    assertNotNull(module)
    assertSame(phone.app, phone.host.appContext.reactContext)
    // A second activity only moves currentActivity: start returns early once the host has
    // definitions, so the same ValvovikNative definition comes back.
    val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(second, phone.host.appContext.currentActivity)
    assertSame(module, phone.host.module("ValvovikNative"))
  }

  @Test
  fun backFinishesAboveApi30AndMovesTheTaskBackOnApi30() {
    assertEquals("finished", phone.back())
    // At level 30 the outcome depends on the task root: a root activity moves its task back, and
    // one that is not the root still finishes.
    onSdk(30) {
      assertEquals("moved to back", Phone().back())
      val notRoot = Phone()
      shadowOf(notRoot.activity).setIsTaskRoot(false)
      assertEquals("finished", notRoot.back())
    }
  }

  @Test
  fun takePhotoKeepsWhatTheCameraWroteAndRemovesNothingCaptured() {
    phone.camera = byteArrayOf(1, 2, 3)
    val path = phone.call("takePhoto") as String
    assertEquals(File(phone.app.cacheDir, "camera"), File(path).parentFile)
    assertArrayEquals(byteArrayOf(1, 2, 3), File(path).readBytes())
    // A cancelled capture (null) and an empty write both give null, and the folder still holds
    // only the one kept photo.
    for (answer in listOf(null, ByteArray(0))) {
      phone.camera = answer
      assertNull(phone.call("takePhoto"))
      assertEquals(1, File(phone.app.cacheDir, "camera").list()!!.size)
    }
    // With activity checks on, Robolectric refuses an intent that no activity resolves, so the
    // module reports that code.
    shadowOf(phone.app).checkActivities(true)
    val error = runCatching { phone.call("takePhoto") }.exceptionOrNull() as CodedException
    assertEquals("NO_CAMERA_APP", error.code)
  }

  @Test
  fun answerServiceRunsInTheForegroundUntilStopped() {
    assertEquals(true, phone.call("startAnswerService"))
    val service = phone.services.values.single().get()
    assertEquals(AnswerService.CHANNEL, shadowOf(service).lastForegroundNotification.channelId)
    assertEquals(true, phone.call("isAnswerServiceRunning"))
    // Phone.idle delivers the stop intent; the service stops itself, and Phone destroys it and
    // drops it from services.
    phone.call("stopAnswerService")
    assertTrue(phone.services.isEmpty())
    assertEquals(false, phone.call("isAnswerServiceRunning"))

    phone.call("startAnswerService")
    // The service stays in services after onTaskRemoved because Phone only removes services while
    // idling, so it can still be inspected here.
    phone.services.values.single().get().onTaskRemoved(null)
    assertFalse(AnswerService.running)
    assertTrue(shadowOf(phone.services.values.single().get()).isStoppedBySelf)
  }

  @Test
  fun answerServiceStoppedBeforeItStartedPostsNoNotification() {
    val nm = phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // A stop intent as the first start still creates the service, because Phone creates any
    // started service before handing it the intent.
    phone.app.startService(Intent(phone.app, AnswerService::class.java).setAction(AnswerService.ACTION_STOP))
    phone.idle()
    assertTrue(phone.services.isEmpty())
    assertEquals(0, shadowOf(nm).allNotifications.size)
    assertFalse(AnswerService.running)
  }

  @Test
  fun heartbeatWritesStatusLinesFromOneWriter() {
    val file = File.createTempFile("heartbeat", ".txt")
    // Both path forms are accepted, and the second start must not add a writer thread; 300 ms at a
    // 20 ms interval leaves room for well over three lines.
    assertEquals(true, phone.call("startHeartbeat", 20, "file:" + file.path))
    assertEquals(true, phone.call("startHeartbeat", 20, file.path))
    phone.sleep(300)
    assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "valvovik-heartbeat" })
    phone.call("stopHeartbeat")
    val lines = file.readLines()
    assertTrue(lines.size > 3)
    assertTrue(lines.all { it.startsWith("epoch=") && "rssMiB=" in it })
  }
}
