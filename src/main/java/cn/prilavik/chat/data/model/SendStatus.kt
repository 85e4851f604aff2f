package cn.prilavik.chat.data.model

/* ---------------- 消息 ---------------- */

/** 消息发送状态 */
enum class SendStatus { SENDING, SENT, FAILED }
