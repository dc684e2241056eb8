package cameracore

import activity.result.ResultListener

/** Owns the [listener] that its activity results go to. */
class ActivityResultOwner(@JvmField var listener: ResultListener?)

/** The 10-bit dynamic ranges a camera can record in. */
enum class DynamicRangeProfile { HLG_10_BIT, HDR10_10_BIT, HDR10_PLUS_10_BIT, DOLBY_VISION_10_BIT }
