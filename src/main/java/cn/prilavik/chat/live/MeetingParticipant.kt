package cn.prilavik.chat.live

/** 任意参与者（本地或远端）的与渲染无关要素. */
data class MeetingParticipant(
    val identity: String,
    val name: String,
    val speaking: Boolean = false,
    val isLocal: Boolean = false,
    val muted: Boolean = false,
    val micPublished: Boolean = false,
)
