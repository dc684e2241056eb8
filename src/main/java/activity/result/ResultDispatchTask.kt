package activity.result

import cameracore.ActivityResultOwner

import cameraimpl.CameraCallback
import cameraimpl.ResultEntry

import android.app.Activity
import android.content.Intent
import android.content.IntentSender

import cameracompat.CameraEvent

import components.ActivityRegistry

import pipeline.EventMapper

import results.ResultCallback
import results.ResultRegistry

/**
 * Runnable whose [kind] selects the work:
 *
 *   kind 0: hands [variant] and [payload] to the owner's listener
 *   kind 1: delivers the result held in [payload] for request code [variant]
 *   kind 2: reports the send-intent failure in [payload] for request code [variant]
 *   other:  passes the mapped camera event in [payload] and [variant] to the callback
 */
class ResultDispatchTask(
    @JvmField val variant: Int,
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * The mapper argument is unused. Kind 3 routes to the else branch, which maps the event when
     * run() executes.
     */
    constructor(handle: CameraCallback, mapper: EventMapper, event: CameraEvent, variant: Int) :
        this(variant, 3, handle, event)

    override fun run() {
        when (kind) {
            0 -> ((target as ActivityResultOwner).listener as ResultListener).onResult(variant, payload)
            1 -> {
                val registry: ResultRegistry = target as ActivityRegistry
                val result = (payload as ResultEntry).value
                // An unknown request code drops the result without any callback.
                val key = registry.keysByRequestCode[variant]
                if (key != null) {
                    val entry = registry.callbacksByKey[key]
                    val callback = entry?.callback
                    // With no live callback, the result is parked in parsedResults for later
                    // pickup and no longer counts as pending.
                    if (callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedResults[key] = result
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        callback as ResultCallback<Any?>
                        // Delivers only if this key was still marked launched. Removing the mark
                        // keeps delivery to once per launch.
                        if (registry.launchedKeys.remove(key)) {
                            callback.onResult(result)
                        }
                    }
                }
            }
            2 -> {
                val registry: ResultRegistry = target as ActivityRegistry
                val exception = payload as IntentSender.SendIntentException
                // The failure travels as an Intent with this action and extra, so the receiving
                // contract can tell it apart from a normal result.
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                registry.deliverResult(variant, Activity.RESULT_CANCELED, intent)
            }
            else -> (target as CameraCallback).dispatch(EventMapper.map(payload as CameraEvent), variant)
        }
    }
}
