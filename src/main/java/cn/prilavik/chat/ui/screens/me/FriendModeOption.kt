/*
 * Holds one selectable friend mode: its stored value plus display texts.
 */
package cn.prilavik.chat.ui.screens.me

internal data class FriendModeOption(
    val value: String,
    val title: String,
    val subtitle: String
)
