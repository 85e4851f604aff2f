package cn.prilavik.chat.data.state

import cn.prilavik.chat.data.model.User

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 只投影"当前登录用户 id",未登录时为 0。 */
fun Flow<User?>.userIds(): Flow<Long> = map { it?.id ?: 0L }
