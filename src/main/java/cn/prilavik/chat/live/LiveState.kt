/*
 * Lifecycle states of a live connection; no transitions are defined here.
 */
package cn.prilavik.chat.live

enum class LiveState { IDLE, CONNECTING, CONNECTED, DISCONNECTING }
