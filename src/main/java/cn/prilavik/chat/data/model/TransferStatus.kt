/*
 * Maps each transfer state to its lowercase wire string.
 */
package cn.prilavik.chat.data.model

enum class TransferStatus(val wire: String) {
    PENDING("pending"),
    ACCEPTED("accepted"),
    REFUNDED("refunded");

    companion object {
        // 忽略大小写匹配 wire，未匹配时为 PENDING
        fun from(value: String?): TransferStatus {
            // Null input leaves v null, which matches no wire value and so gives PENDING.
            val v = value?.lowercase()
            // lowercase() does not depend on locale, so "ACCEPTED" resolves to ACCEPTED on any
            // device.
            return entries.firstOrNull { it.wire == v } ?: PENDING
        }
    }
}
