package xyz.valvovik.device

import java.io.Serializable

/** The uri that the camera app writes the photo to. */
data class CaptureInput(val uri: String) : Serializable
