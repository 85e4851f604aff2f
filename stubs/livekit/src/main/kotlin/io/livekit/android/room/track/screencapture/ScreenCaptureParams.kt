// Stand-in for LiveKit's Android client, without media, for builds and tests here (the real
// client and its WebRTC build are not available; only what the app calls is declared).
package io.livekit.android.room.track.screencapture

import android.content.Intent

/** The MediaProjection grant and a callback for when the share stops. */
class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val onStop: (() -> Unit)? = null,
)
