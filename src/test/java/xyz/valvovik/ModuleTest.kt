/*
 * Robolectric tests that call ValvovikNative's functions through Phone.call with plain values, as
 * the JavaScript side would, and check results, queued events and error messages. They cover
 * timers, streamed and file-range hashing, CPU and memory telemetry, the metered flag and exit
 * reasons, including the empty result below API 30.
 */
package xyz.valvovik

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowNetworkInfo

/** Jobs 3 to 7 and 9: ValvovikNative's functions as the app's JavaScript calls them. */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
  private val phone = Phone()

  /**
   * Gives the message of what the call threw, or null on success; Phone.call rethrows an async
   * function's own cause.
   */
  private fun error(name: String, vararg args: Any?) = runCatching { phone.call(name, *args) }.exceptionOrNull()?.message

  @Test
  fun timersFireAfterTheirDelayUnlessCancelled() {
    assertEquals(true, phone.call("startTimer", 7, 100))
    // Timer 8 is cancelled before it is due, so after 50 and then 60 more milliseconds only timer
    // 7, due at 100, has sent its event.
    phone.call("startTimer", 8, 100)
    assertEquals(true, phone.call("cancelTimer", 8))
    phone.sleep(50)
    assertTrue(phone.events.isEmpty())
    phone.sleep(60)
    assertEquals(listOf("onTimer {\"id\":7}"), phone.events.toList())
    phone.events.clear()
    // A negative delay fires at once, so the event is queued before any sleep.
    phone.call("startTimer", 9, -5)
    assertEquals(listOf("onTimer {\"id\":9}"), phone.events.toList())
    phone.events.clear()
    phone.call("startTimer", 5, 100)
    phone.sleep(50)
    // Restarting id 5 at 50 ms replaces the first timer: nothing fires at 100 ms, and the cancel
    // at 110 ms stops the replacement, due at 150.
    phone.call("startTimer", 5, 100)
    phone.sleep(60)
    phone.call("cancelTimer", 5)
    phone.sleep(100)
    assertTrue(phone.events.isEmpty())
  }

  @Test
  fun sha256HashesStreamedBytesAndFileRanges() {
    val id = phone.call("sha256Create")
    phone.call("sha256Update", id, listOf(97, 98))
    phone.call("sha256Update", id, listOf(99))
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", phone.call("sha256Digest", id))
    // A digest ends the hasher, so a second digest on the same id fails like an unknown id.
    assertEquals("No such hasher: $id", error("sha256Digest", id))
    assertEquals("No such hasher: 99", error("sha256Update", 99, listOf(1)))

    val file = File.createTempFile("data", ".txt").apply { writeText("xyzabc") }
    val fromFile = phone.call("sha256Create")
    // Offset 3 with length 100 reads only the three bytes left and returns that count as a Double;
    // they match the bytes streamed above, so the digests agree.
    assertEquals(3.0, phone.call("sha256UpdateFromFile", fromFile, "file://" + file.path, 3, 100))
    assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", phone.call("sha256Digest", fromFile))
    assertEquals("No such hasher: 99", error("sha256UpdateFromFile", 99, file.path, 0, 1))
    val disposed = phone.call("sha256Create")
    phone.call("sha256Dispose", disposed)
    assertEquals("No such hasher: $disposed", error("sha256Digest", disposed))
  }

  @Test
  fun telemetryReadsTheMachineAndActivityManager() {
    val cpu = phone.call("cpuTopology") as Map<*, *>
    assertEquals(File("/proc/cpuinfo").readText(), cpu["cpuinfo"])
    val cores = cpu["cores"] as List<*>
    assertEquals(Runtime.getRuntime().availableProcessors(), cores.size)
    // Each core is a map with keys in this order, and index is its position in the list.
    assertEquals(listOf("index", "capacity", "maxFreqKHz"), (cores[1] as Map<*, *>).keys.toList())
    assertEquals(1, (cores[1] as Map<*, *>)["index"])

    val memory = phone.call("processMemory") as Map<*, *>
    val rss = memory["rssBytes"] as Double
    // Byte counts come back as Doubles, and the current resident size is positive and no larger
    // than the peak.
    assertTrue(rss > 0 && rss <= memory["peakRssBytes"] as Double)
    assertEquals(true, phone.call("resetPeakMemory"))

    val am = phone.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
      totalMem = 8L shl 30; availMem = 1L shl 30; threshold = 1L shl 28; lowMemory = true
    })
    // The shifts give 8 GiB, 1 GiB and 256 MiB; byte counts return as Doubles and lowMemory
    // unchanged.
    assertEquals(
      mapOf("totalBytes" to 8589934592.0, "availableBytes" to 1073741824.0, "lowMemory" to true, "thresholdBytes" to 268435456.0),
      phone.call("systemMemory"))
  }

  @Test
  fun meteredFollowsTheActiveNetwork() {
    val cm = phone.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    for ((type, metered) in listOf(ConnectivityManager.TYPE_WIFI to false, ConnectivityManager.TYPE_MOBILE to true)) {
      shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
      assertEquals(metered, phone.call("isActiveNetworkMetered"))
    }
  }

  @Test
  fun lastExitReasonsGivesTheEightNewestFromApi30() {
    val am = phone.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Ten exits timestamped 1000 to 10000 ms; eight come back, newest first, and an rss of 2 is
    // reported as 2048 bytes.
    for (i in 1..10) {
      shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName(phone.app.packageName).setReason(i).setDescription("exit $i")
        .setImportance(100).setTimestamp(i * 1000L).setRss(2).build())
    }
    val reasons = phone.call("lastExitReasons") as List<*>
    assertEquals(8, reasons.size)
    assertEquals(
      mapOf("reason" to 10, "description" to "exit 10", "importance" to 100, "timestamp" to 10000.0, "rssBytes" to 2048.0),
      reasons[0])
    // Below level 30 the call gives an empty list rather than failing.
    onSdk(29) { assertEquals(emptyList<Any>(), phone.call("lastExitReasons")) }
  }
}
