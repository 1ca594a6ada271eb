/*
 * The app's shared parts, created once by MainActivity: the save store with its own coroutine
 * scope, and the sound player that the screens reach through LocalSound.
 */
package com.soltazo.tidefort

import android.content.Context
import com.soltazo.tidefort.audio.Sound
import com.soltazo.tidefort.data.SaveStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppGraph(context: Context) {
    val store = SaveStore(context, CoroutineScope(SupervisorJob() + Dispatchers.IO))
    val sound = Sound(context)
}
