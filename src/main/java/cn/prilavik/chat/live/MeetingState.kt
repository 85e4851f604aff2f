package cn.prilavik.chat.live

/**
 * Connection phases of the meeting room, from idle through connected to teardown.
 */
enum class MeetingState { IDLE, CONNECTING, CONNECTED, DISCONNECTING }
