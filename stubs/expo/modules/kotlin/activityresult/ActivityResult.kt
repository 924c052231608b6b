/*
 * Stand-in for Expo's activity result contracts: launch starts the contract's intent for a result
 * from the current activity on the main thread, and resumes with the parsed result when the
 * activity hands that request's result back.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

interface AppContextActivityResultContract<I, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I, O>(
    private val appContext: AppContext,
    private val contract: AppContextActivityResultContract<I, O>,
    private val requestCode: Int,
) {
  suspend fun launch(input: I): O = suspendCoroutine { continuation ->
    Handler(Looper.getMainLooper()).post {
      appContext.pendingResults[requestCode] = { resultCode, data ->
        continuation.resume(contract.parseResult(input, resultCode, data))
      }
      try {
        val activity = appContext.currentActivity ?: error("No current activity")
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
      } catch (e: Exception) {
        appContext.pendingResults.remove(requestCode)
        continuation.resumeWithException(e)
      }
    }
  }
}
