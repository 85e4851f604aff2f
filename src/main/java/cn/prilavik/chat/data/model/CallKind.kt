/*
 * String values stored in Call.kind; only VIDEO makes isVideo true.
 */
package cn.prilavik.chat.data.model

/** 通话类型 */
object CallKind {
    const val VOICE = "voice"
    const val VIDEO = "video"
}
