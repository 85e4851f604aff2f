/*
 * Pairs each gift kind with its lowercase wire string.
 */
package cn.prilavik.chat.data.model

import java.util.Locale

enum class GiftType(val wire: String) {
    PRETTY_ID("pretty_id"),
    VIP("vip");

    companion object {
        fun from(value: String?): GiftType {
            // Input is lowercased with Locale.ROOT, so "Pretty_ID" gives PRETTY_ID, while null or
            // "gold" gives VIP.
            return entries.firstOrNull { it.wire == value?.lowercase(Locale.ROOT) } ?: VIP
        }
    }
}
