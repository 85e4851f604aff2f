/*
 * Request body carrying one user id; unlike its neighbours, userId has no default.
 */
package cn.prilavik.chat.data.api

data class TransferOwnerReq(val userId: Long)
