/*
 * Stand-in for React Native's application interface, entry point and host. No JavaScript engine
 * runs: the host creates the modules of its packages once, on its first start, and a caller (the
 * JavaScript side) reaches each module's definition by name.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

interface ReactApplication {
  val reactHost: ReactHost?
}

fun interface ReactPackage {
  fun createModules(): List<Module>
}

object ReactNativeApplicationEntryPoint {
  /** This app has no native library to load. */
  @JvmStatic fun loadReactNative(context: Context) {}
}

class ReactHost(context: Context, private val packages: List<ReactPackage>) {
  val appContext = AppContext(context)
  private val definitions = LinkedHashMap<String, ModuleDefinition>()

  @Synchronized
  fun start(activity: Activity) {
    appContext.currentActivity = activity
    if (definitions.isNotEmpty()) return
    for (module in packages.flatMap { it.createModules() }) {
      module.appContext = appContext
      val definition = module.definition()
      definitions[definition.name] = definition
      definition.activityContracts.forEach { appContext.it() }
    }
  }

  fun module(name: String): ModuleDefinition? = definitions[name]

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    appContext.onActivityResult(requestCode, resultCode, data)
}
