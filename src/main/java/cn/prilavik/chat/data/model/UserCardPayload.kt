/*
 * Models a shared user card message and converts it to and from message content through
 * CardMessage, with Gson handling the JSON body. parse returns null when the body cannot be parsed
 * or is JSON null.
 */
package cn.prilavik.chat.data.model

import com.google.gson.Gson

data class UserCardPayload(
    val kind: String = "user_card",
    val userId: Long = 0,
    val nickname: String = "",
    val avatar: String = "",
    val orangeId: String = "",
    val isPretty: Boolean = false,
    val vipLevel: Int = 0,
) {
    val displayName: String
        get() = nickname.ifBlank { orangeId.ifBlank { "橘子用户" } }

    companion object {
        /**
         * runCatching catches any exception from CardMessage.body or Gson and turns it into null.
         */
        fun parse(content: String): UserCardPayload? = runCatching {
            // Because runCatching is inline, this return null exits parse itself.
            val payload = Gson().fromJson(CardMessage.body(content), UserCardPayload::class.java) ?: return null
            // Gson may leave non-null fields as null; normalise them while keeping the parsed id, pretty flag and VIP level
            payload.copy(
                kind = payload.kind.orEmpty().ifBlank { "user_card" },
                nickname = payload.nickname.orEmpty(),
                avatar = payload.avatar.orEmpty(),
                orangeId = payload.orangeId.orEmpty(),
            )
        }.getOrNull()

        fun encode(payload: UserCardPayload): String = CardMessage.encode(Gson().toJson(payload))
    }
}
