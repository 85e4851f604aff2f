/*
 * Maps each red packet mode to its backend string.
 */
package cn.prilavik.chat.data.model

/* ---------------- 红包 ---------------- */

/** 三种红包模式，与后端字符串一一对应。 */
enum class RedPacketKind(val wire: String) {
    EXCLUSIVE("exclusive"),
    AVERAGE("average"),
    LUCKY("lucky");

    companion object {
        /**
         * The input is lowercased before matching, so "Average" gives AVERAGE. Null or unknown
         * values fall back to LUCKY.
         */
        fun from(value: String?): RedPacketKind =
            entries.firstOrNull { it.wire == value?.lowercase() } ?: LUCKY
    }
}
