/*
 * Stand-in for Expo's AppContext: the application context, the current activity, the host's event
 * listener and the launchers that wait for an activity result.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import java.util.concurrent.ConcurrentHashMap

class AppContext(val reactContext: Context?) {
  @Volatile var currentActivity: Activity? = null
  var eventListener: ((String, Map<String, Any?>) -> Unit)? = null
  internal val pendingResults = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()

  private var nextRequestCode = 1

  fun <I, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher(this, contract, nextRequestCode++)

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    pendingResults.remove(requestCode)?.invoke(resultCode, data)
  }
}
