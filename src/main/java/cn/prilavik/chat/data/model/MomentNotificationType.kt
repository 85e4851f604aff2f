/*
 * Enumerates moment notification kinds and their wire strings.
 */
package cn.prilavik.chat.data.model

import java.util.Locale

enum class MomentNotificationType(val wire: String) {
    LIKE("like"),
    COMMENT("comment");

    companion object {
        fun from(value: String?): MomentNotificationType {
            // Lowercases the input before matching, so null or unknown values yield LIKE.
            return entries.firstOrNull { it.wire == value?.lowercase(Locale.ROOT) } ?: LIKE
        }
    }
}
