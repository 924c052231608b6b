package xyz.valvovik.device

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ValvovikNativeModule : Module() {
  private lateinit var captureLauncher: AppContextActivityResultLauncher<CaptureInput, Boolean>

  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // ─── Streaming sha256: hasher state is kept across calls, keyed by id.
  private val hashers = ConcurrentHashMap<Int, MessageDigest>()
  private val nextHasherId = AtomicInteger(1)

  private fun hasher(id: Int): MessageDigest =
    hashers[id] ?: throw IllegalStateException("No such hasher: $id")

  private fun filePath(path: String): String =
    if (path.startsWith("file:")) Uri.parse(path).path ?: path else path

  private fun hex(bytes: ByteArray): String =
    with(StringBuilder(bytes.size * 2)) {
      // High nibble, then low. The 0xF masks drop the sign extension from toInt(), so byte 0xAB
      // (-85) gives "ab".
      for (b in bytes) append("0123456789abcdef"[(b.toInt() ushr 4) and 0xF])
        .append("0123456789abcdef"[b.toInt() and 0xF])
      toString()
    }

  // ─── Telemetry helpers ────────────────────────────────────────────────────
  private fun readText(path: String): String? = runCatching {
    File(path).readText()
  }.getOrNull()

  /** Parses a `/proc/self/status` field (value is in kB) and converts it to bytes. */
  private fun statusBytes(key: String): Double? {
    val status = readText("/proc/self/status") ?: return null
    val line = status.lineSequence().firstOrNull { it.startsWith("$key:") } ?: return null
    val kB = line.substringAfter(':').trim().split(Regex("\\s+")).firstOrNull()
      ?.toLongOrNull() ?: return null
    // For example, "VmRSS:   2048 kB" gives 2048 * 1024 = 2097152 bytes.
    return kB * 1024.0
  }

  // ─── Events: async timers driven by Android Handler ───
  private val timerThread by lazy {
    HandlerThread("valvovik-timers").apply { start() }
  }
  private val timerHandler by lazy {
    Handler(timerThread.looper)
  }
  private val timers = ConcurrentHashMap<Int, Runnable>()

  override fun definition() = ModuleDefinition {
    Name("ValvovikNative")

    Events("onTimer")

    // ─── Events: async timers driven by Android Handler ───────────────────────────
    Function("startTimer") { id: Int, ms: Int ->
      val runnable = object : Runnable {
        override fun run() {
          // The entry is removed before the event is sent, so cancelTimer after firing finds
          // nothing and does nothing. Only this timer's own entry is removed.
          timers.remove(id, this)
          sendEvent("onTimer", mapOf("id" to id))
        }
      }
      // Starting an id that is still pending replaces its earlier timer.
      timers.put(id, runnable)?.let { timerHandler.removeCallbacks(it) }
      // Negative delays are clamped to 0, so the timer fires on the next loop pass.
      timerHandler.postDelayed(runnable, ms.toLong().coerceAtLeast(0))
      true
    }

    Function("cancelTimer") { id: Int ->
      timers.remove(id)?.let { timerHandler.removeCallbacks(it) }
      true
    }

    // ─── Telemetry: CPU cores, max frequencies, and kernel proc stats ───
    Function("cpuTopology") {
      // A core whose sysfs files are unreadable gets null values rather than failing the call.
      val cores = (0 until Runtime.getRuntime().availableProcessors()).map { i ->
        mapOf(
          "index" to i,
          "capacity" to readText("/sys/devices/system/cpu/cpu$i/cpu_capacity")
            ?.trim()?.toIntOrNull(),
          "maxFreqKHz" to readText("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
            ?.trim()?.toLongOrNull()?.toDouble(),
        )
      }
      val cpuInfo = readText("/proc/cpuinfo") ?: ""
      mapOf("cpuinfo" to cpuInfo, "cores" to cores)
    }

    Function("processMemory") {
      val memInfo = Debug.MemoryInfo()
      Debug.getMemoryInfo(memInfo)
      mapOf(
        "rssBytes" to statusBytes("VmRSS"),
        "peakRssBytes" to statusBytes("VmHWM"),
        "pssBytes" to memInfo.totalPss * 1024.0,
      )
    }

    Function("resetPeakMemory") {
      runCatching {
        // Writing 5 to clear_refs resets the kernel's peak RSS (VmHWM) to the current RSS; returns
        // false if the write fails.
        File("/proc/self/clear_refs").writeText("5")
      }.isSuccess
    }

    Function("systemMemory") {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val info = ActivityManager.MemoryInfo()
      am.getMemoryInfo(info)
      mapOf(
        "totalBytes" to info.totalMem.toDouble(),
        "availableBytes" to info.availMem.toDouble(),
        "lowMemory" to info.lowMemory,
        "thresholdBytes" to info.threshold.toDouble(),
      )
    }

    // ─── Crypto: streaming sha256 ──────────────────────────────────────────────────
    // One hasher per session: create, feed it from separate calls, then read the
    // digest, which also disposes the hasher.
    Function("sha256Create") {
      // Ids start at 1 and are never reused within the process.
      val id = nextHasherId.getAndIncrement()
      hashers[id] = MessageDigest.getInstance("SHA-256")
      id
    }

    Function("sha256Update") { id: Int, data: ByteArray ->
      val digest = hasher(id)
      // The lock serialises this update with sha256UpdateFromFile, which runs off the JS thread on
      // the same digest; MessageDigest is not thread-safe.
      synchronized(digest) { digest.update(data) }
      null
    }

    // Hash [length] bytes of a local file starting at [offset] in one native call.
    // Reads the region in 1 MiB buffers and stops quietly if the file ends early;
    // returns the number of bytes hashed.
    AsyncFunction("sha256UpdateFromFile") { id: Int, path: String, offset: Double, length: Double ->
      val digest = hasher(id)
      val start = offset.toLong()
      val end = start + length.toLong()
      val buf = ByteArray(1024 * 1024)
      var done = start
      RandomAccessFile(filePath(path), "r").use { raf ->
        raf.seek(start)
        while (done < end) {
          // want is at most the 1 MiB buffer size, so toInt() cannot overflow.
          val want = minOf(buf.size.toLong(), end - done).toInt()
          val n = raf.read(buf, 0, want)
          // read returns -1 at end of file; a short file ends the loop early instead of throwing.
          if (n <= 0) break
          synchronized(digest) { digest.update(buf, 0, n) }
          done += n
        }
      }
      (done - start).toDouble()
    }

    Function("sha256Digest") { id: Int ->
      val digest = hashers.remove(id)
        ?: throw IllegalStateException("No such hasher: $id")
      val bytes = synchronized(digest) { digest.digest() }
      hex(bytes)
    }

    Function("sha256Dispose") { id: Int ->
      hashers.remove(id)
      null
    }

    Function("isActiveNetworkMetered") {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      cm.isActiveNetworkMetered
    }

    // ─── Background work: the answer service and the in-process heartbeat ─────────
    Function("startAnswerService") {
      ContextCompat.startForegroundService(context, Intent(context, AnswerService::class.java))
      true
    }

    Function("stopAnswerService") {
      context.startService(
        Intent(context, AnswerService::class.java).setAction(AnswerService.ACTION_STOP))
      true
    }

    Function("isAnswerServiceRunning") { AnswerService.running }

    Function("startHeartbeat") { intervalMs: Int, path: String ->
      NativeHeartbeat.start(context, intervalMs.toLong(), File(filePath(path)))
    }

    Function("stopHeartbeat") { NativeHeartbeat.stop() }

    // ─── Camera: take a picture ─────────────────────────────────────────────────
    // Capture a full-resolution photo via the system camera app with a FileProvider
    // Uri and return the saved absolute path, or null if nothing was captured.
    AsyncFunction("takePhoto").Coroutine {
      val dir = File(context.cacheDir, "camera").also { it.mkdirs() }
      val file = File(dir, "camera-${System.currentTimeMillis()}.jpg")
      val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.valvovik.camera", file,
      )
      try {
        val captured = captureLauncher.launch(CaptureInput(uri.toString()))
        // A capture reported as successful but leaving an empty file is treated as no photo, and
        // the file is removed.
        if (captured && file.length() > 0) file.absolutePath
        else { file.delete(); null }
      } catch (e: ActivityNotFoundException) {
        file.delete()
        throw CodedException(
          "NO_CAMERA_APP",
          "No camera app is installed on this phone.",
          null,
        )
      }
    }

    // The launcher must be registered here before takePhoto can use it.
    RegisterActivityContracts {
      captureLauncher = registerForActivityResult(CaptureContract())
    }

    // ─── Diagnostics: reasons for previous process death ──────────────────────────
    Function("lastExitReasons") {
      val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // getHistoricalProcessExitReasons needs API 30; older devices get an empty list.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        emptyList<Map<String, Any?>>()
      } else {
        // pid 0 asks for every process of this package, capped at the 8 most recent entries.
        am.getHistoricalProcessExitReasons(context.packageName, 0, 8).map {
          mapOf(
            "reason" to it.reason,
            "description" to it.description,
            "importance" to it.importance,
            "timestamp" to it.timestamp.toDouble(),
            "rssBytes" to it.rss * 1024.0,
          )
        }
      }
    }
  }

}
