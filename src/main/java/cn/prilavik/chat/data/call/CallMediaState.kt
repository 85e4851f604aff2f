/*
 * Immutable snapshot of a call's media progress: a status plus a message.
 */
package cn.prilavik.chat.data.call

data class CallMediaState(
  val status: CallMediaStatus = CallMediaStatus.IDLE,
  val message: String = "",
)
