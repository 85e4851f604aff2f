/*
 * Three main contacts tabs, each with its display label.
 */
package cn.prilavik.chat.ui.screens.contacts

/** 主 Tab 定义。 */
internal enum class ContactTab(val label: String) {
    GROUP("分组"),
    FRIENDS("好友"),
    GROUPS("群聊")
}
