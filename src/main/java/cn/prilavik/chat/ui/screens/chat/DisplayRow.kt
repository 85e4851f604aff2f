/*
 * A chat list row with a stable key and an optional time or message.
 */
package cn.prilavik.chat.ui.screens.chat

import cn.prilavik.chat.data.model.Message

internal data class DisplayRow(
  val key: String,
  val time: String? = null,
  val message: Message? = null,
)
