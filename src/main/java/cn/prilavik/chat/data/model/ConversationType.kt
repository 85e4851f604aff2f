/*
 * Names the two conversation kinds, direct and group, as string constants.
 */
package cn.prilavik.chat.data.model

object ConversationType {
    const val DIRECT = "direct"
    const val GROUP = "group"
}
