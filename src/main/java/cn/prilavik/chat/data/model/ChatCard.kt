package cn.prilavik.chat.data.model

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 聊天里的卡片消息。
 *
 * 正文用 CardMessage 包一层前缀透传，前缀之后是卡片的 JSON。
 *
 * 本 data class 的字段名就是 JSON 键名，因此不写任何 @SerializedName，由 Gson 反射直接还原。
 * 仅 [status] 给了默认值 "pending"，其余字符串默认空串、数值默认 0。
 *
 * 本 data class 只手动列出已识别字段；其余键不在此列，由 [extra] 透传保留，[encode]
 * 会把它们原样写回。
 */
data class ChatCard(
    // —— 卡片共用 ——
    val kind:        String = "",            // 卡片种类
    val title:       String = "",            // 标题
    val amount:      String = "",            // 金额展示串(红包/转账)
    val note:        String = "",            // 备注
    val greeting:    String = "",            // 祝福语
    val giftName:    String = "",            // 礼物名称
    val name:        String = "",            // 通用名称
    val callType:    String = "",            // 通话类型
    val topic:       String = "",            // 会议主题
    val status:      String = "pending",     // 卡片状态值
    val duration:    String = "",            // 通话时长串

    // —— call/meeting 卡 ——
    val fromUserId:  Long   = 0,             // 发起方 id
    val toUserId:    Long   = 0,
    val callerName:  String = "",            // 发起方昵称
    val calleeName:  String = "",

    // —— 红包卡 ——
    val redPacketId: Long   = 0,             // 红包 id
    val packetKind:  String = "",            // 红包种类
    val scope:       String = "",

    // —— 转账卡 ——
    val transferId:  Long   = 0,             // 转账 id

    // —— 礼物卡 ——
    val giftOrderId: Long   = 0,             // 礼物订单 id
    val giftType:    String = "",            // 礼物类型
    val giftValue:   String = "",            // 礼物数量串
    val receiverId:  Long   = 0,             // 收礼者 id
    val receiverName:String = "",

    // —— 群相关 ——
    val groupId:     Long   = 0,             // 目标群 id
    val groupName:   String = "",            // 目标群显示名
    val groupNo:     String = "",            // 目标群号
    val memberCount: Int    = 0,             // 目标群人数
    val expiresAt:   Long   = 0,             // 有效期 ms

    val toName:      String = "",            // 接收方名

    // —— 其余键 ——
    /** 未被上面列出但出现在报文里的其余键。原样保留并回写，不丢内容。 */
    val extra: Map<String, JsonElement> = emptyMap()
) {
    /** 是否通话/会议卡 */
    val isCall:  Boolean get() = kind == "call" || kind == "meeting"
    /** 是否红包/转账 */
    val isMoney: Boolean get() = kind == "red_packet" || kind == "transfer"

    companion object {
        private val gson = Gson()

        /** 本模型显式映射到 data class 的字段名集合。解析时其余键全部入 [extra] 透传。 */
        private val KNOWN_FIELDS: Set<String> = setOf(
            "kind","title","amount","note","greeting","giftName","name","callType",
            "topic","status","duration",
            "fromUserId","toUserId","callerName","calleeName",
            "redPacketId","packetKind",
            "transferId",
            "giftOrderId","giftType","giftValue","receiverId","receiverName",
            "scope",
            "groupId",
            "groupName","groupNo","memberCount","expiresAt","toUserId","toName",
        )

        /**
         * 把消息 content 解析成卡片(非卡片/解析失败返回 null)。
         *
         * 解析过程中的任何异常都被接住，结果降级为 null。
         */
        fun parse(content: String): ChatCard? = runCatching {
            // Content without the card prefix returns null before any JSON parsing.
            if (!CardMessage.isCard(content)) return@runCatching null
            val json = JsonParser.parseString(CardMessage.body(content))
            // A body that parses to an array or a primitive gives null rather than a card.
            if (!json.isJsonObject) return@runCatching null
            val obj = json.asJsonObject
            // data class 字段已对齐 JSON 键名(无 @SerializedName)，反射直接还原；其余键入 extra。
            val base = gson.fromJson(obj, ChatCard::class.java) ?: return@runCatching null
            // LinkedHashMap keeps the message's key order, so encode writes the extra keys back in
            // the order they arrived.
            val rest = LinkedHashMap<String, JsonElement>()
            for ((key, value) in obj.entrySet()) {
                // Known keys are left out so that encode does not write them a second time from
                // extra.
                if (key !in KNOWN_FIELDS) rest[key] = value
            }
            // Whatever reflection put into extra is replaced; only the leftover keys survive.
            base.copy(extra = rest)
        }.getOrNull()

        /** 把卡片序列化回 CardMessage 编码的文本内容。
         *  data class 先序列化出已识别字段，再把 [extra] 原样合并写回，保证未知/扩展键不丢。 */
        fun encode(card: ChatCard): String {
            val base = gson.toJsonTree(card, ChatCard::class.java)
            // A non-object tree falls back to an empty object, so the output is still a JSON
            // object.
            val out = if (base.isJsonObject) base.asJsonObject else JsonObject()
            // The serialized map is dropped so it is not nested under an "extra" key. A literal
            // "extra" key from the message sits in the extra map and is written back by the loop
            // below.
            out.remove("extra")
            for ((key, value) in card.extra) {
                // 不覆盖 data class 已写出的同名键(已识别字段优先)。
                if (!out.has(key)) out.add(key, value)
            }
            // The JSON is wrapped in the CardMessage prefix again, so parse accepts the result.
            return CardMessage.encode(gson.toJson(out))
        }

    }
}
