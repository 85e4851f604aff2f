/*
 * Data holder pairing a number string with one user and one group search result.
 */
package cn.prilavik.chat.ui.screens.discover

import cn.prilavik.chat.data.model.GroupSearchInfo
import cn.prilavik.chat.data.model.User

internal data class NumberChoice(val number: String, val user: User, val group: GroupSearchInfo)
