/*
 * A single daemon thread loops while the shared running flag is true, sampling state each tick and
 * rewriting the whole file with the retained lines. stop clears the flag and interrupts the loop,
 * so the loop ends at once and a following start cannot revive it. A main-thread probe uses
 * mainPostedAt as a marker for one outstanding post, where -1 means nothing is pending.
 */
package xyz.valvovik.device

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.File

/**
 * In-process heartbeat. A daemon thread writes a status line (time, uptime,
 * importance, screen state, RSS, main-thread latency) to a file every
 * [start] interval until stopped, keeping the last 400 lines.
 */
object NativeHeartbeat {
  @Volatile private var running = false
  @Volatile private var lastMainLatencyMs: Long = -1L
  @Volatile private var mainPostedAt: Long = -1L
  private var thread: Thread? = null
  private val lines = ArrayDeque<String>()

  @Synchronized
  fun start(context: Context, intervalMs: Long, file: File): Boolean {
    // A second start while running does nothing and reports success, so no extra loop thread is
    // created.
    if (running) return true
    running = true
    val app = context.applicationContext
    // Each tick the watcher posts a no-op to the MAIN looper and records how
    // long it took to run. mainStuckMs is the age of the most recent
    // still-unrun post (0 when healthy) — it rises while the UI thread is busy.
    val mainHandler = Handler(Looper.getMainLooper())
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    val thread = Thread({
      while (running && !Thread.currentThread().isInterrupted) {
        val tick = SystemClock.uptimeMillis()
        // Example: posted at tick 1000 and still unrun at tick 3000 gives stuck 2000; once the
        // post runs, mainPostedAt returns to -1 and stuck is 0.
        val posted = mainPostedAt
        val stuck = if (posted >= 0) tick - posted else 0L
        // A new post is queued only after the previous one has run, so a blocked main thread never
        // builds a backlog of probes.
        if (mainPostedAt < 0) {
          mainPostedAt = tick
          mainHandler.post {
            lastMainLatencyMs = SystemClock.uptimeMillis() - tick
            mainPostedAt = -1L
          }
        }
        val mi = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(mi)
        // Stays -1 if the status file cannot be read or has no VmRSS line.
        var rssMiB = -1L
        try {
          val vmRss = File("/proc/self/status").readLines()
            .firstOrNull { it.startsWith("VmRSS:") }
          if (vmRss != null) {
            // "VmRSS:     532116 kB" -> 519 MiB (strip the unit + whitespace)
            val num = vmRss.filter { it.isDigit() }.toLongOrNull()
            if (num != null) rssMiB = num / 1024
          }
        } catch (_: Exception) {}
        val line = "epoch=${System.currentTimeMillis()} up=$tick " +
          "real=${SystemClock.elapsedRealtime()} " +
          "importance=${mi.importance} interactive=${pm.isInteractive} " +
          "rssMiB=$rssMiB mainLatencyMs=$lastMainLatencyMs mainStuckMs=$stuck"
        // The deque is guarded by its own lock; at most 400 lines are kept, the oldest dropped
        // first, and write failures are ignored.
        synchronized(lines) {
          lines.addLast(line)
          while (lines.size > 400) lines.removeFirst()
          try { file.writeText(lines.joinToString("\n") + "\n") } catch (_: Exception) {}
        }
        try {
          Thread.sleep(intervalMs)
        } catch (_: InterruptedException) {
          // An interrupt ends the thread at once instead of waiting for the running flag.
          return@Thread
        }
      }
    }, "valvovik-heartbeat").apply { isDaemon = true }
    thread.start()
    this.thread = thread
    return true
  }

  @Synchronized
  fun stop(): Boolean {
    running = false
    thread?.interrupt()
    return true
  }
}
