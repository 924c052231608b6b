/*
 * Turns a CaptureInput's uri string into a camera capture intent and maps the result code to a
 * Boolean; the photo is read from that uri, not from the returned intent.
 */
package xyz.valvovik.device

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/**
 * ActivityResultContract for the system camera that writes the photo to the
 * given uri and returns `true` only when the camera app reported RESULT_OK.
 */
class CaptureContract : AppContextActivityResultContract<CaptureInput, Boolean> {
  override fun createIntent(context: Context, input: CaptureInput): Intent {
    val uri = Uri.parse(input.uri)
    return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
      putExtra(MediaStore.EXTRA_OUTPUT, uri)
      addFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      )
      // Grant flags cover only the intent's data and clip data URIs, not extras, so the uri goes
      // into clipData to give the camera app write access.
      clipData = ClipData.newRawUri("", uri)
    }
  }

  override fun parseResult(input: CaptureInput, resultCode: Int, intent: Intent?): Boolean =
    resultCode == Activity.RESULT_OK
}
