/*
 * Holds two float values, sheen and breath, for badge motion.
 */
package cn.prilavik.chat.ui.components

internal data class BadgeMotion(
    val sheen: Float,
    val breath: Float
)
