/*
 * The states a call's media connection can report, including unconfigured and failed.
 */
package cn.prilavik.chat.data.call

enum class CallMediaStatus {
  IDLE,
  CONNECTING,
  CONNECTED,
  UNCONFIGURED,
  FAILED,
}
