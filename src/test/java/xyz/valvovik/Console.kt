/*
 * The start: a console standing in for the app's JavaScript runtime. Under Robolectric it starts
 * MainApplication and MainActivity, then reads one call a line, `name(JSON arguments)`, and prints
 * `name -> <JSON result>` or `name !! CODE: message`, then the events that arrived. Built-ins:
 * sleep(ms), camera([bytes]) or camera(null), back().
 */
package xyz.valvovik

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import com.facebook.react.ReactApplication
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import xyz.valvovik.app.MainActivity

@RunWith(RobolectricTestRunner::class)
class Console {
  @Test
  fun run() {
    val phone = Phone()
    System.`in`.bufferedReader().forEachLine { line ->
      if (line.isNotBlank()) println(phone.run(line))
      generateSequence { phone.events.poll() }.forEach { println("event $it") }
    }
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore().run(Console::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}

/**
 * The phone around the started app: what Android, the JavaScript side and the camera app do that
 * Robolectric only records. Started services are created once, given each start intent, and
 * destroyed when they stop themselves.
 */
class Phone {
  val app = RuntimeEnvironment.getApplication()
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  val host = (app as ReactApplication).reactHost!!
  val events = LinkedBlockingQueue<String>()

  /** What the camera app writes for the next capture (a tiny JPEG by default); null cancels. */
  var camera: ByteArray? = byteArrayOf(-1, -40, -1, -39)
  val services = HashMap<String, ServiceController<Service>>()

  init {
    host.appContext.eventListener = { name, body -> events.add("$name ${json(body)}") }
  }

  /** Calls a ValvovikNative function by name and waits for an async one to settle. */
  fun call(name: String, vararg args: Any?): Any? {
    val result = host.module("ValvovikNative")!!.call(name, args.toList())
    while (result is Future<*> && !result.isDone) {
      idle()
      Thread.sleep(1)
    }
    idle()
    if (result !is Future<*>) return result
    try {
      return result.get()
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  /** Runs what is due on the loopers, answers the camera and runs started services. */
  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
    ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
    shadowOf(activity).nextStartedActivityForResult?.let { answerCamera(it.intent) }
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val service = services.getOrPut(name) {
        Robolectric.buildService(app.classLoader.loadClass(name) as Class<Service>, intent).create()
      }
      service.withIntent(intent).startCommand(0, 1)
      if (shadowOf(service.get()).isStoppedBySelf) services.remove(name)!!.destroy()
    }
  }

  /** Lets ms pass on the clock and in real time, so timers fire and the heartbeat ticks. */
  fun sleep(ms: Long) {
    Thread.sleep(ms)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    idle()
  }

  fun back(): String {
    activity.onBackPressed()
    return when {
      activity.isFinishing -> "finished"
      shadowOf(activity).isTaskMovedToBack -> "moved to back"
      else -> "running"
    }
  }

  private fun answerCamera(request: Intent) {
    val bytes = camera
    if (bytes != null) {
      val uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
      app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }
    val code = if (bytes != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
    shadowOf(activity).receiveResult(request, code, null)
  }

  /** Runs one console line and gives the line it prints. */
  fun run(line: String): String {
    val name = line.substringBefore('(').trim()
    return try {
      val args = plain(JSONArray("[" + line.substringAfter('(').substringBeforeLast(')') + "]")) as List<*>
      val result = when (name) {
        "sleep" -> sleep((args[0] as Number).toLong())
        "camera" -> camera = (args[0] as List<*>?)?.let { bytes -> ByteArray(bytes.size) { (bytes[it] as Number).toByte() } }
        "back" -> back()
        else -> call(name, *args.toTypedArray())
      }
      "$name -> ${json(if (result is Unit) null else result)}"
    } catch (e: Throwable) {
      "$name !! ${(e as? CodedException)?.code ?: e.javaClass.simpleName}: ${e.message}"
    }
  }

  private fun plain(value: Any?): Any? = when (value) {
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }

  /** The value as JSON; org.json escapes each slash, which JSON does not need. */
  private fun json(value: Any?) =
    JSONArray().put(JSONObject.wrap(value)).toString().let { it.substring(1, it.length - 1) }.replace("\\/", "/")
}
