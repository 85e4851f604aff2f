/*
 * Two forward tabs, friends and groups, each holding its label text.
 */
package cn.prilavik.chat.ui.screens.chat

private enum class ForwardTab(
    val label: String,
) {
    FRIENDS("好友"),
    GROUPS("群聊"),
}
