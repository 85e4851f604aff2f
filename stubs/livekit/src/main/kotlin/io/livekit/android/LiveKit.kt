// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

data class ConnectOptions(val autoSubscribe: Boolean = true)

object LiveKit {
    /** A new, unconnected room. */
    fun create(appContext: Context): Room = Room(appContext.applicationContext)
}
